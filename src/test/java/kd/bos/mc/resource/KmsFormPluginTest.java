package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.HostSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.core.MatchableEncrypter;
import kd.bos.mc.HostSupport;
import kd.bos.mc.deploy.service.SelfDeploySender;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.KmsService;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class KmsFormPluginTest {
    private SelfDeploySender sender;

    /** A custom encrypter as a user would name it: its cipher texts carry its configuration. */
    public static class Custom implements MatchableEncrypter {
        static final String REFUSED = "refused";
        private String config = "";

        @Override
        public String encode(String text) {
            if (REFUSED.equals(text)) {
                throw new IllegalArgumentException(REFUSED);
            }
            return "{" + config + "}" + text;
        }

        @Override
        public boolean isMatch(String text) {
            return text.startsWith("{" + config + "}");
        }

        @Override
        public void setConfig(String config) {
            this.config = config;
        }
    }

    @BeforeEach
    void newRoot() throws Exception {
        sender = HostSupport.newZooKeeperRoot();
    }


    /** The common configuration nodes root_id -> config -> common -> prop, as the presets have them. */
    private static void tree() {
        String parent = "root_id";
        for (String number : new String[] {"config", "common", "prop"}) {
            parent = save("common_conf_entity", "parent", parent, "number", number).getPkValue().toString();
        }
    }

    private static Map<String, String> stored() {
        return CommonConfService.getValuesByParentNumber("encrypter.properties").stream()
            .collect(Collectors.toMap(r -> r.getString("number"), r -> r.getString("value")));
    }

    private static String value(String entity, String number, String field) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter("number", "=", number).toArray())[0]
            .getString(field);
    }

    private static Object field(Host host, String key) {
        return host.current().getModel().getValue(key);
    }

    private static Host saveCustom(String impl) {
        Host host = HostSupport.start();
        host.step("open mc_kms_config");
        host.step("set type custom");
        host.step("set customimpl_tag " + impl);
        host.step("set customconfig_tag k1");
        host.step("click save");
        host.step("confirm yes");
        host.step("confirm yes");
        return host;
    }

    @Test
    void pageShowsSavesAndPushesSettings() throws Exception {
        Host host = HostSupport.start();
        Object gcm = KmsService.getModeId("AES/GCM/NoPadding");
        host.step("open mc_main_console");
        host.step("menu mc_kms_config");
        host.step("set textfield " + HostSupport.ADMIN_PASSWORD);
        host.step("click btnok");
        assertEquals("mc_kms_config", host.current().getEntityId());
        assertEquals("default", field(host, "type"));
        assertFalse(host.current().isVisible("encrypt"));

        host.step("set type kdkms");
        host.step("set encrypt aes256");
        host.step("set mode " + gcm);
        assertEquals(256, field(host, "length"));
        host.step("click save");
        assertTrue(printed(host, "[confirm] 密钥配置参数一旦设置并启用后，不能再修改"));
        host.step("confirm yes");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 保存成功！重启管理中心后生效。"));
        Map<String, String> stored = stored();
        assertEquals("kdkms", stored.get("mc.kms.type"));
        assertEquals("kd.bos.encrypt.impl.KAESEncrypter", stored.get("kd_bos_encrypt_default"));
        assertEquals("256", stored.get("kd_bos_encrypt_keyLength"));
        assertEquals("AES/GCM/NoPadding", stored.get("kd_bos_encrypt_aesAlgorithm"));
        String pushed = sender.getData(sender.getCommonPropPath() + "encrypter.properties");
        assertTrue(pushed.contains("kd_bos_encrypt_default=kd.bos.encrypt.impl.KAESEncrypter"));
        assertTrue(pushed.contains("kd_bos_encrypt_iv_mode=random"));
        assertFalse(pushed.contains("mc.kms.type"));

        host.step("close");
        host.step("open mc_kms_config");
        assertEquals("aes256", field(host, "encrypt"));
        assertEquals(gcm, ((DynamicObject) field(host, "mode")).getPkValue());
        host.step("set type default");
        host.step("click save");
        host.step("confirm yes");
        host.step("confirm yes");
        assertEquals(Map.of("mc.kms.type", "default"), stored());
        assertEquals("", sender.getData(sender.getCommonPropPath() + "encrypter.properties"));
    }

    @Test
    void convertReencryptsStoredSecrets() {
        Host host = saveCustom(Custom.class.getName());
        save("mc_machine_entity", "number", "m1", "loginpassword", Encrypters.encode("m-pw"));
        save("mc_dbconnection_entity", "number", "d1", "password", Encrypters.encode("db-pw"));
        save("mc_data_warehouse_entity", "number", "w1", "password", "");
        save("common_conf_entity", "number", "a.key", "value", Encrypters.encode("cc"), "isencrypt", true);
        save("common_conf_entity", "number", "a.url", "value", "http://x");

        host.step("click convert");
        assertTrue(printed(host, "目标算法实现类：" + Custom.class.getName()));
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 历史数据恢复完成。"));
        assertTrue(printed(host, "机器管理：转换1条。"));
        assertEquals("{k1}m-pw", value("mc_machine_entity", "m1", "loginpassword"));
        assertEquals("{k1}db-pw", value("mc_dbconnection_entity", "d1", "password"));
        assertEquals("", value("mc_data_warehouse_entity", "w1", "password"));
        assertEquals("{k1}cc", value("common_conf_entity", "a.key", "value"));
        assertEquals("http://x", value("common_conf_entity", "a.url", "value"));
        host.step("close");
        assertTrue(printed(host, "[close] mc_kms_config"));

        // a secret the target cannot take rolls the whole conversion back
        host.step("open mc_kms_config");
        save("mc_machine_entity", "number", "m2", "loginpassword", Encrypters.encode("m2-pw"));
        save("common_conf_entity", "number", "b.key", "value", Encrypters.encode(Custom.REFUSED), "isencrypt", true);
        host.step("click convert");
        host.step("confirm yes");
        assertTrue(printed(host, "[error] 历史数据恢复失败：" + Custom.REFUSED + "。"));
        assertEquals(Encrypters.encode("m2-pw"), value("mc_machine_entity", "m2", "loginpassword"));
        assertEquals("数据还原", BusinessDataServiceHelper.load("mc_log_operation_list", "", null)[0].getString("opname"));
    }

    @Test
    void secretsConvertedTwiceDecodeAgain() {
        Host host = HostSupport.start();
        save("mc_dbconnection_entity", "number", "d1", "password", Encrypters.encode("db-pw"));
        host.step("open mc_kms_config");
        for (String mode : new String[] {"set sm4mode cbc", "set mode " + KmsService.getModeId("AES/CBC/PKCS5Padding")}) {
            host.step("set type kdkms");
            host.step("set encrypt " + (mode.contains("sm4") ? "sm4" : "aes128"));
            host.step(mode);
            host.step("click save");
            host.step("confirm yes");
            host.step("confirm yes");
            host.step("click convert");
            host.step("confirm yes");
            assertEquals("db-pw", Encrypters.decode(value("mc_dbconnection_entity", "d1", "password")));
        }
        assertTrue(value("mc_dbconnection_entity", "d1", "password").startsWith("{kaes}"));
    }

    @Test
    void saveAndConvertChecks() throws Exception {
        Host host = HostSupport.start();
        host.step("open mc_kms_config");
        host.step("click save");
        assertTrue(printed(host, "[success] 保存成功，密钥配置未变更。"));
        host.step("set type kdkms");
        host.step("click save");
        host.step("set encrypt sm4");
        host.step("click save");
        assertEquals(2, host.getOutput().stream().filter(l -> l.equals("[tip] 加密模式不能为空。")).count());
        host.step("set type custom");
        host.step("click save");
        assertTrue(printed(host, "[tip] 自定义加密参数不能为空。"));
        host.step("click convert");
        assertTrue(printed(host, "[tip] 请先指定自定义算法实现类，并保存！"));
        host.step("set customconfig_tag k1");
        host.step("set customimpl_tag com.example.NoSuchEncrypter");
        host.step("click convert");
        assertTrue(printed(host, "[tip] 请先保存当前配置，再执行数据还原。"));
        host.step("click save");
        assertTrue(printed(host, "[message] 管理中心未加载当前模式实现类，无法切换。\ncom.example.NoSuchEncrypter"));

        host.step("set type kdkms");
        host.step("set sm4mode cbc");
        Store.update("DELETE FROM t_mc_common_conf");
        host.step("click save");
        host.step("confirm no");
        host.step("click save");
        host.step("confirm yes");
        host.step("confirm yes");
        assertTrue(printed(host, "[error] 保存失败：公共配置项无[config]节点。"));
        tree();
        host.step("click save");
        host.step("confirm yes");
        host.step("confirm yes");
        assertEquals("CBC", stored().get("kd_bos_encrypt_sm4Algorithm"));
        assertEquals(1, BusinessDataServiceHelper.load("common_conf_entity", "",
            new QFilter("number", "=", "encrypter.properties").toArray()).length);
    }

    @Test
    void leavingUnconvertedDataAsksFirst() {
        Host host = saveCustom(Custom.class.getName());
        host.step("close");
        assertTrue(printed(host, "[confirm] 未执行数据还原，部分历史数据可能无法使用，确认离开？"));
        host.step("confirm no");
        assertEquals("mc_kms_config", host.current().getEntityId());
        host.step("close");
        host.step("confirm yes");
        assertTrue(printed(host, "[close] mc_kms_config"));

        host.step("open mc_kms_config");
        host.step("set type default");
        host.step("click save");
        host.step("confirm yes");
        host.step("confirm yes");
        host.step("close");
        assertEquals(3, host.getOutput().stream().filter(l -> l.startsWith("[confirm] 未执行数据还原")).count());
    }
}
