package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;

class MCCoderTest {

    @Test
    void encodeLockAndReset() {
        Host host = HostSupport.start();
        host.step("open mc_coder");
        host.step("click encode");
        assertTrue(printed(host, "[error] 请输入明文！"));
        host.step("set source Db#pass1");
        host.step("click encode");
        assertEquals("Db#pass1", Encrypters.decode((String) host.current().getModel().getValue("password")));
        assertFalse(host.current().isEnabled("password"));
        host.step("set type dabcEncrypter");
        host.step("click encode");
        assertTrue(((String) host.current().getModel().getValue("password")).startsWith("{dabc}"));
        host.step("click reset");
        assertEquals("", host.current().getModel().getValue("password"));
        assertTrue(host.current().isEnabled("password"));
    }
}
