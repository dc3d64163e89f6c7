// Stand-in for the licence library's licence: what a verified licence file grants. The stand-in library verifies no
// file (LicenseParser), so no licence is ever made; the class only gives the project's code its readers.
package com.kd.tenant.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class License {
    private String id;
    private String softwareCode;
    private String softwareName;
    private String productTag;
    private String productVersion;
    private String version;
    private String type;
    private Date createDate;
    private Date expireDate;
    private String content;
    private final List<ModuleLicenseInfo> moduleDetails = new ArrayList<>();
    private final List<String> features = new ArrayList<>();
    private final List<License> children = new ArrayList<>();

    /** The serial number (SN). */
    public String getId() {
        return id;
    }

    /** The software code (a tenant's signature) the licence is issued to. */
    public String getSoftwareCode() {
        return softwareCode;
    }

    public String getSoftwareName() {
        return softwareName;
    }

    public String getProductTag() {
        return productTag;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getVersion() {
        return version;
    }

    /** "1" a formal licence, else a temporary one. */
    public String getType() {
        return type;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    /** The text of the licence file it was read from. */
    public String getContent() {
        return content;
    }

    /** The groups of modules it grants. */
    @SuppressWarnings("rawtypes")
    public List getModuleDetails() {
        return moduleDetails;
    }

    /** The numbers of the gray features it grants. */
    public List<String> getFeatures() {
        return features;
    }

    /** The product licences of a licence file. */
    public List<License> getChildren() {
        return children;
    }
}
