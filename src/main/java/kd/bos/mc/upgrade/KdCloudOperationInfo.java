package kd.bos.mc.upgrade;

/**
 * A cluster's deployment on the vendor's cloud container platform: region, project, cluster name, and whether the
 * platform holds it locked for an upgrade.
 */
public class KdCloudOperationInfo {
    private final String region;
    private final String pid;
    private final String cname;
    private boolean locked = true;

    public KdCloudOperationInfo(String region, String pid, String cname) {
        this.region = region;
        this.pid = pid;
        this.cname = cname;
    }

    public String getRegion() {
        return region;
    }

    public String getPid() {
        return pid;
    }

    public String getCname() {
        return cname;
    }

    public boolean isLocked() {
        return locked;
    }

    void unlock() {
        locked = false;
    }
}
