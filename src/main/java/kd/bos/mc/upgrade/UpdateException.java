package kd.bos.mc.upgrade;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Refuses an upgrade, or what can't be done while a cluster is being upgraded; its message tells why.
 */
public class UpdateException extends KDException {
    private static final long serialVersionUID = 1L;

    public UpdateException(String message) {
        super(new ErrorCode("mc.upgrade.update", message));
    }
}
