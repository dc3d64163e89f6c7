package kd.bos.mc.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.MCProperties;
import kd.bos.mc.mode.YzjCompany;

/**
 * The collaboration cloud (YZJ) at its address, which the management centre logs in to with its account there
 * (settings yzj.user, yzj.password) by basic authorization.
 */
public class YZJApiUtil {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * Creates a work circle (POST /api/company: account, name, companyname); the circle the cloud made, with its id
     * (eid) and key file. Throws with the cloud's refusal.
     */
    public static YzjCompany createYzjCompany(String yzjUrl, Map<String, Object> data) throws Exception {
        String user = MCProperties.get("yzj.user") + ":" + MCProperties.get("yzj.password");
        HttpRequest request = HttpRequest.newBuilder(URI.create(yzjUrl + "/api/company")).timeout(TIMEOUT)
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(data))).build();
        HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
            .send(request, HttpResponse.BodyHandlers.ofString());
        JSONObject answer = response.body().startsWith("{") ? JSON.parseObject(response.body()) : new JSONObject();
        if (response.statusCode() != 200 || !answer.getBooleanValue("success")) {
            throw new Exception(answer.getString("error") == null ? "HTTP " + response.statusCode() : answer.getString("error"));
        }
        YzjCompany company = new YzjCompany();
        JSONObject circle = answer.getJSONObject("data");
        company.setEid(circle.getString("eid"));
        company.setKeyFile(circle.getString("keyfile"));
        company.setCompanyName(circle.getString("companyname"));
        company.setYzjAccount((String) data.get("account"));
        return company;
    }
}
