package kd.bos.mc.license;

import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.MserviceApiUtil;

import org.slf4j.Logger;

/**
 * Resets the encryption scheme of the licence keys (activation codes) of a tenant's data centre, through the services of
 * its cluster (POST /mc/licence/scheme).
 */
public class LicenceSchemeInit {
    private static final Logger LOGGER = LoggerBuilder.getLogger(LicenceSchemeInit.class);
    private final String mserviceUrl;
    private final String tenantNumber;
    private final long dataCenterId;

    public LicenceSchemeInit(String mserviceUrl, String tenantNumber, long dataCenterId) {
        this.mserviceUrl = mserviceUrl;
        this.tenantNumber = tenantNumber;
        this.dataCenterId = dataCenterId;
    }

    /**
     * The cluster's answer: code "0" done, "1" a notice, else an error (also when the cluster can't be reached or
     * refuses), with the message (msg).
     */
    public JSONObject initializeLicenceEncryptionScheme() {
        try {
            String token = MserviceApiUtil.getAccessToken(mserviceUrl, tenantNumber, String.valueOf(dataCenterId), true);
            JSONObject body = new JSONObject();
            body.put("tenant", tenantNumber);
            body.put("datacenter", dataCenterId);
            return MserviceApiUtil.post(mserviceUrl, "/mc/licence/scheme", token, body).getJSONObject("data");
        } catch (Exception e) {
            LOGGER.error("licence key scheme of data centre {} not reset: {}", dataCenterId, e.getMessage());
            JSONObject result = new JSONObject();
            result.put("code", "2");
            result.put("msg", String.format(ResManager.loadKDString("重置激活码加密方案失败：%s", "LicenceSchemeInit_0",
                "bos-mc-formplugin"), Objects.toString(e.getMessage(), e.getClass().getSimpleName())));
            return result;
        }
    }
}
