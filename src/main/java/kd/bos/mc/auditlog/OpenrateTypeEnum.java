package kd.bos.mc.auditlog;

/**
 * The operations an audit record tells of, by the code it keeps (mc_audit_log.opname).
 */
public enum OpenrateTypeEnum {
    ADD("ADD"),
    MODIFY("MODIFY"),
    DEL("DEL");

    private final String code;

    OpenrateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
