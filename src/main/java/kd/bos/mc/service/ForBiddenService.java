/*
 * Keeps tenants' service-forbidden rules in two places, the mc_service_forbidden rows and
 * per-data-centre JSON arrays in each cluster's ZooKeeper, and moves them either way. syncZk2Db
 * reads every data centre's array and replaces all of the tenant's rows in one new transaction.
 * The edit and delete paths funnel into write, which merges the changed rules into each array they
 * touch. The database and ZooKeeper share a rule's id, and both directions copy the same FIELDS.
 * getFormFunctions is separate: it asks the cluster's microservice endpoint which functions a form
 * offers.
 */
package kd.bos.mc.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.deploy.service.ZkDeployService;
import kd.bos.mc.mode.FormFunctionInfo;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Service-forbidden (service downgrade) rules of tenants (mc_service_forbidden). The cluster's services read them from
 * the cluster's ZooKeeper: below its configuration root, key "serviceforbidden/&lt;tenant number&gt;/&lt;data centre
 * id&gt;" holds the rules of that tenant's data centre as a JSON array, each rule with its id and the fields of
 * {@link #FIELDS} (times in milliseconds), ordered by id.
 */
public class ForBiddenService {
    private static final String ENTITY = "mc_service_forbidden";
    /**
     * Both directions copy these fields by name, so a field added here is published and read back
     * without other changes.
     */
    private static final String[] FIELDS = {"formid", "formname", "appname", "type", "entrymethod", "funname",
        "displayfunname", "funkeyparams", "funmethodnameparams", "funargsparams", "notes", "starttime", "endtime", "enable"};
    private static final String FUNCTIONS_PATH = "/mc/form/functions";
    /**
     * Bounds both the token request and the function query.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Makes the tenant's rules in the database those its cluster's ZooKeeper holds for each of its data centres.
     */
    public static void syncZk2Db(Tenant tenant) throws Exception {
        long clusterId = tenant.getCluster().getLong("id");
        List<DynamicObject> rules = new ArrayList<>();
        try (ZkDeployService zk = zooKeeper(clusterId)) {
            for (DynamicObject dc : BusinessDataServiceHelper.load("mc_datacenter_entity", "id",
                new QFilter[] {new QFilter("tenantid", "=", tenant.getId())})) {
                // A data centre with no node reads as an empty array, so it adds no rows.
                for (Object published : read(zk, key(tenant.getBillNo(), dc.getLong("id")))) {
                    JSONObject json = (JSONObject) published;
                    DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                    rule.set("id", json.getLong("id"));
                    rule.set("tenant", tenant.getId());
                    rule.set("cluster", clusterId);
                    rule.set("datacenter", dc.getLong("id"));
                    // A field absent from the published JSON is set to null on the row.
                    Arrays.stream(FIELDS).forEach(f -> rule.set(f, json.get(f)));
                    rules.add(rule);
                }
            }
        }
        // Everything is read from ZooKeeper before the transaction opens. Delete and save then
        // commit or roll back together, so a failed save leaves the tenant's old rows in place.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Rows of data centres the tenant no longer has are deleted too, because the
                // filter is by tenant only.
                DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("tenant", "=", tenant.getId())});
                SaveServiceHelper.save(rules.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * The functions of a form of the cluster, as the cluster's services give them for the tenant's data centre.
     */
    public static FormFunctionInfo getFormFunctions(String formId, long clusterId, String tenantNumber, long dataCenterId)
        throws IOException {
        String url = EnvironmentService.getMserviceUrl(clusterId);
        // The token is scoped to the tenant and data centre, so the answer is that data centre's
        // view of the form.
        String token = MserviceApiUtil.getAccessToken(url, tenantNumber, String.valueOf(dataCenterId), TIMEOUT_MS, true);
        JSONObject body = new JSONObject();
        body.put("formId", formId);
        JSONObject answer = MserviceApiUtil.post(url, FUNCTIONS_PATH, token, body, TIMEOUT_MS);
        return answer.getJSONObject("data").toJavaObject(FormFunctionInfo.class);
    }

    /**
     * Enables or disables the rules, in the database and in ZooKeeper; KDException when that fails.
     */
    public static void editStateById(List<Object> ids, boolean enable) {
        // An empty id list loads no rules; the save and publish then do nothing.
        DynamicObject[] rules = BusinessDataServiceHelper.load(ENTITY, "", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject rule : rules) {
            rule.set("enable", enable);
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(rules);
                // Publishing happens inside the transaction, so a ZooKeeper failure rolls back the
                // saved states; the cause's message goes into the KDException.
                saveForBiddenInfo2Zk(Arrays.asList(rules));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDException(String.format(ResManager.loadKDString("更新服务降级状态失败：%s", "ForBiddenService_0",
                    "bos-mc-formplugin"), e.getMessage()));
            }
        }
    }

    /**
     * Publishes the saved rules, each in place of the one with its id.
     */
    public static void saveForBiddenInfo2Zk(List<DynamicObject> rules) throws Exception {
        write(rules, false);
    }

    /**
     * Takes the deleted rules, by data centre, out of what is published.
     */
    public static void delTenantForBiddenInfoByIdFromZk(Map<Long, List<DynamicObject>> rulesByDataCenter) throws Exception {
        write(rulesByDataCenter.values().stream().flatMap(List::stream).collect(Collectors.toList()), true);
    }

    private static void write(List<DynamicObject> rules, boolean delete) throws Exception {
        // Each rule must carry its cluster, tenant (with billno) and data centre references.
        // Grouping by cluster opens one ZooKeeper connection per cluster, and LinkedHashMap keeps
        // the order in which each cluster first appears.
        Map<Long, List<DynamicObject>> byCluster = rules.stream().collect(Collectors.groupingBy(
            r -> r.getDynamicObject("cluster").getLong("id"), LinkedHashMap::new, Collectors.toList()));
        for (Map.Entry<Long, List<DynamicObject>> cluster : byCluster.entrySet()) {
            try (ZkDeployService zk = zooKeeper(cluster.getKey())) {
                Map<String, List<DynamicObject>> byKey = cluster.getValue().stream().collect(Collectors.groupingBy(
                    r -> key(r.getDynamicObject("tenant").getString("billno"), r.getDynamicObject("datacenter").getLong("id")),
                    LinkedHashMap::new, Collectors.toList()));
                for (Map.Entry<String, List<DynamicObject>> node : byKey.entrySet()) {
                    // Each node is read once and rewritten once, however many of its rules
                    // changed.
                    List<Object> published = read(zk, node.getKey());
                    for (DynamicObject rule : node.getValue()) {
                        // Removing by id first makes a save replace the entry and makes a repeated
                        // id harmless. For example, saving rules 3 and 5 into [3, 7] gives [7],
                        // then [7, 3], then [7, 3, 5].
                        published.removeIf(r -> ((JSONObject) r).getLongValue("id") == rule.getLong("id"));
                        if (!delete) {
                            JSONObject json = new JSONObject(true);
                            json.put("id", rule.getLong("id"));
                            Arrays.stream(FIELDS).forEach(f -> json.put(f, rule.get(f)));
                            published.add(json);
                        }
                    }
                    // Sorting restores the id order readers expect, so the example above is
                    // published as [3, 5, 7].
                    published.sort(Comparator.comparingLong(r -> ((JSONObject) r).getLongValue("id")));
                    // An array emptied by deletions removes the node itself; deleting 7 from [7]
                    // leaves no node.
                    if (published.isEmpty()) {
                        zk.remove(node.getKey());
                    } else {
                        zk.publish(node.getKey(), JSON.toJSONString(published));
                    }
                }
            }
        }
    }

    private static String key(String tenantNumber, long dataCenterId) {
        // For example, tenant number "T1" and data centre 5 give "serviceforbidden/T1/5".
        return "serviceforbidden/" + tenantNumber + "/" + dataCenterId;
    }

    private static JSONArray read(ZkDeployService zk, String key) throws Exception {
        String text = zk.read(key);
        // A missing or empty node counts as no rules. OrderedField keeps each rule's field order,
        // so entries that are not touched are republished as they were. Any other text must be a
        // JSON array.
        return text == null || text.isEmpty() ? new JSONArray() : (JSONArray) JSON.parse(text, Feature.OrderedField);
    }

    private static ZkDeployService zooKeeper(long clusterId) {
        // The cluster id is the primary key of its mc_environment_entity row.
        DynamicObject env = BusinessDataServiceHelper.loadSingle(clusterId, "mc_environment_entity");
        if (env == null) {
            throw new KDException(String.format(ResManager.loadKDString("集群[%s]不存在。", "ForBiddenService_1",
                "bos-mc-formplugin"), clusterId));
        }
        // Callers own the returned connection and close it through try-with-resources.
        return (ZkDeployService) McDeploySender.createEnvDeployService(env, McDeploySender.McDeployType.ZOOKEEPER);
    }
}
