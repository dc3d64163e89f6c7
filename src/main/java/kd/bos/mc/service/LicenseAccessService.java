package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.kd.tenant.license.License;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.DateUtils;

/**
 * What verified licences do to a tenant's licences before they are imported: whether they are issued to the tenant,
 * which licences in force they replace early, and the licences the tenant will have.
 */
public class LicenseAccessService {
    /**
     * Whether the product tag is one of the platform's two product lines, whose licences were merged in version 7.0
     * (the tags of the setting mc.license.platformtags).
     */
    public static boolean isCosmicOrConstellation(String productTag) {
        return Arrays.stream(SystemParam.getLicensePlatformTags().split(",")).map(String::trim)
            .anyMatch(t -> !t.isEmpty() && t.equals(productTag));
    }

    /** Refuses licences issued to another software code than the tenant's. */
    public static void checkSoftwareCode(Tenant tenant, List<License> licenses) {
        for (License licence : licenses) {
            if (!tenant.getSignature().equals(licence.getSoftwareCode())) {
                throw new KDBizException(String.format(ResManager.loadKDString("许可[%s]不是签发给租户[%s]的。",
                    "LicenseAccessService_0", "bos-mc-formplugin"), licence.getId(), tenant.getBillNo()));
            }
        }
    }

    /** A line for each licence in force of the tenant that a licence of its product replaces before it expires. */
    public static List<String> beforeUpdate(List<License> licenses, Tenant tenant) {
        Set<String> tags = licenses.stream().map(License::getProductTag).collect(Collectors.toSet());
        List<String> tips = new ArrayList<>();
        for (DynamicObject current : LicenseService.getMcLicenses4Entry(tenant.getSignature())) {
            Date expiry = current.getDate("expdate");
            if (tags.contains(current.getString("producttag")) && expiry != null && expiry.after(new Date())) {
                tips.add(String.format(ResManager.loadKDString("产品[%1$s]的许可[%2$s]到%3$s才到期。",
                    "LicenseAccessService_1", "bos-mc-formplugin"), current.getString("product"),
                    current.getString("productno"), DateUtils.formatDate(expiry, "yyyy-MM-dd")));
            }
        }
        return tips;
    }

    /**
     * The licences the tenant will have, by product tag: the new licences (License) in place of those in force of their
     * products, the others in force kept (their rows).
     */
    public static Map<String, Object> getSandTable(List<License> licenseFiles, DynamicObjectCollection mcLicenses) {
        Map<String, Object> table = new LinkedHashMap<>();
        mcLicenses.forEach(current -> table.put(current.getString("producttag"), current));
        licenseFiles.forEach(licence -> table.put(licence.getProductTag(), licence));
        return table;
    }
}
