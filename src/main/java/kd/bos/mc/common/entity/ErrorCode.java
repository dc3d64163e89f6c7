package kd.bos.mc.common.entity;

/**
 * A finding of a check: its code and its message, as the platform's error code holds them.
 */
public class ErrorCode extends kd.bos.exception.ErrorCode {

    public ErrorCode(String code, String message) {
        super(code, message);
    }

    /** The message as it is shown. */
    public String getFormatMessage() {
        return getMessage();
    }
}
