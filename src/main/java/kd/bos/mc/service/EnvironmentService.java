package kd.bos.mc.service;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries over the clusters (environments).
 */
public class EnvironmentService {
    private static final String ENTITY = "mc_environment_entity";

    /**
     * The id, number and name of the given clusters.
     */
    public static DynamicObjectCollection getEnvBaseInfo(List<Long> ids) {
        return QueryServiceHelper.query(ENTITY, "id,number,name", new QFilter("id", "in", ids).toArray());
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
