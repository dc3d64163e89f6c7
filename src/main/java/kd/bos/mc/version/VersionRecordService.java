package kd.bos.mc.version;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.upgrade.UpgradeVersionService;
import kd.bos.orm.query.QFilter;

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
}
