package kd.bos.mc.common.enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * The state of a validation task (mc_validate_task) and of each of its checks, kept by its code. A task or check
 * is complete when it succeeded (A), succeeded with warnings (E), failed (C) or could not be run (D).
 */
public enum ValidateStatus {
    NOT_RUN("0", "未执行"),
    RUNNING("B", "执行中"),
    SUCCESS("A", "成功"),
    WARNING("E", "警告"),
    FAILED("C", "失败"),
    ERROR("D", "异常");

    public static final Collection<String> COMPLETE_STATUS = List.of("A", "E", "C", "D");

    private final String code;
    private final String label;

    ValidateStatus(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    /** The text of a state's code; the code itself when unknown. */
    public static String getStatus(String code) {
        return Arrays.stream(values()).filter(s -> s.code.equals(code)).findFirst()
            .map(s -> ResManager.loadKDString(s.label, "ValidateStatus_" + s.ordinal(), "bos-mc-formplugin"))
            .orElse(code);
    }
}
