package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mc.core.env.version.VersionDetail;

/**
 * The product versions installed in clusters.
 */
public class UpgradeVersionService {

    /**
     * The product versions of each tenant of a cluster, by tenant id. No upgrade of this build records versions yet,
     * so every tenant has none.
     */
    public static Map<String, List<VersionDetail>> getCurrentVersions(long clusterId, List<Long> tenantIds) {
        Map<String, List<VersionDetail>> versions = new LinkedHashMap<>();
        tenantIds.forEach(id -> versions.put(String.valueOf(id), new ArrayList<>()));
        return versions;
    }
}
