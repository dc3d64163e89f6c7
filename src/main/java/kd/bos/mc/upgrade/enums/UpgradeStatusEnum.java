package kd.bos.mc.upgrade.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * The state of a cluster's upgrade, kept by its name in the upgrade data (UpgradeUtil.getUpgradeData), in the result
 * of its upgrade record and in the "stat" of its status log; ROLLBACK for a run rolled back afterwards.
 */
public enum UpgradeStatusEnum {
    RUNNING,
    SUCCESS,
    FAILURE,
    ROLLBACK;

    /**
     * Whether the run has ended in this state (all but RUNNING).
     */
    public boolean getUltimate() {
        return this != RUNNING;
    }

    /**
     * The state as the pages name it.
     */
    public String getDesc() {
        switch (this) {
            case RUNNING:
                return ResManager.loadKDString("升级中", "UpgradeStatusEnum_0", "bos-mc-formplugin");
            case SUCCESS:
                return ResManager.loadKDString("升级成功", "UpgradeStatusEnum_1", "bos-mc-formplugin");
            case FAILURE:
                return ResManager.loadKDString("升级失败", "UpgradeStatusEnum_2", "bos-mc-formplugin");
            default:
                return ResManager.loadKDString("已回滚", "UpgradeStatusEnum_3", "bos-mc-formplugin");
        }
    }

    /**
     * The colour the pages show the state in.
     */
    public String getColor() {
        return (this == ROLLBACK ? SegmentStatusEnum.TERMINATED : SegmentStatusEnum.valueOf(name())).getColor();
    }

    /**
     * The state of a name; a run whose state is missing or unknown counts as failed, so that nothing waits on it.
     */
    public static UpgradeStatusEnum getByName(String name) {
        return Arrays.stream(values()).filter(s -> s.name().equals(name)).findFirst().orElse(FAILURE);
    }
}
