package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A tenant (mc_tenants) as the services read it: its id, number (billno), name, software code (signature), cluster,
 * time zone (its number), company and languages (numbers, the default one first).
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

    public Tenant(DynamicObject tenant) {
        this.id = tenant.getLong("id");
        this.billNo = tenant.getString("billno");
        this.name = tenant.getString("name");
        this.signature = tenant.getString("signature");
        this.cluster = tenant.getDynamicObject("cluster");
        DynamicObject zone = tenant.getDynamicObject("timezone");
        this.timezone = zone == null ? "" : zone.getString("number");
        this.companyName = tenant.getString("companyname");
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

    public List<String> getLanguages() {
        return languages;
    }
}
