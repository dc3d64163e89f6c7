package kd.bos.mc.mode;

/**
 * A data centre of a cluster, by its id.
 */
public class DataCenter {
    private final long centerId;

    public DataCenter(long centerId) {
        this.centerId = centerId;
    }

    public long getCenterId() {
        return centerId;
    }
}
