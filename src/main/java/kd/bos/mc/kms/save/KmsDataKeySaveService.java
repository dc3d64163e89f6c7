package kd.bos.mc.kms.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The storage schemes of data keys (mc_kms_save): the databases (dbinfo, a JSON array of {"id": database connection,
 * "ins": instance}) the data keys are shared across, and the threshold (door) of them needed. One scheme is enabled.
 */
public class KmsDataKeySaveService {
    private static final String ENTITY = "mc_kms_save";

    /**
     * The enabled scheme, or null. For the form: never null (a new scheme has threshold 0), its databases as the rows
     * of dbsources.
     */
    public static DynamicObject getCurrentSaveConfig(boolean forForm) {
        DynamicObject current = BusinessDataServiceHelper.loadSingle(ENTITY, "",
            new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)});
        if (!forForm) {
            return current;
        }
        if (current == null) {
            return BusinessDataServiceHelper.newDynamicObject(ENTITY);
        }
        DynamicObjectCollection rows = current.getDynamicObjectCollection("dbsources");
        rows.clear();
        for (Object item : JSON.parseArray(current.getString("dbinfo"))) {
            DynamicObject row = rows.addNew();
            row.set("dbsource", ((JSONObject) item).get("id"));
            row.set("dbinstance", ((JSONObject) item).getString("ins"));
        }
        return current;
    }

    /**
     * The scheme with the number, or null.
     */
    public static DynamicObject getSaveConfig(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "", new QFilter[] {new QFilter("number", "=", number)});
    }
}
