package kd.bos.mc.service;

import java.util.Arrays;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DbCenterTemplateService {

    /**
     * Whether a database template (mc_datacenter_db_rule) holds the shard key in one of its databases.
     */
    public static boolean exists(long dbKeyId) {
        return Arrays.stream(BusinessDataServiceHelper.load("mc_datacenter_db_rule", "entryentity.dbkey", null))
            .flatMap(t -> t.getDynamicObjectCollection("entryentity").stream())
            .anyMatch(db -> db.getLong("dbkey") == dbKeyId);
    }
}
