/*
 * A mutable holder for one cluster's exported record. Only the format is fixed, set by the
 * constructor with no setter. Every other field starts at null or 0 and is filled through setters
 * with no checks.
 */
package kd.bos.mc.core.env.version;

import java.util.List;
import java.util.Map;

/**
 * The version record of a cluster, exported as a file: the cluster, its address, its tenants and their product
 * versions, in the given format.
 */
public class VersionRecord {

    /**
     * The formats of a version record file.
     */
    public enum Version {
        /**
         * The only format, so any code choosing by format has just this one case.
         */
        JSON
    }

    private final Version version;
    private String clusterNumber;
    private String clusterName;
    /**
     * Stays 0 until set; nothing here converts or checks the value, and the same holds for the
     * export time.
     */
    private long createTime;
    private String domainUrl;
    private long exportTime;
    /**
     * The setters keep the given list and map themselves rather than copies, so later changes by
     * the caller show in the record; both stay null until set.
     */
    private List<TenantInfo> tenantList;
    private Map<String, List<VersionDetail>> versionDetails;

    public VersionRecord(Version version) {
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }

    public String getClusterNumber() {
        return clusterNumber;
    }

    public void setClusterNumber(String clusterNumber) {
        this.clusterNumber = clusterNumber;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public long getExportTime() {
        return exportTime;
    }

    public void setExportTime(long exportTime) {
        this.exportTime = exportTime;
    }

    public List<TenantInfo> getTenantList() {
        return tenantList;
    }

    public void setTenantList(List<TenantInfo> tenantList) {
        this.tenantList = tenantList;
    }

    public Map<String, List<VersionDetail>> getVersionDetails() {
        return versionDetails;
    }

    public void setVersionDetails(Map<String, List<VersionDetail>> versionDetails) {
        this.versionDetails = versionDetails;
    }
}
