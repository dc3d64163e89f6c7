package kd.bos.mc.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.service.DataCenterService;

import org.slf4j.Logger;

/**
 * The API of a managed cluster's services at the cluster's service address (serviceurl), over HTTP. The management
 * centre logs in with its service user (settings mc.mservice.user, mc.mservice.password) for one tenant and data
 * centre and gets an access token, which its other calls carry in the header "access_token". Every answer is JSON
 * with "status" (true when done), "message" and "data".
 */
public class MserviceApiUtil {
    private static final Logger LOGGER = LoggerBuilder.getLogger(MserviceApiUtil.class);
    private static final String TOKEN_PATH = "/mc/token";
    private static final String TOKEN_HEADER = "access_token";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * An access token of the cluster's services for the tenant (by number) and data centre, asked for within the
     * timeout; throws with text MserviceApiUtil_10 when it is refused or not given in time, writing that to the log
     * too if logFailure.
     */
    public static String getAccessToken(String mserviceUrl, String tenantAlias, String dcId, int timeoutMillis,
        boolean logFailure) {
        try {
            String user = SystemParam.getMserviceUser() + ":" + SystemParam.getMservicePassword();
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(mserviceUrl + TOKEN_PATH))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("tenantid=" + encode(tenantAlias) + "&accountid=" + encode(dcId)));
            return send(request, timeoutMillis).getJSONObject("data").getString("token");
        } catch (IOException | RuntimeException e) {
            String message = String.format(ResManager.loadKDString(
                "获取苍穹token失败：%1$s(mserviceUrl=%2$s;tenantId=%3$s;accountId=%4$s)", "MserviceApiUtil_10",
                "bos-mc-formplugin"), Objects.toString(e.getMessage(), e.getClass().getSimpleName()), mserviceUrl,
                tenantAlias, dcId);
            if (logFailure) {
                LOGGER.error(message);
            }
            throw new KDException(new ErrorCode("mc.mservice.token", message));
        }
    }

    /**
     * An access token of the cluster's services for a data centre, with its tenant; written to the log too when
     * refused.
     */
    public static String getAccessToken(String mserviceUrl, long dcId, int timeoutMillis) {
        return getAccessToken(mserviceUrl, DataCenterService.getTenantNumByDCId(dcId), String.valueOf(dcId),
            timeoutMillis, true);
    }

    /**
     * An access token as above, asked for within ten seconds.
     */
    public static String getAccessToken(String mserviceUrl, String tenantAlias, String dcId, boolean logFailure) {
        return getAccessToken(mserviceUrl, tenantAlias, dcId, TIMEOUT_MILLIS, logFailure);
    }

    /**
     * Sends the data centre its OLAP server (JSON: serveraddress, port, username, password, userId); the answer.
     */
    public static String updateOlap(String mserviceUrl, String tenantAlias, String accessToken, String json)
        throws IOException {
        return post(mserviceUrl, "/mc/olap", accessToken, JSON.parseObject(json), TIMEOUT_MILLIS).toJSONString();
    }

    /**
     * Sends the data centre its OLAP server of the budget, as updateOlap does; the answer.
     */
    public static String updateOlapBudget(String mserviceUrl, String tenantAlias, String accessToken, String json)
        throws IOException {
        return post(mserviceUrl, "/mc/olap/budget", accessToken, JSON.parseObject(json), TIMEOUT_MILLIS).toJSONString();
    }

    /**
     * Posts JSON to a path of the cluster's API with an access token within ten seconds; its answer, as below.
     */
    public static JSONObject post(String mserviceUrl, String path, String accessToken, JSONObject body) throws IOException {
        return post(mserviceUrl, path, accessToken, body, TIMEOUT_MILLIS);
    }

    /**
     * Posts JSON to a path of the cluster's API with an access token; its answer. Throws KDException with the
     * cluster's message when it refuses, IOException when it cannot be reached in time.
     */
    public static JSONObject post(String mserviceUrl, String path, String accessToken, JSONObject body,
        int timeoutMillis) throws IOException {
        try {
            return send(HttpRequest.newBuilder(URI.create(mserviceUrl + path)).header(TOKEN_HEADER, accessToken)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())), timeoutMillis);
        } catch (MserviceRefusal e) {
            throw new KDException(new ErrorCode("mc.mservice.refused", e.getMessage()));
        }
    }

    /**
     * Gets a path of the cluster's API with an access token; its answer. Throws KDException with the cluster's
     * message when it refuses or cannot be reached in time.
     */
    public static JSONObject get(String mserviceUrl, String path, String accessToken, int timeoutMillis) {
        try {
            return send(HttpRequest.newBuilder(URI.create(mserviceUrl + path)).header(TOKEN_HEADER, accessToken).GET(),
                timeoutMillis);
        } catch (MserviceRefusal | IOException e) {
            throw new KDException(new ErrorCode("mc.mservice.refused", e.getMessage()));
        }
    }

    private static JSONObject send(HttpRequest.Builder request, int timeoutMillis) throws IOException {
        Duration timeout = Duration.ofMillis(timeoutMillis);
        HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build();
        HttpResponse<String> response;
        try {
            response = client.send(request.timeout(timeout).build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        JSONObject answer = response.body().startsWith("{") ? JSON.parseObject(response.body()) : new JSONObject();
        if (response.statusCode() != 200 || !answer.getBooleanValue("status")) {
            throw new MserviceRefusal(Objects.toString(answer.getString("message"), "HTTP " + response.statusCode()));
        }
        return answer;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    /** The cluster's services answered, but refused. */
    private static class MserviceRefusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        MserviceRefusal(String message) {
            super(message);
        }
    }
}
