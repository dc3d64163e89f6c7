package kd.bos.mc.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The gray licences of the tenants (mc_gray_license, by software code): each with the gray features it grants
 * (mc_gray_featuredetail). Only licences the licence library accepted are saved.
 */
public class GrayLicenseService {
    private static final String ENTITY = "mc_gray_license";

    /** Replaces the gray licences of the software code with verified ones. */
    public static void saveLicenses(List<License> licenses, String softwareCode) {
        disableAll(softwareCode);
        for (License licence : licenses) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("softwarecode", softwareCode);
            row.set("number", licence.getId());
            row.set("activedate", licence.getCreateDate());
            row.set("expdate", licence.getExpireDate());
            row.set("enable", "1");
            licence.getFeatures().forEach(f -> row.getDynamicObjectCollection("mc_gray_featuredetail").addNew()
                .set("featurenumber", f));
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    /** Whether the software code has gray licences in force. */
    public static boolean exitLicenseBySoftwareCode(String softwareCode) {
        return QueryServiceHelper.exists(ENTITY, inForce(softwareCode));
    }

    /** Puts the gray licences of the software code out of force. */
    public static void disableAll(String softwareCode) {
        DynamicObject[] licences = BusinessDataServiceHelper.load(ENTITY, "id,enable", inForce(softwareCode));
        Arrays.stream(licences).forEach(l -> l.set("enable", "0"));
        SaveServiceHelper.save(licences);
    }

    private static QFilter[] inForce(String softwareCode) {
        return new QFilter[] {new QFilter("softwarecode", "=", softwareCode), new QFilter("enable", "=", "1")};
    }

    /** Whether the text is a gray licence file. */
    public static boolean verify(String content) {
        return LicenseParser.isGray(content);
    }

    /** Whether none of the licence files (their text, content) is a gray licence file. */
    public static boolean verify(List<Map<String, Object>> contents) {
        return contents.stream().noneMatch(c -> verify(Objects.toString(c.get("content"), "")));
    }
}
