package kd.bos.mc.common.verify;

/**
 * A failed check of Verifier: its message is what the user is told.
 */
public class VerifyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public VerifyException(String message) {
        super(message);
    }
}
