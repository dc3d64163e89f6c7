/*
 * Exercises the data-centre dialog opened from a tenant. The tests cover the checks made before a
 * save, creating and editing a data centre, building its databases on a local PostgreSQL, the
 * database status poll, a database task taken from the message queue, filling databases from
 * templates, read-only databases, and the work-circle call to the server run by YzjServer. Data
 * comes from the Tenants helpers and the ClusterServices extension. Tests that create real
 * databases give them nanoTime-suffixed names and drop them in finally blocks, so repeated runs
 * don't collide.
 */
package kd.bos.mc.datacenter;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.tenant.Tenants.cluster;
import static kd.bos.mc.tenant.Tenants.dataCenter;
import static kd.bos.mc.tenant.Tenants.id;
import static kd.bos.mc.tenant.Tenants.kept;
import static kd.bos.mc.tenant.Tenants.pg;
import static kd.bos.mc.tenant.Tenants.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.ProgressBar;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.DbStatusUpdater;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import standin.YzjServer;

class DataCenterTest {
    @RegisterExtension
    final ClusterServices services = new ClusterServices();

    /** Runs SQL on the running PostgreSQL's default database; for a query, whether it gives a row. */
    static boolean postgres(String sql) throws Exception {
        // Connects to the postgres database on the default port. Statements that don't start with
        // SELECT are executed and report false; queries report whether any row comes back.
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
        // Looks in the pg_database catalogue for a database with exactly that name.
        return postgres("SELECT 1 FROM pg_database WHERE datname = '" + instance + "'");
    }

    /** The data-centre dialog of a new data centre of tenant t1, opened from the tenant. */
    private Host newDataCentre(Host host) {
        // Creates tenant t1 on a cluster at the services' url, opens t1 and clicks label_add, so
        // that the new data-centre dialog is the current view when this returns.
        tenant(cluster(services.url()), "t1");
        host.step("list mc_tenants");
        host.step("edit t1");
        host.step("click label_add");
        return host;
    }

    /** Data centre dc1 (财务) with its system database and metadata database on the connection. */
    private static void fillIn(Host host, DynamicObject db) {
        // Adds two entry rows on the same connection: the system database with key sys, and the
        // metadata row that newentitymeta adds. It then fills in code dc1 and the name.
        host.step("click newentity");
        host.step("set dbsource " + db.getPkValue());
        host.step("set db_split " + id("mc_dbkey_entity", "sys"));
        host.step("click newentitymeta");
        host.step("set dbsourcea " + db.getPkValue());
        host.step("set code dc1");
        host.step("set dbcentername 财务");
    }

    @Test
    void checksBeforeTheSave() {
        Host host = newDataCentre(HostSupport.start());
        DynamicObject db = pg();
        // The existing dc9 of t1 makes the code check fail later, and it is also the one
        // data-centre row counted at the end.
        dataCenter(BusinessDataServiceHelper.loadSingle(id("mc_tenants", "t1"), "mc_tenants"), "dc9", false, db, "dc9_sys:sys");
        // Each btnok stops at the first check that fails, so the steps fill fields one at a time
        // in check order: name and code, admin phone or email, unique code, a sys write database,
        // a source on each row, a valid instance name, and a sys.meta write database.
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
        // An instance name that starts with a digit is refused only after the confirmation is
        // answered.
        host.step("set dbinstance 1dc");
        host.step("click btnok");
        host.step("confirm yes");
        assertTrue(printed(host, "实例名只能由数字，字母(Aa-Zz)，_（下划线）和$组成，且不能以数字开头。"));
        host.step("set dbinstance dc1_sys");
        host.step("click btnok");
        host.step("confirm yes");
        assertTrue(printed(host, "[tip] 未配置分库标识[sys.meta]的写库，请检查分库信息。"));
        // Still one row, dc9's, so none of the failed attempts stored a data centre.
        assertEquals(1, BusinessDataServiceHelper.load("mc_datacenter_entity", "id", null).length);
    }

