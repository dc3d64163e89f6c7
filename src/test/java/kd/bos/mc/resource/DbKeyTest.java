package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.resource.DbConnectionTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DbKeyTest {
    /** The standard shard keys of the preset data (sys.meta, sys, fi, drp, scm, hr, secd). */
    private static final int STANDARD = 7;

    private static Host newKey(Host host, String number) {
        host.step("click tblnew");
        host.step("set number " + number);
        host.step("set name key " + number);
        host.step("click bar_save");
        return host;
    }

    private static Host keyList() {
        Host host = HostSupport.start();
        host.step("list mc_dbkey_entity");
        return host;
    }

    @Test
    void createAndEdit() {
        Host host = newKey(keyList(), "ext.meta");
        assertTrue(printed(host, "[success] 保存分库标识成功！"));
        assertTrue(printed(host, "[close] mc_dbkey_entity"));
        assertEquals(STANDARD + 1, ((ListView) host.current()).getRows().size());
        host.step("edit ext.meta");
        host.step("set name metadata");
        host.step("click bar_save");
        DynamicObject[] keys = load("mc_dbkey_entity");
        assertEquals(STANDARD + 1, keys.length);
        assertEquals("metadata", keys[STANDARD].getString("name"));
        assertEquals("编辑分库标识【ext.meta】", DbConnectionTest.lastLog());
    }

    @Test
    void numberRuleAndUniqueness() {
        Host host = keyList();
        for (String bad : new String[] {"1a", "a", "a-b"}) {
            newKey(host, bad);
            host.step("close");
        }
        assertEquals(3, host.getOutput().stream().filter(l -> l.startsWith("[error] 分库标识只能由")).count());
        newKey(host, "fi");
        assertTrue(printed(host, "[error] 分库标识[fi]已存在。"));
        host.step("set number $fi_2");
        host.step("click bar_save");
        assertEquals(STANDARD + 1, load("mc_dbkey_entity").length);
    }

    @Test
    void deleteRefusedWhileUsed() {
        Host host = keyList();
        for (String number : new String[] {"ext1", "ext2", "ext3"}) {
            newKey(host, number);
        }
        DynamicObject[] keys = Arrays.copyOfRange(load("mc_dbkey_entity"), STANDARD, STANDARD + 3);
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.getDynamicObjectCollection("entryentity").addNew().set("dbkey", keys[0].getPkValue());
        Store.save(dc);
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
        template.getDynamicObjectCollection("entryentity").addNew().set("dbkey", List.of(keys[1].getPkValue()));
        Store.save(template);

        host.step("select ext1 ext2 ext3");
        host.step("click tbldel");
        assertTrue(printed(host, "[tip] 分库标识[key ext1,key ext2]已被引用，无法删除。"));
        assertEquals(STANDARD + 3, load("mc_dbkey_entity").length);
        host.step("select ext3");
        host.step("click tbldel");
        assertEquals(STANDARD + 2, load("mc_dbkey_entity").length);
    }

    @Test
    void standardRouteKeysFollowTplJsonAtFirstStart() {
        Host host = HostSupport.start();
        host.step("list routekey_entity");
        List<DynamicObject> rows = ((ListView) host.current()).getRows();
        assertEquals(STANDARD, rows.size());
        assertEquals("sys.meta", rows.get(0).getString("routekey"));
        assertEquals("sys.meta", rows.get(0).get("dbkey.number"));
        assertEquals("secd", rows.get(STANDARD - 1).get("dbkey.number"));
    }
}
