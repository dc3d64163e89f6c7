package kd.bos.mc.license;

/**
 * Where a tenant's licences come from (its licensesource): the licence cloud, by the serial numbers and cd-keys of its
 * licences (the default, an empty value); the public cloud; or an ISV's licence server.
 */
public enum LicenseSource {
    CLOUD(""),
    PUBLIC("public"),
    ISV("isv");

    private final String value;

    LicenseSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The source of the value; the licence cloud for an empty or unknown one. */
    public static LicenseSource get(String value) {
        for (LicenseSource source : values()) {
            if (source.value.equals(value)) {
                return source;
            }
        }
        return CLOUD;
    }

    public boolean isFromPublic() {
        return this == PUBLIC;
    }

    public boolean isFromIsv() {
        return this == ISV;
    }
}
