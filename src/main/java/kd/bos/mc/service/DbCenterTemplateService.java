package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.mc.MCProperties;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Database templates of data centres (mc_datacenter_db_rule): top-level templates and their child templates, each
 * with its databases (entryentity: dbname and the shard keys it holds, dbkey). The standard templates are those of
 * tpl.json, kept by its ids.
 */
public class DbCenterTemplateService {
    private static final String ENTITY = "mc_datacenter_db_rule";
    private static Set<Long> standardIds;

    /**
     * Whether a database template (mc_datacenter_db_rule) holds the shard key in one of its databases.
     */
    public static boolean exists(long dbKeyId) {
        return Arrays.stream(BusinessDataServiceHelper.load(ENTITY, "entryentity.dbkey", null))
            .flatMap(t -> t.getDynamicObjectCollection("entryentity").stream())
            .flatMap(db -> db.getDynamicObjectCollection("dbkey").stream())
            .map(key -> key.getDynamicObject("fbasedataid"))
            .anyMatch(key -> key != null && key.getLong("id") == dbKeyId);
    }

    /**
     * The template with its databases, or null.
     */
    public static DynamicObject getTemplate(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * The template with its databases, to be changed and saved; null when there is none.
     */
    public static DynamicObject getTemplate4Modify(long id) {
        return getTemplate(id);
    }

    /**
     * Every template, with its id, number, name and parent (null for a top-level one).
     */
    public static DynamicObject[] getTemplates() {
        return BusinessDataServiceHelper.load(ENTITY, "id,number,name,parent", null);
    }

    /**
     * Whether a tree node is a standard template; the root and other nodes that are no template are not.
     */
    public static boolean isStandard(String nodeId) {
        return StringUtils.isNumeric(nodeId) && isStandard(Long.parseLong(nodeId));
    }

    /**
     * Whether the template is one of the standard ones of tpl.json, which are not to be changed.
     */
    public static synchronized boolean isStandard(long id) {
        if (standardIds == null) {
            try {
                JSONObject tpl = MCProperties.getResource(DbCenterTemplateService.class, "tpl.json");
                Set<Long> ids = new HashSet<>();
                ids.add(tpl.getLong("id"));
                tpl.getJSONArray("children").forEach(child -> ids.add(((JSONObject) child).getLong("id")));
                standardIds = ids;
            } catch (Exception e) {
                throw new KDException(e.getMessage());
            }
        }
        return standardIds.contains(id);
    }

    /**
     * Whether a template has the number.
     */
    public static boolean exists(String number) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter("number", "=", number)});
    }

    public static String getNameById(long id) {
        DynamicObject template = getTemplate(id);
        return template == null ? "" : template.getString("name");
    }

    public static String getNumberById(long id) {
        DynamicObject template = getTemplate(id);
        return template == null ? "" : template.getString("number");
    }

    /**
     * The id of the template's parent; 0 for a top-level template or none.
     */
    public static long getParentById(long id) {
        DynamicObject template = getTemplate(id);
        DynamicObject parent = template == null ? null : template.getDynamicObject("parent");
        return parent == null ? 0L : parent.getLong("id");
    }

    /**
     * The shard keys of each database of the template's children: per database, its key numbers joined by commas.
     */
    public static List<String> getChildrenDbKeys(long parentId) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject child : BusinessDataServiceHelper.load(ENTITY, "entryentity.dbkey",
            new QFilter[] {new QFilter("parent", "=", parentId)})) {
            for (DynamicObject db : child.getDynamicObjectCollection("entryentity")) {
                keys.add(db.getDynamicObjectCollection("dbkey").stream()
                    .map(key -> key.getDynamicObject("fbasedataid"))
                    .filter(key -> key != null)
                    .map(key -> key.getString("number"))
                    .collect(Collectors.joining(",")));
            }
        }
        return keys;
    }

    /**
     * The templates with these ids (despite the name), with their databases; none for none.
     */
    public static DynamicObject[] getTemplatesByNumbers(List<Long> ids) {
        return BusinessDataServiceHelper.load("mc_datacenter_db_rule", "", new QFilter("id", "in", ids).toArray());
    }
}
