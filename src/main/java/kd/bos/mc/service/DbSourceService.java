package kd.bos.mc.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The databases of the data centres, by the shard keys they hold: sys (the system database, which the synchronisation
 * writes), sys.meta (the metadata database), wfs (the workflow service's).
 */
public class DbSourceService {
    private static final String SYS = "sys";
    private static final String META = "sys.meta";
    private static final String WFS = "wfs";

    /**
     * Whether a database of a data centre (mc_datacenter_entity, entry entryentity) holds the shard key.
     */
    public static boolean exists(long dbKeyId) {
        return Arrays.stream(BusinessDataServiceHelper.load("mc_datacenter_entity", "entryentity.dbkey", null))
            .flatMap(dc -> dc.getDynamicObjectCollection("entryentity").stream())
            .anyMatch(db -> db.getLong("dbkey") == dbKeyId);
    }

    /**
     * Whether the data centre has a database for the workflow service (shard key wfs).
     */
    public static boolean hasWfsDbSource(long dcId) {
        DataCenter dc = DataCenterService.getDataCenterById(dcId);
        return dc != null && getWritable(dc.getDataBaseList(), WFS) != null;
    }

    /**
     * The system database (the writable one holding sys) of the list, or null.
     */
    public static DataBase getSysDbSource(List<DataBase> dbs) {
        return getWritable(dbs, SYS);
    }

    /**
     * The instance of the data centre's system database as stored, or null.
     */
    public static String getSysDbInstance(Long dcId) {
        DataCenter dc = DataCenterService.getDataCenterById(dcId);
        DataBase sys = dc == null ? null : getSysDbSource(dc.getDataBaseList());
        return sys == null ? null : sys.getDbinstance();
    }

    /**
     * The instance a database holding the shard keys gets by default in the data centre with the code: the code and
     * the last part of the first key's number, e.g. "dc01_gl" for fi.gl; empty without keys.
     */
    public static String getInstanceByDcCode(List<String> keyNumbers, String dcCode) {
        if (keyNumbers == null || keyNumbers.isEmpty()) {
            return "";
        }
        String number = keyNumbers.get(0);
        return String.format("%s_%s", dcCode, number.substring(number.lastIndexOf('.') + 1));
    }

    /**
     * Fails unless a writable database holds the system shard key (sys).
     */
    public static void checkMustConfig(List<DataBase> dbs) throws Exception {
        if (getSysDbSource(dbs) == null) {
            throw new Exception(String.format(ResManager.loadKDString("未配置分库标识[%s]的写库，请检查分库信息。",
                "DbSourceService_0", "bos-mc-formplugin"), SYS));
        }
    }

    /**
     * Fails unless a writable database holds the metadata shard key (sys.meta).
     */
    public static void checkMetaConfig(List<DataBase> dbs) throws Exception {
        if (getWritable(dbs, META) == null) {
            throw new Exception(String.format(ResManager.loadKDString("未配置分库标识[%s]的写库，请检查分库信息。",
                "DbSourceService_0", "bos-mc-formplugin"), META));
        }
    }

    private static DataBase getWritable(List<DataBase> dbs, String key) {
        return dbs.stream().filter(db -> !db.isReadOnly() && !db.isArchiveDb() && db.getIds() != null
            && db.getIds().contains(key)).findFirst().orElse(null);
    }
}
