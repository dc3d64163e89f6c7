package kd.bos.mc.deploy.exception;

/**
 * A cluster names no configuration centre of the kind asked, or names both kinds (ZooKeeper and Nacos).
 */
public class DeployTypeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DeployTypeException(String message) {
        super(message);
    }
}
