package kd.bos.mc.deploy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.deploy.exception.UnsupportedNacosException;
import kd.bos.mc.deploy.service.EnvDeployService;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.deploy.service.ZkDeployService;
import kd.bos.mc.mode.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Publishes a cluster's configuration into its configuration centre. What it publishes, by key below the cluster's
 * root: each configuration row under the group of its common configuration item (the item's place in the tree below
 * /root/config, "prop" read "properties" and "var" "variables"), e.g. "common/properties/mc.server.url"; the Redis
 * services chosen (common/variables/redis.serversForAlgo, ...ForCache, ...ForSession: "mode:nodes[/password]"); and,
 * to ZooKeeper only, the monitor settings (monitor/config) and database (monitor/db). A row marked deleted, a Redis
 * or monitor setting taken away, is taken out of the centre. Values are published as stored: encrypted ones stay
 * encrypted.
 */
public class EnvironmentDeployer {
    private static final String CONF_ENTITY = "common_conf_entity";
    private static final String[][] REDIS = {{"redisalgo", "redis.serversForAlgo"}, {"rediscache", "redis.serversForCache"},
        {"redissession", "redis.serversForSession"}};

    private final DynamicObject env;
    private final McDeploySender.McDeployType deployType;

    public EnvironmentDeployer(DynamicObject env, McDeploySender.McDeployType deployType) {
        this.env = env;
        this.deployType = deployType;
    }

    public DynamicObject getEnv() {
        return env;
    }

    /**
     * The keys whose published value differs from the cluster's, with the cluster's value (null: to be taken out) and
     * the published one. Nacos can't be compared.
     */
    public List<Pair<String, String>> getCompareList() throws Exception {
        if (deployType == McDeploySender.McDeployType.NACOS) {
            throw new UnsupportedNacosException(ResManager.loadKDString("Nacos配置中心暂不支持发布对比。",
                "EnvironmentDeployer_0", "bos-mc-formplugin"));
        }
        List<Pair<String, String>> differences = new ArrayList<>();
        try (ZkDeployService zk = (ZkDeployService) McDeploySender.createEnvDeployService(env, deployType)) {
            for (Map.Entry<String, String> config : getConfigs().entrySet()) {
                String published = zk.read(config.getKey());
                if (!Objects.equals(published, config.getValue())) {
                    differences.add(new Difference(config.getKey(), config.getValue(), published));
                }
            }
        }
        return differences;
    }

    /** A key whose value differs, with the value published before. */
    public static class Difference extends Pair<String, String> {
        private final String oldValue;

        Difference(String key, String value, String oldValue) {
            super(key, value);
            this.oldValue = oldValue;
        }

        public String getOldValue() {
            return oldValue;
        }
    }

    public void doDeploy() throws Exception {
        try (EnvDeployService service = McDeploySender.createEnvDeployService(env, deployType)) {
            for (Map.Entry<String, String> config : getConfigs().entrySet()) {
                if (config.getValue() == null) {
                    service.remove(config.getKey());
                } else {
                    service.publish(config.getKey(), config.getValue());
                }
            }
        }
    }

    /**
     * What the user should know of the publishing: that Nacos got no monitor settings; empty when nothing.
     */
    public String doReport() {
        if (deployType == McDeploySender.McDeployType.NACOS && env.getDynamicObject("monitordb") != null) {
            return String.format(ResManager.loadKDString("集群[%s]：Nacos暂不支持发布monitor相关配置。", "EnvironmentDeployer_1",
                "bos-mc-formplugin"), env.getString("number"));
        }
        return "";
    }

    private Map<String, String> getConfigs() {
        Map<String, String> configs = new LinkedHashMap<>();
        for (DynamicObject row : env.getDynamicObjectCollection("entryentity")) {
            DynamicObject conf = row.getDynamicObject("confproperty");
            if (conf != null) {
                configs.put(group(conf) + "/" + conf.getString("number"), row.getBoolean("isdelete") ? null : row.getString("value"));
            }
        }
        for (String[] redis : REDIS) {
            DynamicObject service = env.getDynamicObject(redis[0]);
            configs.put("common/variables/" + redis[1], service == null ? null : redisServers(service));
        }
        if (deployType == McDeploySender.McDeployType.ZOOKEEPER) {
            String monitorConfig = env.getString("entitymonitorconfig");
            configs.put("monitor/config", StringUtils.isEmpty(monitorConfig) ? null : monitorConfig);
            DynamicObject db = env.getDynamicObject("monitordb");
            configs.put("monitor/db", db == null ? null : monitorDb(db));
        }
        return configs;
    }

    /** The item's groups below /root/config, read from its parents up to the top. */
    private static String group(DynamicObject conf) {
        LinkedList<String> groups = new LinkedList<>();
        String parent = conf.getString("parent");
        while (StringUtils.isNumeric(parent)) {
            DynamicObject node = QueryServiceHelper.queryOne(CONF_ENTITY, "number,parent", new QFilter("id", "=", Long.parseLong(parent)).toArray());
            if (node == null) {
                break;
            }
            String number = node.getString("number");
            groups.addFirst("prop".equals(number) ? "properties" : "var".equals(number) ? "variables" : number);
            parent = node.getString("parent");
        }
        if (!groups.isEmpty() && "config".equals(groups.getFirst())) {
            groups.removeFirst();
        }
        return String.join("/", groups);
    }

    private static String redisServers(DynamicObject redis) {
        String mode = redis.getString("mode");
        String nodes = "cluster".equals(mode) ? redis.getString("urls")
            : "sentinel".equals(mode) ? redis.getString("master") + "@" + redis.getString("sentinels")
            : redis.getString("ip") + ":" + redis.getString("port");
        String password = redis.getString("password");
        return mode + ":" + nodes + (StringUtils.isEmpty(password) ? "" : "/" + password);
    }

    private String monitorDb(DynamicObject db) {
        JSONObject json = new JSONObject(true);
        json.put("dbtype", db.getString("dbtype"));
        json.put("address", MCDBAddress.toString(db, false));
        json.put("instance", env.getString("dbinstance"));
        json.put("username", db.getString("username"));
        json.put("password", db.getString("password"));
        return json.toJSONString();
    }
}
