package kd.bos.mc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.core.MatchableEncrypter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Re-encrypts the stored secrets with a target encrypter: each is decoded with the current implementation and
 * encoded with the target one, all in one transaction. Secrets already in the target's form are left as they are.
 */
public class KmsDataConvertHelper {
    /** Entity, field holding the secret, filter field (only rows where it is true), and the scope's name. */
    private static final String[][] SCOPES = {
        {"mc_machine_entity", "loginpassword", null, "机器管理"},
        {"mc_dbconnection_entity", "password", null, "数据库管理"},
        {"mc_data_warehouse_entity", "password", null, "轻数仓"},
        {"common_conf_entity", "value", "isencrypt", "公共配置加密项"}};

    private final String targetImpl;
    private final List<String> results = new ArrayList<>();
    private String customConfig;

    public KmsDataConvertHelper(String targetImpl) {
        this.targetImpl = targetImpl;
    }

    public void setCustomConfig(String customConfig) {
        this.customConfig = customConfig;
    }

    public void convert() throws Exception {
        MatchableEncrypter target =
            (MatchableEncrypter) Class.forName(targetImpl).getDeclaredConstructor().newInstance();
        if (customConfig != null) {
            target.setConfig(customConfig);
        }
        results.clear();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (String[] scope : SCOPES) {
                    results.add(String.format(ResManager.loadKDString("%1$s：转换%2$d条。", "KmsDataConvertHelper_0",
                        "bos-mc-formplugin"), scope[3], convert(target, scope[0], scope[1], scope[2])));
                }
            } catch (Exception e) {
                tx.markRollback();
                results.clear();
                throw e;
            }
        }
    }

    private static int convert(MatchableEncrypter target, String entity, String field, String filterField) {
        QFilter[] filters = filterField == null ? null : new QFilter[] {new QFilter(filterField, "=", true)};
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id," + field, filters)) {
            String secret = row.getString(field);
            if (StringUtils.isNotEmpty(secret) && !target.isMatch(secret)) {
                row.set(field, target.encode(Encrypters.decode(secret)));
                changed.add(row);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return changed.size();
    }

    /**
     * What the last conversion did, one line per kind of data.
     */
    public String getExecutedResult() {
        return String.join("\n", results);
    }
}
