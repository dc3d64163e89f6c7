package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.resource.DbConnectionTest.lastLog;
import static kd.bos.mc.resource.DbConnectionTest.load;
import static kd.bos.mc.resource.DbConnectionTest.newConnection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataWarehouseTest {

    private static Host savedWarehouse() {
        Host host = newConnection("mc_data_warehouse_entity", "dw1", 5432);
        // Unlike the database connection form, which fills instancename with postgres, this form
        // leaves it empty.
        assertEquals("", host.current().getModel().getValue("instancename"));
        host.step("click bar_more");
        assertTrue(printed(host, "[success] 连接成功。"));
        host.step("click bar_save");
        assertEquals("轻数仓[dw1]保存成功。", lastLog());
        host.step("close");
        host.step("click tblrefresh");
        return host;
    }

    @Test
    void createListAndDelete() {
        Host host = savedWarehouse();
        assertEquals("127.0.0.1:5432/postgres", ((ListView) host.current()).getRows().get(0).getString("ip"));
        host.step("select 1");
        host.step("click tbldel");
        assertTrue(printed(host, "[success] 删除成功"));
        assertEquals(0, load("mc_data_warehouse_entity").length);
        assertEquals("轻数仓删除成功。", lastLog());
        DynamicObject[] audits = load("mc_audit_log");
        // The newest audit row records the deletion as DEL.
        assertEquals("DEL", audits[audits.length - 1].getString("opname"));
    }

    @Test
    void deleteRefusedWhileADataCentreUsesIt() {
        Host host = savedWarehouse();
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        tenant.set("billno", "t1");
        Store.save(tenant);
        // A data centre referencing the warehouse makes the delete fail with an error naming the
        // data centre and its tenant. The record stays, and the failure is logged.
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.set("name", "dc1");
        dc.set("tenantid", tenant.getPkValue());
        dc.set("datawarehouse", load("mc_data_warehouse_entity")[0].getPkValue());
        Store.save(dc);

        host.step("select 1");
        host.step("click tbldel");
        assertTrue(printed(host, "[error] 轻数仓[dw1]被引用如下：\n数据中心[dc1]，所属租户[t1]"));
        assertEquals(1, load("mc_data_warehouse_entity").length);
        assertEquals("轻数仓删除失败。", lastLog());
    }
}
