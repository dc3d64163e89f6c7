package kd.bos.mc.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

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
     * The node or item with the id (number, name, parent, path, isleaf), or null.
     */
    public static DynamicObject getNode(long id) {
        return QueryServiceHelper.queryOne(ENTITY, "id,number,name,parent,path,isleaf",
            new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * The depth of a node: 1 for a node right under the root ("root_id", 0), 2 for its children and so on.
     */
    public static int getLevel(String nodeId) {
        Map<String, String> parents = new HashMap<>();
        for (DynamicObject node : QueryServiceHelper.query(ENTITY, "id,parent", null)) {
            parents.put(node.getString("id"), node.getString("parent"));
        }
        int level = 0;
        String id = nodeId;
        // a parent loop in the data stops once every node has been counted
        while (id != null && parents.containsKey(id) && level <= parents.size()) {
            level++;
            id = parents.get(id);
        }
        return level;
    }

    /**
     * Whether a node or item other than the one with the id has the number under the path.
     */
    public static boolean existsNode(Long id, String number, String parentPath) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("number", "=", number),
            new QFilter("path", "=", parentPath), new QFilter("id", "!=", id)});
    }

    /**
     * Adds every node and item below the node (to any depth) to the list, as savable objects.
     */
    public static void getLeaves4Save(List<DynamicObject> leaves, String nodeId) {
        for (DynamicObject child : BusinessDataServiceHelper.load(ENTITY, "id,number,path,isleaf",
            new QFilter[] {new QFilter("parent", "=", nodeId)})) {
            leaves.add(child);
            if (!child.getBoolean("isleaf")) {
                getLeaves4Save(leaves, child.getString("id"));
            }
        }
    }

    /**
     * Whether any node or item hangs under the node.
     */
    public static boolean hasChildren(String nodeId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("parent", "=", nodeId)});
    }

    public static void deleteNode(long id) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * The full path of the group the node belongs to: its first three levels, such as "/root/config/common" for
     * any node under config/common (the node's own full path when it is not that deep).
     */
    public static String getGroupPathPrefix(String nodeId) {
        DynamicObject node = StringUtils.isNumeric(nodeId) ? getNode(Long.parseLong(nodeId)) : null;
        if (node == null) {
            return "/root";
        }
        String[] segments = (node.getString("path") + "/" + node.getString("number")).split("/");
        return String.join("/", Arrays.copyOf(segments, Math.min(segments.length, 4)));
    }

    /**
     * Another node or item (not the one with excludeId) with the number at or below the path, or null.
     */
    public static DynamicObject getOtherSame(String number, boolean isLeaf, long excludeId, String pathPrefix) {
        for (DynamicObject other : QueryServiceHelper.query(ENTITY, "id,number,path", new QFilter[] {
            new QFilter("number", "=", number), new QFilter("isleaf", "=", isLeaf), new QFilter("id", "!=", excludeId)})) {
            String path = other.getString("path");
            if (path.equals(pathPrefix) || path.startsWith(pathPrefix + "/")) {
                return other;
            }
        }
        return null;
    }

    /**
     * The clusters (number, name) whose configuration has the item.
     */
    public static DynamicObject[] getInheritedClusters(Long confId) {
        return Arrays.stream(BusinessDataServiceHelper.load("mc_environment_entity", "id,number,name,entryentity", null))
            .filter(env -> env.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> confId != null && row.getLong("confproperty") == confId))
            .toArray(DynamicObject[]::new);
    }

    /**
     * The items of the node (id, number, name, inheritnature, value, isencrypt).
     */
    public static DynamicObjectCollection getLeaves(String nodeId) {
        return QueryServiceHelper.query(ENTITY, "id,number,name,inheritnature,value,isencrypt",
            new QFilter[] {new QFilter("parent", "=", nodeId), new QFilter("isleaf", "=", true)});
    }

    /**
     * The nodes or items with the ids (number).
     */
    public static DynamicObjectCollection getNodes(Set<Long> ids) {
        return QueryServiceHelper.query(ENTITY, "id,number", new QFilter[] {new QFilter("id", "in", ids)});
    }

    public static void deleteLeaves(Set<Long> ids) {
        if (!ids.isEmpty()) {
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
