package kd.bos.mc.deploy;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Publishes a tenant's configuration items (key, value) into its cluster's configuration centre, each under
 * "tenants/&lt;tenant number&gt;/properties/&lt;key&gt;"; the keys the tenant held before and holds no more are taken out.
 */
public class TenantDbConfigDeployer {
    private final McDeploySender sender;
    private final String tenantAlias;
    private final Map<String, String> configs = new TreeMap<>();

    public TenantDbConfigDeployer(McDeploySender sender, String tenantAlias) {
        this.sender = sender;
        this.tenantAlias = tenantAlias;
    }

    /**
     * The items to publish: the rows of the tenant's configuration grid with a key (values trimmed).
     */
    public void setPageConfigMap(DynamicObjectCollection rows) {
        configs.clear();
        for (DynamicObject row : rows) {
            if (StringUtils.isNotEmpty(row.getString("key"))) {
                String value = row.getString("value");
                configs.put(row.getString("key").trim(), value == null ? "" : value.trim());
            }
        }
    }

    public void doDeploy() throws Exception {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle("mc_tenants", "entryentity1",
            new QFilter("billno", "=", tenantAlias).toArray());
        for (DynamicObject row : stored.getDynamicObjectCollection("entryentity1")) {
            String storedKey = row.getString("key");
            if (StringUtils.isNotBlank(storedKey) && !configs.containsKey(storedKey)) {
                sender.remove(key(storedKey));
            }
        }
        for (Map.Entry<String, String> config : configs.entrySet()) {
            sender.publish(key(config.getKey()), config.getValue());
        }
    }

    private String key(String configKey) {
        return "tenants/" + tenantAlias + "/properties/" + configKey;
    }

    public McDeploySender getSender() {
        return sender;
    }
}
