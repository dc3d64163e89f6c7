package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A tenant (mc_tenants) as the services read it: its id, its number (billno) and its cluster.
 */
public class Tenant {
    private final long id;
    private final String billNo;
    private final DynamicObject cluster;

    public Tenant(DynamicObject tenant) {
        this.id = tenant.getLong("id");
        this.billNo = tenant.getString("billno");
        this.cluster = tenant.getDynamicObject("cluster");
    }

    public long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    public DynamicObject getCluster() {
        return cluster;
    }
}
