package kd.bos.mc.deploy.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.deploy.exception.DeployTypeException;
import kd.bos.mc.utils.NacosHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Reaches the configuration centre of a cluster: its ZooKeeper (a mc_zookeeper_entity chosen, or the address, root
 * path, user and encrypted password entered on the cluster) or its Nacos (a mc_nacos_entity chosen).
 */
public class McDeploySender {
    private final long envId;
    private EnvDeployService service;

    /**
     * A sender to the configuration centre of the cluster, reached at the first publishing.
     */
    public McDeploySender(long envId) {
        this.envId = envId;
    }

    /**
     * Publishes a value under the key (below the cluster's root) of the cluster's configuration centre.
     */
    public void publish(String key, String value) throws Exception {
        service().publish(key, value);
    }

    /**
     * Takes the key (below the cluster's root) out of the cluster's configuration centre.
     */
    public void remove(String key) throws Exception {
        service().remove(key);
    }

    private EnvDeployService service() {
        if (service == null) {
            service = createEnvDeployService(BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity"));
        }
        return service;
    }

    /**
     * Lets go of the configuration centre.
     */
    public void shutdown() {
        if (service != null) {
            service.close();
            service = null;
        }
    }

    /**
     * The kinds of configuration centre.
     */
    public enum McDeployType {
        ZOOKEEPER, NACOS
    }

    /**
     * The kind of configuration centre the cluster publishes to: Nacos where it names one, else ZooKeeper.
     */
    public static McDeployType getDeployType(long envId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity");
        return env != null && env.get("nacos") != null ? McDeployType.NACOS : McDeployType.ZOOKEEPER;
    }

    /**
     * The configuration centre of the cluster; DeployTypeException when it names none or both kinds.
     */
    public static EnvDeployService createEnvDeployService(DynamicObject env) {
        boolean zooKeeper = env.get("zookeeper") != null || StringUtils.isNotEmpty(env.getString("zkurl"));
        boolean nacos = env.get("nacos") != null;
        if (zooKeeper == nacos) {
            throw new DeployTypeException(ResManager.loadKDString("请选择其中一种配置中心服务(ZooKeeper或Nacos)。",
                "McDeploySender_0", "bos-mc-formplugin"));
        }
        return createEnvDeployService(env, zooKeeper ? McDeployType.ZOOKEEPER : McDeployType.NACOS);
    }

    /**
     * The configuration centre of the given kind of the cluster; DeployTypeException when it names none of that kind.
     */
    public static EnvDeployService createEnvDeployService(DynamicObject env, McDeployType type) {
        if (type == McDeployType.NACOS) {
            DynamicObject nacos = env.getDynamicObject("nacos");
            if (nacos == null) {
                throw new DeployTypeException(String.format(ResManager.loadKDString("集群[%s]未配置Nacos",
                    "McDeploySender_1", "bos-mc-formplugin"), env.getString("number")));
            }
            return new NacosDeployService(new NacosHelper(nacos));
        }
        DynamicObject zk = env.getDynamicObject("zookeeper");
        String url = zk != null ? zk.getString("url") : env.getString("zkurl");
        if (StringUtils.isEmpty(url)) {
            throw new DeployTypeException(String.format(ResManager.loadKDString("集群[%s]未配置ZooKeeper",
                "McDeploySender_2", "bos-mc-formplugin"), env.getString("number")));
        }
        return zk != null
            ? new ZkDeployService(url, zk.getString("rootpath"), zk.getString("username"), Encrypters.decode(zk.getString("password")))
            : new ZkDeployService(url, env.getString("zkrootpath"), env.getString("zkusername"),
                Encrypters.decode(env.getString("zkpassword")));
    }
}
