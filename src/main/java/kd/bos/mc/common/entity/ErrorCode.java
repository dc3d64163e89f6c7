package kd.bos.mc.common.entity;

/**
 * A finding of a check: its code and its message.
 */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    /** The message as it is shown. */
    public String getFormatMessage() {
        return message;
    }
}