    @Test
    void createSynchroniseAndEdit() throws Exception {
        Host host = newDataCentre(HostSupport.start());
        DynamicObject db = pg();
        // An OLAP server whose password is stored encoded; the OLAP node kept for the data centre
        // must hold it decoded.
        DynamicObject olap = HostSupport.save("mc_olap_entity", "number", "o1", "ip", "127.0.0.1", "port", "8123",
            "username", "olap", "password", Encrypters.encode("Olap#1"));
        fillIn(host, db);
        host.step("set adminphone +86-13800000000");
        host.step("set olap " + olap.getPkValue());
        host.step("click eslogarchiveinfo");
        host.step("set retaindays 30");
        // The first btnok closes the log-archive sub-dialog; the second saves the data centre and
        // asks for confirmation. Closing the progress form then prints the creation message.
        host.step("click btnok");
        host.step("click btnok");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 执行成功！"));
        host.step("close");
        assertTrue(printed(host, "[success] 创建数据中心成功，请重新发布集群。"));
        DataCenter dc = DataCenterService.getDataCenterById(id("mc_datacenter_entity", "dc1"));
        assertTrue(dc.isHasSynchronize());
        // The stored phone drops the country prefix and the dash.
        assertEquals("13800000000", dc.getAdminPhone());
        assertEquals(30, JSON.parseObject(dc.getEsLogArchiveInfo()).getIntValue("retaindays"));
        // Instances are named after the centre code plus the key, and the metadata database gets
        // the _meta suffix.
        assertEquals(List.of("dc1_sys", "dc1_meta"), dc.getDataBaseList().stream().map(DataBase::getDbinstance).toList());
        assertEquals("Olap#1", kept(services, "/mc/olap", dc).getString("password"));

        host.step("edit entryentity 1");
        // The edit form masks the middle of the phone, yet saving without touching that field
        // keeps the full number.
        assertEquals("138****0000", host.current().getModel().getValue("adminphone"));
        host.step("set isdefault true");
        // No switch question is asked when dc1 is marked as the default.
        assertFalse(printed(host, "是否切换？"));
        host.step("click btnok");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 修改数据中心成功，请重新发布集群。"));
        dc = DataCenterService.getDataCenterById(dc.getCenterId());
        assertEquals("13800000000", dc.getAdminPhone());
        assertTrue(dc.isDefault());
    }

    @Test
    void createDatabasesOnPostgres() throws Exception {
        Host host = HostSupport.start();
        // The nanoTime suffix keeps the database name unique across runs, and finally drops the
        // database whatever the outcome.
        String sys = "mctest_sys_" + System.nanoTime();
        DynamicObject tenant = tenant(cluster(services.url()), "t1");
        dataCenter(tenant, "dc1", false, pg(), sys + ":sys");
        try {
            host.step("list mc_tenants");
            host.step("edit t1");
            host.step("edit entryentity 1");
            // Status is 1 before the build and 2 after a successful one; a second build is then
            // refused because the instance exists.
            assertEquals("1", host.current().getModel().getValue("status", 0));
            host.step("click createdb");
            // createdb needs a selected row first.
            assertTrue(printed(host, "[tip] 请选择需要执行建库的分库。"));
            host.step("entry entryentity 1");
            host.step("click createdb");
            assertTrue(printed(host, "数据库[" + sys + "], 包含分库标识[sys]"));
            host.step("confirm yes");
            assertTrue(printed(host, "[success] 执行成功！"));
            host.step("close");
            assertTrue(databaseExists(sys));
            assertEquals("2", host.current().getModel().getValue("status", 0));
            host.step("click createdb");
            assertTrue(printed(host, "[tip] 当前分库实例已存在，不可执行建库操作。"));
        } finally {
            postgres("DROP DATABASE IF EXISTS " + sys);
        }
    }

