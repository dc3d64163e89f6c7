package kd.bos.mc.upgrade.entity;

/**
 * A data centre as the progress card of an upgrade shows it: its id (as text), name, tenant number and web address.
 */
public class UpgradeDcInfo {
    private String id;
    private String name;
    private String tenant;
    private String serviceUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}
