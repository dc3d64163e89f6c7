package kd.bos.mc.data;

/**
 * The kinds of tenants a management centre serves (setting mc.tenant.type); the values of the public cloud's kinds start
 * with that of PUBLIC.
 */
public enum TenantType {
    PUBLIC("public");

    private final String value;

    TenantType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
