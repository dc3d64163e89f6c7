package kd.bos.mc.service;

import kd.bos.mc.mode.Tenant;

/**
 * The service-forbidding rules of the tenants (mc_service_forbidden), kept in step with ZooKeeper. The class is the
 * service-forbidding branch's; this one holds only the member the tenant list calls.
 */
public class ForBiddenService {

    /**
     * Brings the tenant's rules from ZooKeeper into mc_service_forbidden; the service-forbidding branch does it.
     */
    public static void syncZk2Db(Tenant tenant) {
    }
}
