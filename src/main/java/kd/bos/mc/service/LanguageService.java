package kd.bos.mc.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The languages of the platform (inte_language) that tenants may use, each under the licence group of its number.
 */
public class LanguageService {
    /** The languages the management centre supports for tenants. */
    public static final List<String> SUPPORTED_LANGUAGES = List.of("zh_CN", "en_US", "zh_TW");

    /**
     * The languages with the ids: number, name and id.
     */
    public static DynamicObjectCollection getLanguages(Object[] ids) {
        return QueryServiceHelper.query("inte_language", "id,number,name", new QFilter("id", "in", ids).toArray());
    }

    /**
     * Of the languages (number -> name), those the tenant's licences grant no right to.
     */
    public static Map<String, String> getNoGroupRightList(long tenantId, String signature, Map<String, String> languages) {
        Map<String, String> without = new LinkedHashMap<>();
        languages.forEach((number, name) -> {
            if (!hasGroupRight(tenantId, signature, number)) {
                without.put(number, name);
            }
        });
        return without;
    }

    /**
     * Whether the licences in force of the tenant's software code grant the language's group.
     */
    public static boolean hasGroupRight(long tenantId, String signature, String langNumber) {
        return LicenseService.getGroupCount(signature, langNumber) != null;
    }
}
