package kd.bos.mc.datacenter;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.tenant.Tenants.cluster;
import static kd.bos.mc.tenant.Tenants.dataCenter;
import static kd.bos.mc.tenant.Tenants.id;
import static kd.bos.mc.tenant.Tenants.pg;
import static kd.bos.mc.tenant.Tenants.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mq.MQFactory;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataCenterTest {
    @RegisterExtension
    final ClusterServices services = new ClusterServices();

    /** Runs SQL on the running PostgreSQL's default database; for a query, whether it gives a row. */
    static boolean postgres(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "pw");
             Statement st = c.createStatement()) {
            if (!sql.startsWith("SELECT")) {
                st.execute(sql);
                return false;
            }
            try (ResultSet rs = st.executeQuery(sql)) {
                return rs.next();
            }
        }
    }

    static boolean databaseExists(String instance) throws Exception {
        return postgres("SELECT 1 FROM pg_database WHERE datname = '" + instance + "'");
    }

    /** The data-centre dialog of a new data centre of tenant t1, opened from the tenant. */
    private Host newDataCentre(Host host) {
        tenant(cluster(services.url()), "t1");
        host.step("list mc_tenants");
        host.step("edit t1");
        host.step("click label_add");
        return host;
    }

    @Test
    void checksBeforeTheSave() {
        Host host = newDataCentre(HostSupport.start());
        DynamicObject db = pg();
        dataCenter(BusinessDataServiceHelper.loadSingle(id("mc_tenants", "t1"), "mc_tenants"), "dc9", false, db, "dc9_sys:sys");
        host.step("click btnok");
        assertTrue(printed(host, "[tip] 请填写数据中心名称与编码。"));
        host.step("set code dc9");
        host.step("set dbcentername 财务");
        host.step("click btnok");
        assertTrue(printed(host, "[tip] 请填写管理员手机号或邮箱。"));
        host.step("set adminemail a@example.com");
        host.step("click btnok");
        assertTrue(printed(host, "[tip] 数据中心编码已存在，请检查。"));
        host.step("set code dc1");
        host.step("click btnok");
        assertTrue(printed(host, "[tip] 未配置分库标识[sys]的写库，请检查分库信息。"));
        host.step("click newentity");
        host.step("click btnok");
        assertTrue(printed(host, "[tip] 分库信息第1行，所属数据库不能为空。"));
        host.step("set dbsource " + db.getPkValue());
        host.step("set db_split " + id("mc_dbkey_entity", "sys"));
        host.step("set dbinstance 1dc");
        host.step("click btnok");
        host.step("confirm yes");
        assertTrue(printed(host, "实例名只能由数字，字母(Aa-Zz)，_（下划线）和$组成，且不能以数字开头。"));
        host.step("set dbinstance dc1_sys");
        host.step("click btnok");
        host.step("confirm yes");
        assertTrue(printed(host, "[tip] 未配置分库标识[sys.meta]的写库，请检查分库信息。"));
        assertEquals(1, BusinessDataServiceHelper.load("mc_datacenter_entity", "id", null).length);
    }
}
