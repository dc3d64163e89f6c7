package kd.bos.mc.deploy.service;

import kd.bos.mc.utils.NacosHelper;

/**
 * A cluster's Nacos: a key "a/b/name" is the configuration with data id "name" in group "a.b" of the cluster's
 * namespace.
 */
public class NacosDeployService implements EnvDeployService {
    private final NacosHelper nacos;

    public NacosDeployService(NacosHelper nacos) {
        this.nacos = nacos;
    }

    @Override
    public boolean isAvailable() throws Exception {
        nacos.test();
        return true;
    }

    @Override
    public void publish(String key, String value) throws Exception {
        int slash = key.lastIndexOf('/');
        nacos.publish(key.substring(slash + 1), group(key, slash), value);
    }

    @Override
    public void remove(String key) throws Exception {
        int slash = key.lastIndexOf('/');
        nacos.remove(key.substring(slash + 1), group(key, slash));
    }

    private static String group(String key, int slash) {
        return key.substring(0, Math.max(slash, 0)).replace('/', '.');
    }

    @Override
    public void close() {
    }
}
