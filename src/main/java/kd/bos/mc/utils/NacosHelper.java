package kd.bos.mc.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

/**
 * Access to a Nacos server (mc_nacos_entity) through its HTTP API: its address ("host:port", a scheme optional),
 * namespace, user and encrypted password.
 */
public class NacosHelper {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final String API = "/nacos/v1";

    private final String server;
    private final String namespace;
    private final String username;
    private final String password;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public NacosHelper(DynamicObject nacos) {
        String url = nacos.getString("url");
        this.server = url.contains("://") ? url : "http://" + url;
        this.namespace = StringUtils.isEmpty(nacos.getString("namespace")) ? "" : nacos.getString("namespace");
        this.username = nacos.getString("username");
        this.password = Encrypters.decode(nacos.getString("password"));
    }

    /**
     * Logs in with the user and password, then lists the namespace's configurations with the token it gave; throws
     * with the server's answer when either is refused.
     */
    public void test() throws IOException, InterruptedException {
        String token = login();
        send(HttpRequest.newBuilder(URI.create(server + API + "/cs/configs?dataId=&group=&search=accurate&pageNo=1&pageSize=1"
            + "&tenant=" + encode(namespace) + "&accessToken=" + encode(token))).GET());
    }

    /**
     * Publishes a configuration (data id, group, text) into the namespace, replacing what is there.
     */
    public void publish(String dataId, String group, String content) throws IOException, InterruptedException {
        String token = login();
        send(HttpRequest.newBuilder(URI.create(server + API + "/cs/configs"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("dataId=" + encode(dataId) + "&group=" + encode(group)
                + "&content=" + encode(content) + "&tenant=" + encode(namespace) + "&accessToken=" + encode(token))));
    }

    /**
     * Takes a configuration out of the namespace.
     */
    public void remove(String dataId, String group) throws IOException, InterruptedException {
        String token = login();
        send(HttpRequest.newBuilder(URI.create(server + API + "/cs/configs?dataId=" + encode(dataId) + "&group="
            + encode(group) + "&tenant=" + encode(namespace) + "&accessToken=" + encode(token))).DELETE());
    }

    /** Logs in with the user and password; the access token it gives. */
    private String login() throws IOException, InterruptedException {
        String login = send(HttpRequest.newBuilder(URI.create(server + API + "/auth/login"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("username=" + encode(username) + "&password=" + encode(password))));
        return JSON.parseObject(login).getString("accessToken");
    }

    private String send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = client.send(request.timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException(String.format("Nacos %s: HTTP %d %s", response.uri().getPath(), response.statusCode(), response.body()));
        }
        return response.body();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }
}
