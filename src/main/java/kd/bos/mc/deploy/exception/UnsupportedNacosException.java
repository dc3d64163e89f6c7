package kd.bos.mc.deploy.exception;

/**
 * What a cluster publishing to Nacos can't do (compare its configuration with what is published).
 */
public class UnsupportedNacosException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedNacosException(String message) {
        super(message);
    }
}
