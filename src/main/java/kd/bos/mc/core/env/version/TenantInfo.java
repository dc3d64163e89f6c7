/*
 * A plain mutable holder with no logic: each field starts null and keeps whatever its setter is
 * given, unchecked, so a record may carry a tenant with any of these parts missing. VersionRecord
 * gathers these in its tenant list.
 */
package kd.bos.mc.core.env.version;

/**
 * A tenant in a cluster's version record: its number and name, its instance number and its company (name and
 * unified social credit code).
 */
public class TenantInfo {
    private String tenantNumber;
    private String tenantName;
    /**
     * Kept apart from the tenant number; nothing here ties the two together or checks that they
     * match.
     */
    private String instanceNumber;
    private String customerName;
    private String identificationNumber;

    public String getTenantNumber() {
        return tenantNumber;
    }

    public void setTenantNumber(String tenantNumber) {
        this.tenantNumber = tenantNumber;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getIdentificationNumber() {
        return identificationNumber;
    }

    public void setIdentificationNumber(String identificationNumber) {
        this.identificationNumber = identificationNumber;
    }
}
