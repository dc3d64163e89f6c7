package kd.bos.mc.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The common configuration tree (common_conf_entity): nodes hang under their parent's id ("root_id" at the top),
 * the configuration items of a node are its children with a number and a value.
 */
public class CommonConfService {
    private static final String ENTITY = "common_conf_entity";

    /**
     * The items (number, value) under the node with the number; none when there is no such node.
     */
    public static DynamicObjectCollection getValuesByParentNumber(String parentNumber) {
        DynamicObject node = getByNumber(parentNumber);
        if (node == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(ENTITY, "number,value",
            new QFilter[] {new QFilter("parent", "=", node.getString("id"))});
    }

    /**
     * The first node with the number, or null.
     */
    public static DynamicObject getByNumber(String number) {
        return QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * The id of the node with the number under the parent ("root_id" or a node id), or 0 when there is none.
     */
    public static long getIdByParentAndNumber(String parent, String number) {
        DynamicObject node = QueryServiceHelper.queryOne(ENTITY, "id",
            new QFilter[] {new QFilter("parent", "=", parent), new QFilter("number", "=", number)});
        return node == null ? 0L : node.getLong("id");
    }

    /**
     * Makes the items under the node those of the map: present ones get the new value, missing ones are added and
     * the node's other items are removed.
     */
    public static void saveKmsConfig(Map<String, Object> configs, long parentId) {
        String parent = String.valueOf(parentId);
        QFilter underParent = new QFilter("parent", "=", parent);
        Map<String, DynamicObject> items = new HashMap<>();
        for (DynamicObject item : BusinessDataServiceHelper.load(ENTITY, "id,number,value", underParent.toArray())) {
            items.put(item.getString("number"), item);
        }
        Date now = new Date();
        DynamicObject[] rows = new DynamicObject[configs.size()];
        int i = 0;
        for (Map.Entry<String, Object> config : configs.entrySet()) {
            DynamicObject row = items.remove(config.getKey());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("parent", parent);
                row.set("number", config.getKey());
                row.set("name", config.getKey());
                row.set("isleaf", true);
                row.set("mcuse", true);
                row.set("inheritnature", 2);
                row.set("createtime", now);
            }
            row.set("value", config.getValue() == null ? "" : String.valueOf(config.getValue()));
            row.set("modifytime", now);
            rows[i++] = row;
        }
        SaveServiceHelper.save(rows);
        if (!items.isEmpty()) {
            List<Object> ids = items.values().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "in", ids)});
        }
    }

    /**
     * Every node and item of the configuration (path, number, name, value, inheritnature, isencrypt), to compare an
     * import with.
     */
    public static DynamicObjectCollection get4Import() {
        return QueryServiceHelper.query(ENTITY, "id,path,number,name,value,inheritnature,isencrypt,isleaf", null);
    }

    /**
     * The stored nodes and items with the numbers, to update from an import.
     */
    public static DynamicObject[] get4Import(List<String> numbers) {
        return BusinessDataServiceHelper.load(ENTITY, "id,number,name,value,inheritnature,isencrypt,path",
            new QFilter[] {new QFilter("number", "in", numbers)});
    }

    /**
     * The id of the node with the number under the path, or 0 when there is none.
     */
    public static long getParentId4Import(String parentNumber, String parentPath) {
        DynamicObject node = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[] {
            new QFilter("number", "=", parentNumber), new QFilter("path", "=", parentPath)});
        return node == null ? 0L : node.getLong("id");
    }

    /**
     * A new node or item under the parent from imported data (number, name, value, inheritnature, isencrypt, path);
     * an encrypted value is kept encrypted.
     */
    public static DynamicObject getSaveConfig(Map<String, String> data, String parentId, boolean isLeaf, long now) {
        boolean encrypted = Boolean.parseBoolean(data.get("isencrypt")) || "1".equals(data.get("isencrypt"));
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        conf.set("parent", parentId);
        conf.set("number", data.get("number"));
        conf.set("name", data.get("name"));
        conf.set("value", encrypted ? Encrypters.encode(data.get("value")) : data.get("value"));
        conf.set("inheritnature", data.get("inheritnature"));
        conf.set("isencrypt", encrypted);
        conf.set("path", data.get("path"));
        conf.set("isleaf", isLeaf);
        conf.set("mcuse", false);
        conf.set("enable", "1");
        conf.set("status", "C");
        conf.set("createtime", new Date(now));
        conf.set("modifytime", new Date(now));
        return conf;
    }
}
