package kd.bos.mc.tenant;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.ClusterServices;
import kd.bos.mc.HostSupport;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Clusters, tenants and data centres for the tests of tenants and data centres.
 */
public class Tenants {

    /** A cluster whose services are at the url. */
    public static DynamicObject cluster(String serviceUrl) {
        return HostSupport.save("mc_environment_entity", "number", "c1", "name", "集群1", "serviceurl", serviceUrl,
            "enable", "1");
    }

    /** A tenant of the cluster, in time zone UTC. */
    public static DynamicObject tenant(DynamicObject env, String number) {
        return HostSupport.save("mc_tenants", "billno", number, "name", "企业" + number, "cluster", env.getPkValue(),
            "timezone", id("inte_timezone", "UTC"), "companyname", "甲公司");
    }

    /** A connection to the running PostgreSQL. */
    public static DynamicObject pg() {
        return HostSupport.save("mc_dbconnection_entity", "name", "pg1", "dbtype", "PostgreSQL", "ip", "127.0.0.1",
            "port", 5432, "username", "postgres", "password", "pw", "instancename", "postgres");
    }

    /** The id of the row of the entity with the number (a tenant's: its billno). */
    public static long id(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, "id",
            new QFilter("mc_tenants".equals(entity) ? "billno" : "number", "=", number).toArray()).getLong("id");
    }

    /**
     * A saved data centre of the tenant (code and name), with a database on the connection for each instance, which
     * holds the shard keys named after it ("sys,wfs"), and the metadata database "&lt;code&gt;_meta"; enabled and
     * synchronised as asked.
     */
    public static DataCenter dataCenter(DynamicObject tenant, String code, boolean enabled, DynamicObject db,
        String... instanceKeys) {
        DataCenter dc = new DataCenter();
        dc.setCode(code);
        dc.setDcName(code);
        dc.setAdminPhone("13800000000");
        List<String> specs = new ArrayList<>(List.of(instanceKeys));
        specs.add(code + "_meta:sys.meta");
        for (String spec : specs) {
            String[] parts = spec.split(":");
            DataBase base = new DataBase();
            base.setDbinstance(parts[0]);
            base.setDbName(parts[0]);
            base.setDbId(db.getLong("id"));
            base.setIds(List.of(parts[1].split(",")));
            base.setSplitList(new ArrayList<>(DbKeyService.getNumberIdMap(base.getIds()).values()));
            base.setLoadfactor("100");
            dc.getDataBaseList().add(base);
        }
        DataCenterService.saveDataCenter(dc, tenant.getLong("id"));
        DataCenterService.updateHasSynchronized(dc.getCenterId(), enabled ? "1" : "0");
        DynamicObject stored = DataCenterService.getDataCenter(dc.getCenterId());
        stored.set("enable", enabled ? "1" : "0");
        Store.save(stored);
        return DataCenterService.getDataCenterById(dc.getCenterId());
    }

    /** What the cluster's services keep at the path for the data centre of tenant t1. */
    public static JSONObject kept(ClusterServices services, String path, DataCenter dc) throws Exception {
        String token = MserviceApiUtil.getAccessToken(services.url(), "t1", String.valueOf(dc.getCenterId()), false);
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(services.url() + path)).header("access_token", token).build(), HttpResponse.BodyHandlers.ofString());
        return JSON.parseObject(answer.body()).getJSONObject("data");
    }
}
