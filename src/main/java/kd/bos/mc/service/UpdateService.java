package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.util.StringUtils;

/**
 * The upgrade runs of clusters.
 */
public class UpdateService {

    /**
     * The id of the cluster's running upgrade (updateId of its upgrade data), null when none runs.
     */
    public static String getCurrUpdateId(Long envId) {
        String data = UpgradeUtil.getUpgradeData(envId);
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        JSONObject json = JSON.parseObject(data);
        return json.getString("updateId");
    }
}
