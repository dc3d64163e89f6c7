package kd.bos.mc.kms;

/**
 * The states of a master key (CMK), stored as their code in mc_kms_entity.keystatus. A new key is enabled.
 */
public enum KmsCmkStatus {
    ENABLED(1),
    DISABLED(2),
    ARCHIVED(3),
    /** 计划删除: deleted for good at its deletion time. */
    DELETED(4);

    private final int status;

    KmsCmkStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The state of a code, or null for an unknown one.
     */
    public static KmsCmkStatus get(int status) {
        for (KmsCmkStatus value : values()) {
            if (value.status == status) {
                return value;
            }
        }
        return null;
    }
}
