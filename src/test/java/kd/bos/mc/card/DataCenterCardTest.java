/*
 * Checks the data-centre card: its enabled and disabled counts, the filtered list it opens, the
 * reset that reads the counts again, and how a normal user is limited to the data centres of the
 * tenants the user is permitted to see. It reuses ClusterCardTest.start and normalUser, which log
 * in on the same in-memory database and empty the stored home-page counts.
 */
package kd.bos.mc.card;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;

class DataCenterCardTest {

    @Test
    void countsEnabledAndDisabledDataCentresAndOpensThem() {
        Host host = ClusterCardTest.start(null);
        HostSupport.save("mc_datacenter_entity", "number", "dc1", "enable", "1");
        HostSupport.save("mc_datacenter_entity", "number", "dc2", "enable", "1");
        DynamicObject old = HostSupport.save("mc_datacenter_entity", "number", "dc3", "enable", "0");
        host.step("open mc_datacenter_card");
        assertTrue(printed(host, "enable: 2"));
        assertTrue(printed(host, "unable: 1"));

        // The disabled count opens a list that holds only the single disabled centre.
        host.step("click unable");
        assertTrue(printed(host, "[form] mc_datacenter_entity \"数据中心（已禁用）\""));
        assertEquals("dc3", ((ListView) host.current()).getRows().get(0).getString("number"));
        assertEquals(1, ((ListView) host.current()).getRows().size());
        host.step("close");
        // Enabling the third centre outside the card changes nothing shown until reset; show then
        // prints the card again, so the new counts of 3 and 0 can be found in the output.
        old.set("enable", "1");
        Store.save(old);
        host.step("click reset");
        host.step("show");
        assertTrue(printed(host, "enable: 3"));
        assertTrue(printed(host, "unable: 0"));
    }

    @Test
    void normalUserCountsTheDataCentresOfHisTenants() {
        HostSupport.start();
        DynamicObject mine = HostSupport.save("mc_tenants", "billno", "t1");
        DynamicObject other = HostSupport.save("mc_tenants", "billno", "t2");
        HostSupport.save("mc_datacenter_entity", "number", "dc1", "tenantid", mine.getPkValue(), "enable", "0");
        HostSupport.save("mc_datacenter_entity", "number", "dc2", "tenantid", other.getPkValue(), "enable", "1");
        // u1 may see tenant t1 only, whose single centre is disabled, so the counts are 0 enabled
        // and 1 disabled.
        Host host = ClusterCardTest.normalUser("tenant", mine.getPkValue());
        host.step("open mc_datacenter_card");
        assertTrue(printed(host, "enable: 0"));
        assertTrue(printed(host, "unable: 1"));
    }

    @Test
    void eachUserOpensTheirOwnDataCentresAfterAnotherUsedTheCard() {
        Host admin = ClusterCardTest.start(null);
        DynamicObject mine = HostSupport.save("mc_tenants", "billno", "t1");
        DynamicObject other = HostSupport.save("mc_tenants", "billno", "t2");
        HostSupport.save("mc_datacenter_entity", "number", "dc1", "tenantid", mine.getPkValue(), "enable", "1");
        HostSupport.save("mc_datacenter_entity", "number", "dc2", "tenantid", other.getPkValue(), "enable", "1");
        admin.step("open mc_datacenter_card");
        // The administrator's context is kept so that it can be restored after u1's session has
        // run.
        RequestContext adminContext = RequestContext.get();
        Host u1 = ClusterCardTest.normalUser("tenant", mine.getPkValue());
        u1.step("open mc_datacenter_card");
        assertTrue(printed(u1, "enable: 1"));

        // With the administrator's context back, the enabled count must list both centres, not
        // only the one u1 saw.
        RequestContext.set(adminContext);
        admin.step("click enable");
        assertEquals(2, ((ListView) admin.current()).getRows().size());
    }
}
