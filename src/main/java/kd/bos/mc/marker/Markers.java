package kd.bos.mc.marker;

/**
 * The marks of cluster upgrades.
 */
public class Markers {

    /**
     * The mark an upgrade holds while it waits for the cluster's restart.
     */
    public static Marker restartMarker(long clusterId) {
        return new Marker("bos/mc/restart-marker-" + clusterId);
    }

    /**
     * The marks of validation tasks running, by task id.
     */
    public static UpgradeMarker validateMarker() {
        return new UpgradeMarker("bos/mc/validate-marker-");
    }
}
