package kd.bos.mc;

import kd.bos.dataentity.resource.ResManager;

/**
 * Constants of the management centre.
 */
public class Constants {

    /**
     * Configuration numbers the common configuration refuses: the Redis servers of the caches and sessions, which each
     * cluster takes from its own Redis settings when its configuration is published.
     */
    public static final String[] INVALID_CONFIGS = {"redis.serversForCache", "redis.serversForSession"};

    /**
     * The id under which the management centre's own upgrades (its self-upgrades) are kept with those of the clusters.
     */
    public static final long MC_SELF_ENV_ID = 0L;

    public String getCosmicMcName() {
        return ResManager.loadKDString("管理中心", "Constants_0", "bos-mc-formplugin");
    }
}
