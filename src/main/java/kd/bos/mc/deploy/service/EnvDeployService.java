package kd.bos.mc.deploy.service;

/**
 * The configuration centre of a cluster (its ZooKeeper or its Nacos), which the cluster's services read their
 * configuration from. Keys are paths below the cluster's root, such as "common/properties/mc.server.url".
 */
public interface EnvDeployService extends AutoCloseable {

    /**
     * Whether the configuration centre answers; throws with its refusal (credentials, rights).
     */
    boolean isAvailable() throws Exception;

    /**
     * Publishes a value under the key, replacing what is there.
     */
    void publish(String key, String value) throws Exception;

    /**
     * Takes the key away; a key not there is fine.
     */
    void remove(String key) throws Exception;

    @Override
    void close();
}
