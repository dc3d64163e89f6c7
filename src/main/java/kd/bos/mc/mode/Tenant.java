/*
 * Copies a tenant record into final fields when the object is built. Only the cluster is kept as
 * the record's own DynamicObject. The time zone is reduced to its number, and the licence source
 * is resolved through LicenseSource.get from its stored string.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.license.LicenseSource;

/**
 * A tenant (mc_tenants) as the services read it: its id, number (billno), name, software code (signature), cluster,
 * time zone (its number), company, languages (numbers, the default one first) and the source of its licences.
 */
public class Tenant {
    private final long id;
    private final String billNo;
    private final String name;
    private final String signature;
    private final DynamicObject cluster;
    private final String timezone;
    private final String companyName;
    private final List<String> languages = new ArrayList<>();
    private final LicenseSource licenseSource;

    public Tenant(DynamicObject tenant) {
        this.id = tenant.getLong("id");
        this.billNo = tenant.getString("billno");
        this.name = tenant.getString("name");
        this.signature = tenant.getString("signature");
        this.cluster = tenant.getDynamicObject("cluster");
        DynamicObject zone = tenant.getDynamicObject("timezone");
        // A tenant with no time zone gets an empty string rather than null.
        this.timezone = zone == null ? "" : zone.getString("number");
        this.companyName = tenant.getString("companyname");
        this.licenseSource = LicenseSource.get(tenant.getString("licensesource"));
        // A default language is inserted at the front. Rows en, zh (default), fr give [zh, en,
        // fr]. If several rows are marked default, the last one read ends up first.
        for (DynamicObject language : tenant.getDynamicObjectCollection("languageentry")) {
            if (language.getBoolean("isdefault")) {
                languages.add(0, language.getString("langnumber"));
            } else {
                languages.add(language.getString("langnumber"));
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public DynamicObject getCluster() {
        return cluster;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter this tenant's languages.
     */
    public List<String> getLanguages() {
        return languages;
    }

    public LicenseSource getLicenseSource() {
        return licenseSource;
    }
}
