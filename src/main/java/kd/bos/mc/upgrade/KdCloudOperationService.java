package kd.bos.mc.upgrade;

import java.util.HashMap;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Environment;

import org.slf4j.Logger;

/**
 * The vendor's cloud container platform, which runs a cluster's machines and locks its deployment while it is being
 * upgraded. That platform commands other machines and is not part of this project: this is a plain stand-in-like
 * class that lets the callers run. It knows a cluster's deployment from the cluster's own account fields and
 * unlocks it only on its side (it logs what it would ask the platform).
 */
public class KdCloudOperationService {
    private static final Logger LOGGER = LoggerBuilder.getLogger(KdCloudOperationService.class);
    private static final KdCloudOperationService INSTANCE = new KdCloudOperationService();

    public static KdCloudOperationService getKdCloudOperationService() {
        return INSTANCE;
    }

    /**
     * The cluster's deployments on the platform, by cluster name.
     */
    public HashMap<String, KdCloudOperationInfo> loadKdCloudOperationsInfo(Environment env) {
        HashMap<String, KdCloudOperationInfo> operations = new HashMap<>();
        operations.put(env.getCname(), new KdCloudOperationInfo(env.getRegion(), env.getPid(), env.getCname()));
        return operations;
    }

    /**
     * Unlocks the deployments; the applications to unlock are all of them when none are named.
     */
    public void unlockCluster(HashMap<String, KdCloudOperationInfo> operations, Object apps) {
        operations.forEach((name, info) -> {
            LOGGER.info("unlock cluster {} of project {} in region {}", name, info.getPid(), info.getRegion());
            info.unlock();
        });
    }
}
