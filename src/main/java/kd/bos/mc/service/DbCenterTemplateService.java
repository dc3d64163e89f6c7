package kd.bos.mc.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DbCenterTemplateService {

    /**
     * Whether a database template (mc_datacenter_db_rule) holds the shard key in one of its databases.
     */
    public static boolean exists(long dbKeyId) {
        return Arrays.stream(BusinessDataServiceHelper.load("mc_datacenter_db_rule", "entryentity.dbkey", null))
            .flatMap(t -> t.getDynamicObjectCollection("entryentity").stream())
            .flatMap(db -> db.getDynamicObjectCollection("dbkey").stream())
            .anyMatch(key -> key.getLong("fbasedataid") == dbKeyId);
    }

    /**
     * The templates with these ids (despite the name), with their databases; none for none.
     */
    public static DynamicObject[] getTemplatesByNumbers(List<Long> ids) {
        return BusinessDataServiceHelper.load("mc_datacenter_db_rule", "", new QFilter("id", "in", ids).toArray());
    }
}
