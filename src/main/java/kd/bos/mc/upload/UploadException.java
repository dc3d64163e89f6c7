package kd.bos.mc.upload;

/**
 * A patch upload that failed, with the message for the user.
 */
public class UploadException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UploadException(String message) {
        super(message);
    }
}
