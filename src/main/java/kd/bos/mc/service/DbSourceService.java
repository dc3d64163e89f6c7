package kd.bos.mc.service;

import java.util.Arrays;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DbSourceService {

    /**
     * Whether a database of a data centre (mc_datacenter_entity, entry entryentity) holds the shard key.
     */
    public static boolean exists(long dbKeyId) {
        return Arrays.stream(BusinessDataServiceHelper.load("mc_datacenter_entity", "entryentity.dbkey", null))
            .flatMap(dc -> dc.getDynamicObjectCollection("entryentity").stream())
            .anyMatch(db -> db.getLong("dbkey") == dbKeyId);
    }
}
