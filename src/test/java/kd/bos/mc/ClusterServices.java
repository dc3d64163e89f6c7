package kd.bos.mc;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.MserviceServer;

/**
 * The services of a managed cluster (stand-in) for each test, on a free loopback port, with the settings by which
 * the management centre logs in to them.
 */
public class ClusterServices implements BeforeEachCallback, AfterEachCallback {
    private MserviceServer server;

    @Override
    public void beforeEach(ExtensionContext context) throws Exception {
        server = new MserviceServer(0, "mc", "Svc#2026");
        System.setProperty("mc.mservice.user", "mc");
        System.setProperty("mc.mservice.password", "Svc#2026");
    }

    @Override
    public void afterEach(ExtensionContext context) {
        server.close();
        System.clearProperty("mc.mservice.user");
        System.clearProperty("mc.mservice.password");
    }

    /** The address of the services, a cluster's serviceurl. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }
}
