/*
 * The run loads the tenant, collects the feature numbers of every enabled gray licence whose
 * software code is the tenant's signature, and then posts that same list once per enabled data
 * centre. The service URL comes from the tenant's cluster and stays fixed for the whole run, while
 * a token is requested separately for each data centre. A failure at one data centre, whether in
 * getting the token or in posting, is logged and the loop goes on to the next.
 */
package kd.bos.mc.license;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

/**
 * Hands the gray features a tenant's gray licences in force grant to each of its enabled data centres, through the
 * services of its cluster (POST /mc/licence/gray); a data centre that can't be reached is logged.
 */
public class GrayLicenseUpdater implements Runnable {
    private static final Logger LOGGER = LoggerBuilder.getLogger(GrayLicenseUpdater.class);
    private final Long tenantId;

    public GrayLicenseUpdater(Long tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public void run() {
        Tenant tenant = TenantService.getTenantByTenantID(tenantId);
        // A missing tenant or cluster ends the run quietly, since the service URL needs the
        // cluster's id.
        if (tenant == null || tenant.getCluster() == null) {
            return;
        }
        // Features of all matching licences go into one list with duplicates kept, and an empty
        // list is still posted.
        List<String> features = Arrays.stream(BusinessDataServiceHelper.load("mc_gray_license",
            "mc_gray_featuredetail.featurenumber", new QFilter[] {new QFilter("softwarecode", "=", tenant.getSignature()),
                new QFilter("enable", "=", "1")}))
            .flatMap(l -> l.getDynamicObjectCollection("mc_gray_featuredetail").stream())
            .map(f -> f.getString("featurenumber")).collect(Collectors.toList());
        String serviceUrl = EnvironmentService.getMserviceUrl(tenant.getCluster().getLong("id"));
        for (String dcId : DataCenterService.getEnableDCIdListByTenantId(tenantId)) {
            try {
                String token = MserviceApiUtil.getAccessToken(serviceUrl, tenant.getBillNo(), dcId, true);
                JSONObject body = new JSONObject();
                body.put("features", features);
                MserviceApiUtil.post(serviceUrl, "/mc/licence/gray", token, body);
            } catch (Exception e) {
                LOGGER.error("gray licence of data centre {} not updated: {}", dcId, e.getMessage());
            }
        }
    }
}
