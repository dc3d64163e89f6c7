/*
 * Drives the tenant list and edit forms through a scripted Host and checks three things: the
 * messages the forms print, the rows they leave in the store, and what reaches the cluster's
 * services and ZooKeeper. Each test starts a fresh host with HostSupport.start and builds its
 * cluster, tenants and data centres with the Tenants helpers. It then reaches the form through the
 * list, directly or by way of openTenant. Steps run strictly in order, because each one acts on
 * whatever form the previous step left current. The ClusterServices extension supplies the url
 * that every cluster is saved with, and that url is also where the kept reads and the token calls
 * go.
 */
package kd.bos.mc.tenant;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.tenant.Tenants.cluster;
import static kd.bos.mc.tenant.Tenants.dataCenter;
import static kd.bos.mc.tenant.Tenants.id;
import static kd.bos.mc.tenant.Tenants.kept;
import static kd.bos.mc.tenant.Tenants.pg;
import static kd.bos.mc.tenant.Tenants.tenant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.deploy.service.ZkDeployService;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.permit.PermissionService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mvc.list.ListView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TenantTest {
    /**
     * Non-static, so JUnit registers it for each test instance, and cluster(services.url()) ties
     * each test's cluster to that instance's services.
     */
    @RegisterExtension
    final ClusterServices services = new ClusterServices();

    /**
     * Reaches an existing tenant by opening the list and then editing the row with this billno, so
     * the tenant must already be saved.
     */
    private static void openTenant(Host host, String number) {
        host.step("list mc_tenants");
        host.step("edit " + number);
    }

    @Test
    void createSaveListAndDelete() {
        Host host = HostSupport.start();
        DynamicObject env = cluster(services.url());
        host.step("list mc_tenants");
        host.step("click tblnew");
        // A blank new tenant is stopped first by the empty code-or-name check; the time-zone check
        // only shows up once code, name and cluster are set.
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 租户编码或企业名称为空，请检查。"));
        host.step("set billno t1");
        host.step("set name 企业一");
        host.step("set cluster " + env.getPkValue());
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 时区信息为空，请检查。"));
        // The time zone comes from a pop-up: the click opens it, select marks UTC, and btnok
        // returns the choice to the tenant form.
        host.step("click timezone");
        host.step("select UTC");
        host.step("click btnok");
        host.step("click bar_save");
        assertTrue(printed(host, "[success] 保存成功。"));
        // Only one tenant exists at this point, so the first loaded row is the one just saved.
        DynamicObject saved = BusinessDataServiceHelper.load("mc_tenants", "", null)[0];
        // The signature must be exactly 20 uppercase hex characters. The create time must be whole
        // seconds: its millisecond value modulo 1000 is 0.
        assertTrue(saved.getString("signature").matches("[0-9A-F]{20}"));
        assertEquals(0, saved.getDate("createtime").getTime() % 1000);
        host.step("close");
        // Closing the edit form leaves the list current, and show prints its rows. datacenternum
        // is 0 because no data centre was added.
        host.step("show");
        assertTrue(printed(host, "row 1: billno=t1, name=企业一, cluster_number=c1, datacenternum=0"));

        // Delete with no row selected only reports an error. Once t1 is selected, the row goes
        // only after the yes confirmation.
        host.step("click bar_del");
        assertTrue(printed(host, "[error] 请选择需要删除的租户。"));
        host.step("select t1");
        host.step("click bar_del");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 删除成功。"));
        assertEquals(0, BusinessDataServiceHelper.load("mc_tenants", "id", null).length);
    }

    @Test
    void saveRefusesATakenNumberAndRepeatedConfigurationKeys() {
        Host host = HostSupport.start();
        DynamicObject env = cluster(services.url());
        tenant(env, "t1");
        tenant(env, "t2");
        host.step("list mc_tenants");
        host.step("edit t2");
        // Renaming t2 to t1 collides with the other tenant's code, so the save stops at the
        // taken-code tip before any configuration is checked.
        host.step("set billno t1");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 租户编码已存在，请检查。"));
        host.step("set billno t2");
        // Adds two configuration rows with the same key timeout and the values 1 and 2. The
        // duplicate-key check refuses the save whatever the values are.
        for (String value : new String[] {"1", "2"}) {
            host.step("click addTenantConf");
            host.step("set key timeout");
            host.step("set value_tag " + value);
        }
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 配置项[timeout]重复,请删除多余配置项。"));
        // t2 still has no stored configuration rows, which shows that the refused save wrote
        // nothing.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(id("mc_tenants", "t2"), "mc_tenants")
            .getDynamicObjectCollection("entryentity1").size());
    }

    @Test
    void languagesNeedALicence() {
        Host host = HostSupport.start();
        DynamicObject tenant = tenant(cluster(services.url()), "t1");
        // Seeds zh_CN as the default and en_US as a second language directly in the store, so the
        // form's licence check never sees them added.
        for (String language : new String[] {"zh_CN", "en_US"}) {
            DynamicObject row = tenant.getDynamicObjectCollection("languageentry").addNew();
            row.set("langnumber", language);
            row.set("langname", language);
            row.set("langid", id("inte_language", language));
            row.set("isdefault", "zh_CN".equals(language));
        }
        Store.save(tenant);
        openTenant(host, "t1");
        // Adding zh_TW through the form is refused at once, because no licence covers it.
        host.step("click addLanguage");
        host.step("select zh_TW");
        host.step("click btnok");
        assertTrue(printed(host, "[error] 以下语种暂无相关许可（或许可已过期），请重新设置语言：繁體中文(zh_TW)。"));

        // Row 1 is zh_CN, the default, which cannot be deleted. After row 2, en_US, is made
        // default, row 1 can go, leaving a single row at index 0 that is the default.
        host.step("entry languageentry 1");
        host.step("click delLanguage");
        assertTrue(printed(host, "[tip] 默认语种不能删除。"));
        host.step("entry languageentry 2");
        host.step("click setDefault");
        host.step("entry languageentry 1");
        host.step("click delLanguage");
        assertEquals(1, host.current().getModel().getEntryRowCount("languageentry"));
        assertEquals(true, host.current().getModel().getValue("isdefault", 0));
        host.step("click bar_save");
        // The save still names en_US as unlicensed, so a language seeded past the form is caught
        // when the tenant is saved.
        assertTrue(printed(host, "以下语种暂无相关许可（或许可已过期），请重新设置语言：en_US(en_US)。"));
        // The language sync to the data centres must not report success for all of them.
        host.step("click syncToDataCenter");
        assertFalse(printed(host, "所有数据中心同步语言成功"));
    }

    @Test
    void dataCentresOfTheGrid() {
        Host host = HostSupport.start();
        DynamicObject env = cluster(services.url());
        DynamicObject tenant = tenant(env, "t1");
        tenant(env, "t2");
        DynamicObject db = pg();
        // dc1 is stored unsynchronised and disabled, and dc2 synchronised and enabled; both use
        // the same PostgreSQL connection.
        dataCenter(tenant, "dc1", false, db, "dc1_sys:sys");
        DataCenter enabled = dataCenter(tenant, "dc2", true, db, "dc2_sys:sys");
        openTenant(host, "t1");
        // Enabling dc1, which never finished initialisation, is refused on save, and its stored
        // enable flag stays off.
        host.step("entry entryentity 1");
        host.step("set isenable true");
        host.step("click bar_save");
        assertTrue(printed(host, "[tip] 数据中心[dc1]没有初始化完成，不能启用。"));
        assertFalse(DataCenterService.getDataCenterEnable(id("mc_datacenter_entity", "dc1")));

        // Copy opens a new form whose code is the selected code with _copy appended, so dc1
        // becomes dc1_copy.
        host.step("click buttoncopy");
        assertEquals("dc1_copy", host.current().getModel().getValue("code"));
        host.step("close");
        // Row 2 is dc2. Being enabled, it cannot be deleted, but it can be moved to t2, after
        // which its stored tenant id is t2's.
        host.step("entry entryentity 2");
        host.step("click buttondel1");
        assertTrue(printed(host, "[tip] 当前数据中心已经启用，无法删除。"));
        host.step("click buttonmove");
        host.step("select t2");
        host.step("click btnok");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 数据中心[dc2]成功迁移至租户[t2]，请重新发布相关集群。"));
        assertEquals(id("mc_tenants", "t2"), DataCenterService.getDataCenterById(enabled.getCenterId()).getTenantId());
        // With dc2 moved away, dc1 is row 1. Deleting it empties both the grid and t1's list of
        // data centre ids.
        host.step("entry entryentity 1");
        host.step("click buttondel1");
        host.step("confirm yes");
        assertTrue(printed(host, "删除数据中心["));
        assertEquals(0, host.current().getModel().getEntryRowCount("entryentity"));
        assertTrue(DataCenterService.getAllDataCenterIds(id("mc_tenants", "t1")).isEmpty());
    }

    @Test
    void syncResetLicenceKeyAndMessageChannel() throws Exception {
        Host host = HostSupport.start();
        DynamicObject tenant = tenant(cluster(services.url()), "t1");
        // Registers the shard key wfs. dc2 holds it next to sys and dc1 does not, which the
        // message-channel steps rely on.
        HostSupport.save("mc_dbkey_entity", "number", "wfs", "name", "工作流", "enable", "1");
        DynamicObject db = pg();
        DataCenter dc = dataCenter(tenant, "dc1", true, db, "dc1_sys:sys");
        DataCenter dc2 = dataCenter(tenant, "dc2", true, db, "dc2_sys:sys,wfs");
        openTenant(host, "t1");
        // Sync needs a selected data-centre row; without one it only prints a tip.
        host.step("click sync");
        assertTrue(printed(host, "[tip] 请先选中一个数据中心。"));
        host.step("entry entryentity 1");
        host.step("click sync");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 执行成功！"));
        // show prints the current form, where the sync reports the tenant's UTC time zone as done.
        host.step("show");
        assertTrue(printed(host, "同步时区[UTC]成功。"));
        // The cluster's services now hold the company name from Tenants.tenant and the admin phone
        // from Tenants.dataCenter, read with a token for t1 and dc1.
        assertEquals("甲公司", kept(services, "/mc/datacenter/org", dc).getString("companyname"));
        assertEquals("13800000000", kept(services, "/mc/datacenter/admin", dc).getString("phone"));
        host.step("close");
        host.step("click resetlicencekey");
        assertTrue(printed(host, "[success] 激活码加密方案已重置"));
        // With the service password property changed, getting the token fails, and the reset error
        // passes on the service's reason.
        System.setProperty("mc.mservice.password", "wrong");
        host.step("click resetlicencekey");
        assertTrue(printed(host, "[error] 重置激活码加密方案失败：获取苍穹token失败：wrong user or password"));
        // Sets the password property back so the rest of the test can get tokens.
        System.setProperty("mc.mservice.password", "Svc#2026");

        // Row 1 is dc1, which has no wfs database, so the message channel is refused; row 2 is
        // dc2, which has one.
        host.step("click msgchannel");
        assertTrue(printed(host, "[tip] 未查询到流程服务库【wfs】，请先配置。"));
        host.step("entry entryentity 2");
        host.step("click msgchannel");
        host.step("confirm yes");
        assertTrue(printed(host, "mobileapp items: wechat 微信, dingtalk 钉钉"));
        host.step("set number ch1");
        host.step("set mobileapp wechat");
        host.step("click bar_save");
        host.step("close");
        // The save both posts the channel to the services for dc2 and records its id against dc2.
        // That record is why the next click opens the existing channel in VIEW mode with wechat.
        assertEquals("ch1", kept(services, "/mc/datacenter/msgchannel", dc2).getString("number"));
        assertEquals(id("msg_channel", "ch1"), DataCenterService.getMsgChannel(dc2.getCenterId()));
        host.step("click msgchannel");
        assertTrue(printed(host, "[form] msg_channel \"消息渠道\" VIEW"));
        assertEquals("wechat", host.current().getModel().getValue("mobileapp"));
    }

    /** A cluster whose configuration centre is the tests' ZooKeeper, under its own root. */
    private DynamicObject clusterOnZooKeeper(String root) throws Exception {
        // Points the cluster at the tests' ZooKeeper under a root given per test, so each test
        // reads back only the nodes it published.
        DynamicObject env = cluster(services.url());
        env.set("zkurl", HostSupport.zooKeeper());
        env.set("zkrootpath", root);
        Store.save(env);
        return env;
    }

    @Test
    void configurationAndBusinessEsArePublishedToTheClustersZooKeeper() throws Exception {
        Host host = HostSupport.start();
        DynamicObject env = clusterOnZooKeeper("/tenants-test");
        DataCenter dc = dataCenter(tenant(env, "t1"), "dc1", false, pg(), "dc1_sys:sys");
        DynamicObject es = HostSupport.save("mc_eslog_entity", "number", "es1", "urls", "127.0.0.1:9200");
        HostSupport.save("mc_es_biz", "dc", dc.getCenterId(), "number", "biz1", "es", es.getPkValue());
        openTenant(host, "t1");
        host.step("click addTenantConf");
        host.step("set key timeout");
        // The value has spaces on both sides; ZooKeeper later holds it as 30, trimmed.
        host.step("set value_tag  30 ");
        host.step("click addTenantConf");
        host.step("set key retry");
        host.step("set value_tag 5");
        host.step("click bar_save");
        // Removing retry, row 2, and saving again must also delete its node, as the null read
        // below checks.
        host.step("entry entryentity1 2");
        host.step("click deleteTenantConf");
        host.step("click bar_save");
        host.step("entry entryentity 1");
        // Business ES publishing needs an enabled data centre. dc1 was stored disabled, so it is
        // enabled directly in the table before the retry.
        host.step("click esbiz");
        assertTrue(printed(host, "[tip] 请先启用该数据中心，再执行操作。"));
        Store.update("UPDATE t_mc_datacenter SET fenable = '1'");
        host.step("click esbiz");
        host.step("click bar_save");
        assertTrue(printed(host, "[success] 业务ES配置发布成功。"));
        // Reads back under the same root: the properties sit under tenants/t1/properties, and the
        // ES list sits under tenants/t1/<centre id>/es.biz as a JSON array whose first entry is
        // biz1.
        try (ZkDeployService zk = new ZkDeployService(HostSupport.zooKeeper(), "/tenants-test", "", "")) {
            assertEquals("30", zk.read("tenants/t1/properties/timeout"));
            assertNull(zk.read("tenants/t1/properties/retry"));
            assertEquals("biz1", JSON.parseArray(zk.read("tenants/t1/" + dc.getCenterId() + "/es.biz"))
                .getJSONObject(0).getString("number"));
        }
    }

    @Test
    void aStoredEmptyConfigurationKeyLeavesTheOtherKeysPublished() throws Exception {
        Host host = HostSupport.start();
        DynamicObject env = clusterOnZooKeeper("/tenants-empty-key");
        DynamicObject tenant = tenant(env, "t1");
        // Stores a configuration row with an empty key straight into the tenant, past the form's
        // checks.
        tenant.getDynamicObjectCollection("entryentity1").addNew().set("key", "");
        Store.save(tenant);
        openTenant(host, "t1");
        host.step("click addTenantConf");
        host.step("set key timeout");
        host.step("set value_tag 30");
        host.step("click bar_save");
        // The save still publishes timeout, even with the empty-keyed row stored next to it.
        try (ZkDeployService zk = new ZkDeployService(HostSupport.zooKeeper(), "/tenants-empty-key", "", "")) {
            assertEquals("30", zk.read("tenants/t1/properties/timeout"));
        }
    }

    @Test
    void anOemEditionEnablesNoDataCentreWithoutALicence() {
        Host host = HostSupport.start();
        DynamicObject tenant = tenant(cluster(services.url()), "t1");
        dataCenter(tenant, "dc1", true, pg(), "dc1_sys:sys");
        // In the OEM region without a licence, the allowed number of enabled data centres is 0.
        // dc1 is already enabled, so both adding a centre and saving are refused.
        System.setProperty("mc.env.region", "OEM");
        try {
            openTenant(host, "t1");
            host.step("click label_add");
            assertTrue(printed(host, "[error] 只允许同时开启0个数据中心，当前已开启1个，不允许再新建。"));
            host.step("click bar_save");
            assertTrue(printed(host, "[error] 只允许同时开启0个数据中心，当前已开启1个。"));
            // Disabling dc1 brings the enabled count to 0, which is within the limit, so the save
            // passes.
            host.step("entry entryentity 1");
            host.step("set isenable false");
            host.step("click bar_save");
            assertTrue(printed(host, "[success] 保存成功。"));
            // Every audit row must name the tenant entity and t1's billno and id; the operation
            // name serves as the failure message.
            for (DynamicObject audit : BusinessDataServiceHelper.load("mc_audit_log", "", null)) {
                assertEquals(List.of("mc_tenants", "t1", tenant.getString("id")), List.of(audit.getString("bizobjnumber"),
                    audit.getString("modifybillno"), audit.getString("modifybillid")), audit.getString("opname"));
            }
        } finally {
            // Cleared in finally so the OEM region cannot leak into later tests, even when an
            // assertion fails.
            System.clearProperty("mc.env.region");
        }
    }

    @Test
    void aNormalUserSeesItsTenantsWithTheButtonsItsRightsAllow() {
        HostSupport.start();
        DynamicObject env = cluster(services.url());
        DynamicObject t1 = tenant(env, "t1");
        tenant(env, "t2");
        // u1 gets view rights on cluster c1 and on tenant t1 only, so t2 and every change right
        // are withheld.
        long userId = HostSupport.addUser("u1", "1", null, false).getLong("id");
        PermissionService.save(userId, List.of(env.getLong("id")), List.of(t1.getLong("id")), List.of("cluster_view"),
            List.of("tenant_view"));
        Host user = HostSupport.relogin("u1");
        user.step("list mc_tenants");
        // The list holds t1's row and nothing else.
        assertEquals(List.of(t1.getPkValue()), ((ListView) user.current()).getRows().stream().map(DynamicObject::getPkValue).toList());
        // With view rights only, delete cannot be clicked, save is hidden, copy is disabled, and
        // adding a data centre gets the no-rights tip.
        user.step("click bar_del");
        assertTrue(printed(user, "[error] bar_del cannot be clicked here"));
        user.step("edit t1");
        assertFalse(user.current().isVisible("bar_save"));
        assertFalse(user.current().isEnabled("buttoncopy"));
        user.step("click label_add");
        assertTrue(printed(user, "[tip] 当前账号无该租户操作权限。"));
    }
}