    @Test
    void aRowWithoutInstanceIsNotOnTheServerAndThePollCopiesTheLastStatuses() {
        Host host = HostSupport.start();
        // An empty instance before ":sys" gives a row without an instance name, whose status
        // starts at 1.
        dataCenter(tenant(cluster(services.url()), "t1"), "dc1", false, pg(), ":sys");
        host.step("list mc_tenants");
        host.step("edit t1");
        host.step("edit entryentity 1");
        IDataModel model = host.current().getModel();
        assertEquals("1", model.getValue("status", 0));

        // the check of the row ends after its status was copied, before the poll asks whether all have ended
        DataBase late = new DataBase() {
            private int reads;

            @Override
            public String getStatus() {
                // The first read answers 0 and every later read answers 2, so the check ends
                // between the copy of the status and the test for completion.
                return reads++ == 0 ? "0" : "2";
            }
        };
        late.setCurrentEntry("entryentity");
        late.setExist(true);
        // Replaces the updater's databases for this centre, looked up by the centre id the form
        // holds, with the single scripted row.
        DbStatusUpdater.get((Long) model.getValue("centerid")).setDbs(List.of(late));
        ((ProgressBar) host.current().getControl("checkdbprogress")).start();
        // One tick of the progress poll must still copy the final status 2 into the row.
        host.step("tick checkdbprogress");
        assertEquals("2", model.getValue("status", 0));
    }

    @Test
    void aTaskOnTheQueueBuildsTheDatabasesAndSynchronises() throws Exception {
        HostSupport.start();
        String code = "mctest_" + System.nanoTime();
        DataCenter dc = dataCenter(tenant(cluster(services.url()), "t1"), code, false, pg(), code + "_sys:sys");
        DynamicObject task = HostSupport.save("mc_database_task", "datacenter", dc.getCenterId(), "exestatus", "0");
        // Counts the settled messages before publishing; the loop below waits up to about ten
        // seconds, in 100 ms steps, for one more to settle.
        int settled = MQFactory.get().getSettled().size();
        try {
            MQFactory.get().createSimplePublisher("mc", "execute_database")
                .publish(new DataBaseTask(task.getLong("id"), "0", dc.getCenterId()));
            for (int i = 0; i < 100 && MQFactory.get().getSettled().size() == settled; i++) {
                Thread.sleep(100);
            }
            // exestatus 1 marks the task as done, both the sys and the meta databases exist, the
            // centre counts as synchronised, and its kept timezone node reads UTC.
            assertEquals("1", status(task));
            assertTrue(databaseExists(code + "_sys") && databaseExists(code + "_meta"));
            assertTrue(DataCenterService.hasSynchronized(dc.getCenterId()));
            assertEquals("UTC", kept(services, "/mc/datacenter/timezone", dc).getString("timezone"));
        } finally {
            postgres("DROP DATABASE IF EXISTS " + code + "_sys");
            postgres("DROP DATABASE IF EXISTS " + code + "_meta");
        }
    }

    private static String status(DynamicObject task) {
        return BusinessDataServiceHelper.loadSingle(task.getPkValue(), "mc_database_task").getString("exestatus");
    }

    @Test
    void templatesFillTheDatabasesMergingRepeatedKeys() {
        Host host = newDataCentre(HostSupport.start());
        // The two templates each hold one database: the system one with key sys, and the finance
        // one with keys fi and sys, so sys appears twice.
        template("std_sys", "系统库", "sys");
        template("std_fi", "财务库", "fi", "sys");
        host.step("set code dc1");
        host.step("click dbrule");
        host.step("select std_sys std_fi");
        host.step("click btnok");
        // The repeated sys is merged, which leaves two rows, dc1_sys and dc1_fi, and the finance
        // row keeps the name from its template.
        assertTrue(printed(host, "[tip] 多个模板存在重复的分库标识[sys]，已自动合并。"));
        IDataModel model = host.current().getModel();
        assertEquals(List.of("dc1_sys", "dc1_fi"), List.of(model.getValue("dbinstance", 0), model.getValue("dbinstance", 1)));
        assertEquals(List.of("sys", "fi"), List.of(model.getValue("dbid", 0), model.getValue("dbid", 1)));
        assertEquals("财务库", model.getValue("dbname", 1));
    }

