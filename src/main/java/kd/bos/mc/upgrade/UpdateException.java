package kd.bos.mc.upgrade;

/**
 * Refuses what can't be done while a cluster is being upgraded.
 */
public class UpdateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UpdateException(String message) {
        super(message);
    }
}
