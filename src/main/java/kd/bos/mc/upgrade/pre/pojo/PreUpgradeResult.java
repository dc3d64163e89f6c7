package kd.bos.mc.upgrade.pre.pojo;

/**
 * Whether a step of the pre-upgrade may do an operation, and why not.
 */
public class PreUpgradeResult {
    private final boolean success;
    private final String message;

    private PreUpgradeResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static PreUpgradeResult success() {
        return new PreUpgradeResult(true, null);
    }

    public static PreUpgradeResult fail(String message) {
        return new PreUpgradeResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