    private static void template(String number, String dbName, String... keys) {
        // Saves a rule with one database entry whose dbkey holds the ids of the named split keys.
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
        tpl.set("number", number);
        DynamicObject db = tpl.getDynamicObjectCollection("entryentity").addNew();
        db.set("dbname", dbName);
        db.set("dbkey", Arrays.stream(keys).map(k -> id("mc_dbkey_entity", k)).toList());
        Store.save(tpl);
    }

    @Test
    void readOnlyDatabasesAndTheKeysOffered() {
        Host host = newDataCentre(HostSupport.start());
        DynamicObject db = pg();
        host.step("click newentity");
        host.step("set dbsource " + db.getPkValue());
        host.step("set db_split " + id("mc_dbkey_entity", "sys"));
        host.step("set dbreadonly true");
        host.step("entry entryentity 1");
        // addreaddb copies the selected write row into a new read-only row on the same key, named
        // with the read-only suffix.
        host.step("click addreaddb");
        IDataModel model = host.current().getModel();
        assertEquals(List.of("系统(只读)", true, "sys"), List.of(model.getValue("dbname", 1), model.getValue("isreadonly", 1),
            model.getValue("dbid", 1)));
        host.step("click newentity");
        host.step("entry entryentity 3");
        // The key picker for the third row leaves out sys and sys.meta but still offers fi.
        host.step("click db_split");
        List<String> offered = ((ListView) host.current()).getRows().stream().map(r -> r.getString("number")).toList();
        assertFalse(offered.contains("sys") || offered.contains("sys.meta"));
        assertTrue(offered.contains("fi"));
        host.step("close");
        // Deleting the selected third row leaves the read-only row as row 2. That row is then
        // moved to fi, and since there is no fi write database the save is refused.
        host.step("click delentity");
        host.step("confirm yes");
        host.step("entry entryentity 2");
        host.step("set db_split " + id("mc_dbkey_entity", "fi"));
        host.step("set dbsource " + db.getPkValue());
        host.step("set code dc1");
        host.step("set dbcentername 财务");
        host.step("set adminemail a@example.com");
        host.step("click btnok");
        host.step("confirm yes");
        assertTrue(printed(host, "[tip] 只读库中，存在未包含写库的分库标识[fi]，请检查。"));
    }

    @Test
    void aNewWorkCircleIsCreatedInTheCollaborationCloud() throws Exception {
        Host host = newDataCentre(HostSupport.start());
        DynamicObject db = pg();
        // YzjServer listens on a free port and accepts one user and password; the wrong password
        // first makes the save print the server's refusal as a tip.
        try (YzjServer yzj = new YzjServer(0, "yzj", "Yzj#2026")) {
            System.setProperty("mc.yzj.url", "http://127.0.0.1:" + yzj.getPort());
            System.setProperty("mc.yzj.user", "yzj");
            System.setProperty("mc.yzj.password", "wrong");
            fillIn(host, db);
            host.step("set adminemail a@example.com");
            host.step("set yunzhijiagroup 2");
            host.step("set choicegroup 3");
            host.step("set companynamec 乙公司");
            host.step("set yzjaccount 13900000000");
            host.step("click btnok");
            host.step("confirm yes");
            assertTrue(printed(host, "[tip] 工作圈失败：wrong user or password！"));
            System.setProperty("mc.yzj.password", "Yzj#2026");
            host.step("click btnok");
            host.step("confirm yes");
            // With the right password the save stores the company id returned by the server, the
            // company name and the login type "2,0".
            DataCenter dc = DataCenterService.getDataCenterById(id("mc_datacenter_entity", "dc1"));
            assertEquals("10001", dc.getYzjCompany().getEid());
            assertEquals("乙公司", dc.getYzjCompany().getCompanyName());
            assertEquals("2,0", dc.getLoginType());
        } finally {
            // Clearing the properties keeps later tests from reaching this server.
            System.clearProperty("mc.yzj.url");
            System.clearProperty("mc.yzj.user");
            System.clearProperty("mc.yzj.password");
        }
    }
}
