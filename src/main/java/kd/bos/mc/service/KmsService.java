package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.kms.KmsCmkStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Key management data: the encryption modes (mc_kms_mode, base data with number and name), the master keys
 * (mc_kms_entity, each with its tenants, an entry of fbasedataid rows of mc_tenants) and the data keys made under them
 * (mc_kms_datakey, written by the clusters' services).
 */
public class KmsService {
    private static final String MODE_ENTITY = "mc_kms_mode";
    private static final String KMS_ENTITY = "mc_kms_entity";
    private static final String DATA_KEY_ENTITY = "mc_kms_datakey";

    /**
     * The id of the encryption mode with the number, or null when there is none.
     */
    public static Object getModeId(String modeNumber) {
        DynamicObject mode = QueryServiceHelper.queryOne(MODE_ENTITY, "id",
            new QFilter[] {new QFilter("number", "=", modeNumber)});
        return mode == null ? null : mode.getPkValue();
    }

    /**
     * The master key with all its fields, to change and save; null when there is none.
     */
    public static DynamicObject getKms4Save(long id) {
        return BusinessDataServiceHelper.loadSingle(id, KMS_ENTITY);
    }

    public static DynamicObject getKms(Long id) {
        return getKms4Save(id);
    }

    /**
     * The ids and states of the master keys.
     */
    public static DynamicObjectCollection getKms(Set<Long> ids) {
        return QueryServiceHelper.query(KMS_ENTITY, "id,keystatus", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * The master keys with their tenants; a tenant's number (its bill number) is given as "number".
     */
    public static DynamicObject[] getKmsTenants(Set<Long> ids) {
        DynamicObject[] keys = BusinessDataServiceHelper.load(KMS_ENTITY, "id,tenant",
            new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject key : keys) {
            for (DynamicObject row : key.getDynamicObjectCollection("tenant")) {
                DynamicObject tenant = row.getDynamicObject("fbasedataid");
                if (tenant != null) {
                    tenant.set("number", tenant.getString("billno"));
                }
            }
        }
        return keys;
    }

    /**
     * Whether another master key than the one with the id has the name.
     */
    public static boolean exists(long id, String name) {
        return QueryServiceHelper.exists(KMS_ENTITY,
            new QFilter[] {new QFilter("name", "=", name), new QFilter("id", "!=", id)});
    }

    /**
     * Whether data keys have been made under the master key.
     */
    public static boolean existsDataKey(long cmkId) {
        return QueryServiceHelper.exists(DATA_KEY_ENTITY, new QFilter[] {new QFilter("cmk", "=", cmkId)});
    }

    /**
     * The numbers of the master key's tenants that have another master key enabled.
     */
    public static List<String> getExistsEnabledTenants(DynamicObject kms) {
        String tenantIds = kms.getDynamicObjectCollection("tenant").stream()
            .map(row -> row.getString("fbasedataid_id")).collect(Collectors.joining(","));
        return getExistsKmsTenants(kms.getLong("id"), tenantIds);
    }

    /**
     * The numbers of the tenants (ids joined by ",") that have a master key enabled other than the one with the id.
     */
    public static List<String> getExistsKmsTenants(long id, String tenantIds) {
        List<String> ids = Arrays.asList(tenantIds.split(","));
        List<String> numbers = new ArrayList<>();
        DynamicObject[] enabled = BusinessDataServiceHelper.load(KMS_ENTITY, "id,tenant", new QFilter[] {
            new QFilter("keystatus", "=", String.valueOf(KmsCmkStatus.ENABLED.getStatus())), new QFilter("id", "!=", id)});
        for (DynamicObject key : enabled) {
            for (DynamicObject row : key.getDynamicObjectCollection("tenant")) {
                DynamicObject tenant = row.getDynamicObject("fbasedataid");
                if (tenant != null && ids.contains(row.getString("fbasedataid_id"))
                    && !numbers.contains(tenant.getString("billno"))) {
                    numbers.add(tenant.getString("billno"));
                }
            }
        }
        return numbers;
    }
}
