/*
 * Looks up the tenant's id from its number, then for each of its data centres loads the mc_es_biz
 * rows whose dc is that centre and publishes them through the sender as one value per centre. An
 * exception from any step ends the run, and centres already published keep their new value.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Publishes the business Elasticsearch configuration of a tenant's data centres (mc_es_biz) into its cluster's
 * configuration centre: for each data centre under "tenants/&lt;tenant number&gt;/&lt;data centre id&gt;/es.biz", its
 * rows as JSON [{number, urls, username, password (as stored), params}].
 */
public class ESBizDeployer {
    private final McDeploySender sender;
    private final String tenantNumber;

    public ESBizDeployer(McDeploySender sender, String tenantNumber) {
        this.sender = sender;
        this.tenantNumber = tenantNumber;
    }

    public void doDeploy() throws Exception {
        long tenantId = TenantService.getTenantId(tenantNumber);
        for (Long dcId : DataCenterService.getAllDataCenterIds(tenantId)) {
            JSONArray rows = new JSONArray();
            // A data centre with no rows still gets a value: the empty array "[]".
            for (DynamicObject biz : BusinessDataServiceHelper.load("mc_es_biz", "", new QFilter("dc", "=", dcId).toArray())) {
                DynamicObject es = biz.getDynamicObject("es");
                // The ordered JSONObject keeps keys in put order, so each row serializes as
                // number, urls, username, password, params.
                JSONObject json = new JSONObject(true);
                json.put("number", biz.getString("number"));
                // A row without a linked es record publishes empty texts for urls, username and
                // password.
                json.put("urls", es == null ? "" : es.getString("urls"));
                json.put("username", es == null ? "" : es.getString("username"));
                json.put("password", es == null ? "" : es.getString("password"));
                json.put("params", biz.getString("params"));
                rows.add(json);
            }
            // For tenant t1 and data centre 100 the key is "tenants/t1/100/es.biz".
            sender.publish("tenants/" + tenantNumber + "/" + dcId + "/es.biz", rows.toJSONString());
        }
    }

    public McDeploySender getSender() {
        return sender;
    }
}
