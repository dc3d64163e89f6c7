package kd.bos.mc;

import java.util.Map;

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

    /**
     * The display word of a data centre's status, enabled (true) or disabled (false).
     */
    public static final Map<Boolean, String> STATUS_DESC = Map.of(
        Boolean.TRUE, ResManager.loadKDString("启用", "Constants_1", "bos-mc-formplugin"),
        Boolean.FALSE, ResManager.loadKDString("禁用", "Constants_2", "bos-mc-formplugin"));

    /**
     * Licence software names that are shown under another name (of a product line renamed after its licences were
     * issued), by the name in the licence; none are, so every licence keeps its own.
     */
    public static final Map<String, String> SOFTWARE_MAP = Map.of();

    public String getCosmicMcName() {
        return ResManager.loadKDString("管理中心", "Constants_0", "bos-mc-formplugin");
    }
}
