package kd.bos.mc.upgrade;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * The segments of an upgrade run, by the code its status log gives each: the data centres' upgrade, the restart of
 * the cluster's services that the user does by hand, and the restart of the management centre after its own
 * upgrade.
 */
public enum ProcessCode {
    DATACNETER_UPDATE("datacenterUpdate"),
    TIPS_RESTART("tipsRestart"),
    SELF_RESTART("selfRestart");

    private final String processCode;

    ProcessCode(String processCode) {
        this.processCode = processCode;
    }

    public String getProcessCode() {
        return processCode;
    }

    /**
     * The name of the segment as the pages show it; the code for a segment without one.
     */
    public String getDescription() {
        switch (this) {
            case DATACNETER_UPDATE:
                return ResManager.loadKDString("升级数据中心", "ProcessCode_0", "bos-mc-formplugin");
            case TIPS_RESTART:
                return ResManager.loadKDString("重启服务", "ProcessCode_1", "bos-mc-formplugin");
            case SELF_RESTART:
                return ResManager.loadKDString("重启管理中心", "ProcessCode_2", "bos-mc-formplugin");
            default:
                return processCode;
        }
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
