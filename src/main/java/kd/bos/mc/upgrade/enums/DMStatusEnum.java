package kd.bos.mc.upgrade.enums;

import java.util.Arrays;

/**
 * The state of a data centre's upgrade and of each script it runs there (a row of its script log,
 * mc_upgrade_dm_log), kept by its name: the names of the segment states.
 */
public enum DMStatusEnum {
    NON_EXECUTION,
    RUNNING,
    SUCCESS,
    FAILURE,
    WARN,
    TERMINATED;

    /**
     * Whether it has ended in this state: nothing more is to be waited for.
     */
    public boolean getUltimate() {
        return this != NON_EXECUTION && this != RUNNING;
    }

    /**
     * The colour the pages show the state in, that of the segment state of the same name.
     */
    public String getColor() {
        return SegmentStatusEnum.valueOf(name()).getColor();
    }

    /**
     * The state of a name; one missing or unknown has not run.
     */
    public static DMStatusEnum getByName(String name) {
        return Arrays.stream(values()).filter(s -> s.name().equals(name)).findFirst().orElse(NON_EXECUTION);
    }
}
