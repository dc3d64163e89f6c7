package kd.bos.mc.upgrade.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * The state of a segment of an upgrade run, kept by its name in the run's status log.
 */
public enum SegmentStatusEnum {
    NON_EXECUTION("未执行"),
    RUNNING("执行中"),
    SUCCESS("成功"),
    FAILURE("失败"),
    WARN("警告"),
    TERMINATED("已终止");

    private final String label;

    SegmentStatusEnum(String label) {
        this.label = label;
    }

    public String getLabel() {
        return ResManager.loadKDString(label, "SegmentStatusEnum_" + ordinal(), "bos-mc-formplugin");
    }

    /**
     * The colour the pages show the state in.
     */
    public String getColor() {
        switch (this) {
            case RUNNING:
                return "#276FF5";
            case SUCCESS:
                return "#1BA854";
            case FAILURE:
                return "#FB2323";
            case WARN:
                return "#FF991C";
            case TERMINATED:
                return "#666666";
            default:
                return "#999999";
        }
    }

    /**
     * The state of a name; a segment whose state is missing or unknown has not run.
     */
    public static SegmentStatusEnum getByName(String name) {
        return Arrays.stream(values()).filter(s -> s.name().equals(name)).findFirst().orElse(NON_EXECUTION);
    }
}
