package kd.bos.mc.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.util.StringUtils;

/**
 * The software code (signature) of a tenant, which its licences are issued to, and the download of licence files from
 * the licence servers.
 */
public class LicenseUtil {

    /**
     * The tenant's software code: the one it has, else one made from its number and creation time (the first 20
     * hexadecimal digits of their SHA-256, upper case), which then stays whatever the number becomes.
     */
    public static String generateSignature(String billno, String createTime, String currentSignature) {
        if (StringUtils.isNotEmpty(currentSignature)) {
            return currentSignature;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((billno + "|" + createTime).getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                code.append(String.format("%02X", digest[i]));
            }
            return code.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks a licence server (the address mc.license.url, the path of the kind of download) for licence files; the
     * files it gives: their serial number (sn) and text (content). Throws IOException with the server's message when
     * it refuses or cannot be reached.
     */
    public static List<Map<String, Object>> download(String path, JSONObject request) throws IOException {
        String url = SystemParam.getLicenseUrl();
        if (StringUtils.isEmpty(url)) {
            throw new IOException(ResManager.loadKDString("未设置许可服务地址（mc.license.url）", "LicenseUtil_0",
                "bos-mc-formplugin"));
        }
        Duration timeout = Duration.ofSeconds(10);
        HttpRequest post = HttpRequest.newBuilder(URI.create(url + path)).timeout(timeout)
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(request.toJSONString()))
            .build();
        HttpResponse<String> response;
        try {
            response = HttpClient.newBuilder().connectTimeout(timeout).build().send(post,
                HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        JSONObject answer = response.body().startsWith("{") ? JSON.parseObject(response.body()) : new JSONObject();
        if (response.statusCode() != 200 || !answer.getBooleanValue("success")) {
            throw new IOException(Objects.toString(answer.getString("message"), "HTTP " + response.statusCode()));
        }
        return JSON.parseObject(Objects.toString(answer.getString("data"), "[]"),
            new TypeReference<List<Map<String, Object>>>() {
            });
    }
}
