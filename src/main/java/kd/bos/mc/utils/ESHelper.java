package kd.bos.mc.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

/**
 * HTTP(S) access to an Elasticsearch service (mc_eslog_entity): its addresses ("scheme://host:port",
 * comma-separated), user and encrypted password, sent by basic authentication.
 */
public class ESHelper {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final List<String> urls = new ArrayList<>();
    private final String authorization;
    private String version;

    public ESHelper(DynamicObject es) {
        for (String url : es.getString("urls").split(",")) {
            if (StringUtils.isNotEmpty(url.trim())) {
                urls.add(url.trim());
            }
        }
        String credentials = es.getString("username") + ":" + Encrypters.decode(es.getString("password"));
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Asks every address for the service's information (GET /) and keeps its version; throws when one does not
     * give it, with the service's reason (e.g. a refused user).
     */
    public void test() throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        for (String url : urls) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/")).timeout(TIMEOUT)
                .header("Authorization", authorization).GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException(String.format("%s: HTTP %d %s", url, response.statusCode(), reason(response.body())));
            }
            version = JSON.parseObject(response.body()).getJSONObject("version").getString("number");
        }
    }

    /**
     * The version the service told in {@link #test()}.
     */
    public String getVersion() {
        return version;
    }

    /**
     * The host and the port of an address, after any scheme and before any path: "http://h:9200/x" gives [h, 9200],
     * an address without a port only [h], an empty one none.
     */
    public static String[] getIpAndPort(String url) {
        if (StringUtils.isEmpty(url)) {
            return new String[0];
        }
        String address = url.trim();
        int scheme = address.indexOf("://");
        if (scheme >= 0) {
            address = address.substring(scheme + 3);
        }
        int path = address.indexOf('/');
        return (path >= 0 ? address.substring(0, path) : address).split(":");
    }

    /** The reason of an error answer ({"error": {"reason": ...}}), else its text. */
    private static String reason(String body) {
        try {
            JSONObject error = JSON.parseObject(body).getJSONObject("error");
            return error.getString("reason");
        } catch (RuntimeException e) {
            return body;
        }
    }
}
