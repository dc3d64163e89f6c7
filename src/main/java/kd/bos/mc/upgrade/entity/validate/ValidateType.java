package kd.bos.mc.upgrade.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * A pre-upgrade check, by its id in the catalogue: its number, name and what it makes sure of. Checks 9 to 14 look
 * at the cluster's deployment, 17 to 19 compare the patch's records with what the app store, the static resources and
 * the data centres have installed.
 */
public class ValidateType {
    private static final Map<Integer, String[]> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put(1, new String[] {"patch_integrity", "补丁包完整性", "补丁包在补丁仓库中，描述文件及各产品的文件齐全。"});
        CATALOGUE.put(2, new String[] {"patch_product", "产品检测", "补丁包的产品均已安装在所选数据中心。"});
        CATALOGUE.put(3, new String[] {"patch_version", "版本检测", "补丁包的版本高于所选数据中心的当前版本。"});
        CATALOGUE.put(4, new String[] {"dependency_third_party_package", "第三方依赖包", "补丁包带来的依赖包不覆盖所选的自定义依赖包。"});
        CATALOGUE.put(9, new String[] {"mservice_connect", "集群服务连接", "集群服务可为所选数据中心登录。"});
        CATALOGUE.put(10, new String[] {"upgrade_running", "升级状态", "集群当前未在升级。"});
        CATALOGUE.put(11, new String[] {"datacenter_enable", "数据中心状态", "所选数据中心均已启用。"});
        CATALOGUE.put(13, new String[] {"datacenter_database", "数据中心数据库", "所选数据中心的数据库均可连接。"});
        CATALOGUE.put(14, new String[] {"patch_warehouse", "补丁仓库", "补丁仓库已配置且可读。"});
        CATALOGUE.put(17, new String[] {"upgrade_app_records", "应用仓库回迁记录", "补丁包记录的版本与应用仓库已安装的版本一致。"});
        CATALOGUE.put(18, new String[] {"upgrade_rs_records", "静态资源回迁记录", "补丁包记录的版本与静态资源已安装的版本一致。"});
        CATALOGUE.put(19, new String[] {"upgrade_dc_records", "数据中心回迁记录", "补丁包记录的版本与数据中心已安装的版本一致。"});
    }

    private final int id;

    public ValidateType(int id) {
        if (!CATALOGUE.containsKey(id)) {
            throw new IllegalArgumentException("no validate type " + id);
        }
        this.id = id;
    }

    public String getNumber() {
        return CATALOGUE.get(id)[0];
    }

    public String getName() {
        return ResManager.loadKDString(CATALOGUE.get(id)[1], "ValidateType_" + id, "bos-mc-formplugin");
    }

    public String getDescription() {
        return ResManager.loadKDString(CATALOGUE.get(id)[2], "ValidateType_" + id + "_desc", "bos-mc-formplugin");
    }
}
