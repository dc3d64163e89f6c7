package kd.bos.mc.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Queries over the clusters (environments).
 */
public class EnvironmentService {
    private static final String ENTITY = "mc_environment_entity";

    /**
     * The id, number, name and green cluster of the given clusters.
     */
    public static DynamicObjectCollection getEnvBaseInfo(List<Long> ids) {
        return QueryServiceHelper.query(ENTITY, "id,number,name,greencluster", new QFilter("id", "in", ids).toArray());
    }

    /**
     * The given clusters, whole, to publish their configuration.
     */
    public static DynamicObject[] getDeployInfo(List<Long> ids) {
        return BusinessDataServiceHelper.load(ENTITY, "", new QFilter("id", "in", ids).toArray());
    }

    /**
     * The configuration rows the cluster has stored (entry entryentity: id, seq, confproperty, value); none for a
     * cluster not saved.
     */
    public static DynamicObjectCollection getClusterConfigs(long envId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, ENTITY);
        return env == null ? new DynamicObjectCollection() : env.getDynamicObjectCollection("entryentity");
    }

    /**
     * The kind of the cluster (envtype, see EnvironmentEntity.EnvType), empty when there is none.
     */
    public static String getEnvType(long id) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "envtype", new QFilter("id", "=", id).toArray());
        return env == null ? "" : env.getString("envtype");
    }

    /**
     * The cluster's enabled data centres ("dcIds") and their current product versions ("dcVersions": {data centre id:
     * {product number: version}}); empty when it has none enabled.
     */
    public static JSONObject getEnableDcInfo(long id) {
        JSONObject info = new JSONObject();
        Set<String> dcIds = getEnableDcIds(id);
        if (!dcIds.isEmpty()) {
            info.put("dcIds", dcIds);
            JSONObject dcVersions = new JSONObject();
            for (String dcId : dcIds) {
                JSONObject versions = new JSONObject();
                VersionRecordService.getCurrentVersions(Long.parseLong(dcId))
                    .forEach(v -> versions.put(v.getString("productnumber"), v.getString("version")));
                dcVersions.put(dcId, versions);
            }
            info.put("dcVersions", dcVersions);
        }
        return info;
    }

    /**
     * Whether the account on the vendor's cloud container platform is complete, for a cluster that runs there;
     * true for one that does not.
     */
    public static boolean checkKdCloudOperationsInfo(DynamicObject env) {
        if (!env.getBoolean("isusekdcloud")) {
            return true;
        }
        return Stream.of("xconsoleukey", "xapiclientid", "xapiclientsecret", "region", "pid", "cname")
            .noneMatch(field -> StringUtils.isBlank(env.getString(field)));
    }

    public static boolean checkKdCloudOperationsInfo(long clusterId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(clusterId, ENTITY);
        return env == null || checkKdCloudOperationsInfo(env);
    }

    /**
     * Whether tenants use the cluster.
     */
    public static boolean containsTenant(Long envId) {
        return QueryServiceHelper.exists("mc_tenants", new QFilter("cluster", "=", envId).toArray());
    }

    /**
     * The cluster, or null.
     */
    public static Environment getEnvironment(long clusterId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(clusterId, ENTITY);
        return env == null ? null : new Environment(env);
    }

    /**
     * The address the cluster is reached at: its service url.
     */
    public static String getDomainUrl(long clusterId) {
        return getMserviceUrl(clusterId);
    }

    /**
     * The green clusters of those given clusters that deploy blue-green.
     */
    public static List<Long> getGreenClusterIds(List<Long> clusterIds) {
        QFilter filter = new QFilter("id", "in", clusterIds).and(new QFilter("bgcluster", "=", true));
        return QueryServiceHelper.query(ENTITY, "greencluster", filter.toArray()).stream()
            .map(o -> o.getLong("greencluster")).filter(id -> id != 0L).collect(Collectors.toList());
    }

    /**
     * The clusters that go with the given ones: their green clusters.
     */
    public static List<Long> getRelatedBGCluster(Long[] clusterIds) {
        return getGreenClusterIds(Arrays.asList(clusterIds));
    }

    /**
     * The name of a cluster, empty when there is none.
     */
    public static String getEnvName(long id) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "name", new QFilter("id", "=", id).toArray());
        return env == null ? "" : env.getString("name");
    }

    /**
     * The number of a cluster, empty when there is none.
     */
    public static String getEnvNumber(long id) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "number", new QFilter("id", "=", id).toArray());
        return env == null ? "" : env.getString("number");
    }

    /**
     * The address of the cluster's services (serviceurl), empty when there is none.
     */
    public static String getMserviceUrl(long id) {
        DynamicObject env = QueryServiceHelper.queryOne(ENTITY, "serviceurl", new QFilter("id", "=", id).toArray());
        return env == null || env.getString("serviceurl") == null ? "" : env.getString("serviceurl");
    }

    /**
     * The ids of the cluster's enabled data centres, as text.
     */
    public static Set<String> getEnableDcIds(long id) {
        return DataCenterService.getEnableDCIDByClusterID(id).stream().map(String::valueOf)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
