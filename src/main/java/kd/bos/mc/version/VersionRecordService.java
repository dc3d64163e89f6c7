package kd.bos.mc.version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.upgrade.UpgradeVersionService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The current product versions of data centres.
 */
public class VersionRecordService {

    /**
     * The current product versions of a data centre, every one.
     */
    public static DynamicObjectCollection getCurrentVersions(long dcId) {
        return UpgradeVersionService.getCurrentVersions(new QFilter("datacenterid", "=", dcId).toArray(), "productnumber",
            0, Integer.MAX_VALUE);
    }

    /**
     * The current versions of the products (by number) on each data centre, by data centre id (text); a data centre
     * without any of them is left out.
     */
    public static Map<String, Map<String, String>> loadCurrentVersions(List<Long> dcIds, Set<String> productNumbers) {
        Map<String, Map<String, String>> versions = new HashMap<>();
        QFilter filter = new QFilter("datacenterid", "in", dcIds).and("productnumber", "in", new ArrayList<>(productNumbers));
        for (DynamicObject row : QueryServiceHelper.query("mc_version_record", "datacenterid,productnumber,version",
            filter.toArray())) {
            versions.computeIfAbsent(row.getString("datacenterid"), dc -> new HashMap<>())
                .put(row.getString("productnumber"), row.getString("version"));
        }
        return versions;
    }

    /**
     * The current versions of the products (by number) in the cluster's app store.
     */
    public static Map<String, String> loadAppstoreCurrentVersions(Long envId, Set<String> productNumbers) {
        return loadClusterCurrentVersions(envId, UpgradeVersionService.APPSTORE, productNumbers);
    }

    /**
     * The current versions of the products (by number) in a part of the cluster (UpgradeVersionService.APPSTORE or
     * STATIC_RESOURCE).
     */
    public static Map<String, String> loadClusterCurrentVersions(Long envId, String target, Set<String> productNumbers) {
        Map<String, String> versions = new HashMap<>();
        QFilter filter = new QFilter("envid", "=", envId).and("target", "=", target)
            .and("productnumber", "in", new ArrayList<>(productNumbers));
        QueryServiceHelper.query("mc_version_record", "productnumber,version", filter.toArray())
            .forEach(row -> versions.put(row.getString("productnumber"), row.getString("version")));
        return versions;
    }
}
