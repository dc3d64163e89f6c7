package kd.bos.mc.core.env.version;

import java.util.Date;

/**
 * The version of one product installed for a tenant, as a version record lists it: the data centre it is installed
 * on, the product's number, its version and when it was installed.
 */
public class VersionDetail {
    private final String dataCenter;
    private final String productNumber;
    private final String version;
    private final Date executeTime;

    public VersionDetail(String dataCenter, String productNumber, String version, Date executeTime) {
        this.dataCenter = dataCenter;
        this.productNumber = productNumber;
        this.version = version;
        this.executeTime = executeTime;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getVersion() {
        return version;
    }

    public Date getExecuteTime() {
        return executeTime;
    }
}
