package kd.bos.mc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The web servers of clusters.
 */
public class NginxUtils {

    /** Whether the cluster's static resources are deployed to a web server (nginx) of their own machine. */
    public static boolean isDeployNginxServer(long clusterId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle(clusterId, "mc_environment_entity");
        return env != null && env.getDynamicObject("static_rs_machine") != null;
    }
}
