package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Key management data: the encryption modes (mc_kms_mode, base data with number and name).
 */
public class KmsService {
    private static final String MODE_ENTITY = "mc_kms_mode";

    /**
     * The id of the encryption mode with the number, or null when there is none.
     */
    public static Object getModeId(String modeNumber) {
        DynamicObject mode = QueryServiceHelper.queryOne(MODE_ENTITY, "id",
            new QFilter[] {new QFilter("number", "=", modeNumber)});
        return mode == null ? null : mode.getPkValue();
    }
}
