package kd.bos.mc.upgrade;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * The segments of an upgrade run, by the code its status log gives each: the upgrade of the cluster's app store and
 * of its static resources, the restart of the cluster's services that the user does by hand, the data centres'
 * upgrade, and the restart of the management centre after its own upgrade.
 */
public enum ProcessCode {
    DATACNETER_UPDATE("datacenterUpdate", "升级数据中心"),
    TIPS_RESTART("tipsRestart", "重启集群服务"),
    SELF_RESTART("selfRestart", "重启管理中心"),
    APPSTORE_UPDATE("appstoreUpdate", "升级应用仓库"),
    STATIC_RESOURCE_UPDATE("staticResourceUpdate", "升级静态资源");

    private final String processCode;
    private final String description;

    ProcessCode(String processCode, String description) {
        this.processCode = processCode;
        this.description = description;
    }

    public String getProcessCode() {
        return processCode;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, "ProcessCode_" + ordinal(), "bos-mc-formplugin");
    }

    /**
     * The segment of a code, or null.
     */
    public static ProcessCode get(String code) {
        return Arrays.stream(values()).filter(c -> c.processCode.equals(code)).findFirst().orElse(null);
    }

    /**
     * The name of the segment of a code; the code itself when it is not known.
     */
    public static String getDescription(String code) {
        ProcessCode processCode = get(code);
        return processCode == null ? code : processCode.getDescription();
    }
}
