package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The archive keys of the data centres (mc_archive_key): the route (a shard key) whose old data an archive database of
 * the data centre keeps, with its number, label (name) and description.
 */
public class ArchiveKeyService {
    private static final String ENTITY = "mc_archive_key";

    /**
     * The data centre's archive key with the number, or null.
     */
    public static DynamicObject get(String archiveKeyNumber, long dcId) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,name,description,routekey",
            new QFilter[] {new QFilter("number", "=", archiveKeyNumber), new QFilter("dcid", "=", dcId)});
    }

    /**
     * A new archive key of the shard key: number "&lt;key&gt;_archive", label and description after the key's name.
     */
    public static DynamicObject get(DynamicObject dbKey) {
        DynamicObject key = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        key.set("number", dbKey.getString("number") + "_archive");
        key.set("name", String.format(ResManager.loadKDString("%s归档", "ArchiveKeyService_0", "bos-mc-formplugin"),
            dbKey.getString("name")));
        key.set("description", String.format(ResManager.loadKDString("%s的归档数据", "ArchiveKeyService_1",
            "bos-mc-formplugin"), dbKey.getString("name")));
        key.set("routekey", dbKey.getPkValue());
        return key;
    }

    /**
     * Keeps the data centre's archive key with the number, as given.
     */
    public static void save(String number, String name, String description, DynamicObject routeKey, long dcId) {
        DynamicObject key = get(number, dcId);
        key = key == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
            : BusinessDataServiceHelper.loadSingle(key.getPkValue(), ENTITY);
        key.set("number", number);
        key.set("name", name);
        key.set("description", description);
        key.set("routekey", routeKey);
        key.set("dcid", dcId);
        SaveServiceHelper.save(new DynamicObject[] {key});
    }
}
