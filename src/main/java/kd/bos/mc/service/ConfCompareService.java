package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.deploy.EnvironmentDeployer;
import kd.bos.mc.mode.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The rows of a comparison (mc_conf_compare), kept under the key of what was compared (file): the configuration items
 * of an imported file against the stored ones, or the configuration of clusters against what is published.
 */
public class ConfCompareService {
    private static final String ENTITY = "mc_conf_compare";

    public static void delete(String file) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("file", "=", file)});
    }

    /**
     * Keeps the compared rows of an import (number, name, value, inheritnature, isencrypt, isleaf, path, compare "0"
     * new / "1" changed, oldvalue); the values of an encrypted item are kept encrypted.
     */
    public static void save(String file, List<Map<String, Object>> importRows) {
        DynamicObject[] rows = new DynamicObject[importRows.size()];
        for (int i = 0; i < rows.length; i++) {
            Map<String, Object> item = importRows.get(i);
            boolean encrypted = Boolean.TRUE.equals(item.get("isencrypt"));
            String value = item.get("value") == null ? "" : String.valueOf(item.get("value"));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("file", file);
            row.set("number", item.get("number"));
            row.set("name", item.get("name"));
            row.set("newvalue", encrypted ? Encrypters.encode(value) : value);
            Object oldValue = item.get("oldvalue");
            row.set("oldvalue", encrypted && oldValue != null ? Encrypters.encode(String.valueOf(oldValue)) : oldValue);
            row.set("inherit", item.get("inheritnature"));
            row.set("encrypted", encrypted);
            row.set("leaf", item.get("isleaf"));
            row.set("path", item.get("path"));
            row.set("type", item.get("compare"));
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * Keeps the differences between the configuration of clusters and what their configuration centre holds: per
     * cluster (in the order of envIds) its number and name, and per difference the group (configtype), the key, the
     * value published before and the value to publish.
     */
    public static void save(String file, List<Long> envIds, Map<Long, List<Pair<String, String>>> compareMap,
        Map<Long, String> envIdNumberMap) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Long envId : envIds) {
            String envName = EnvironmentService.getEnvName(envId);
            for (Pair<String, String> diff : compareMap.getOrDefault(envId, List.of())) {
                int slash = diff.getKey().lastIndexOf('/');
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("file", file);
                row.set("environments_number", envIdNumberMap.get(envId));
                row.set("environments_name", envName);
                row.set("configtype", diff.getKey().substring(0, Math.max(slash, 0)));
                row.set("path", diff.getKey());
                row.set("number", diff.getKey().substring(slash + 1));
                row.set("newvalue", diff.getValue());
                row.set("oldvalue", diff instanceof EnvironmentDeployer.Difference d ? d.getOldValue() : null);
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * The compared rows of an import, in the order they were kept.
     */
    public static DynamicObjectCollection get4Import(String file) {
        return QueryServiceHelper.query(ENTITY, "number,name,newvalue,inherit,encrypted,path,leaf,type",
            new QFilter[] {new QFilter("file", "=", file)}, "id");
    }
}
