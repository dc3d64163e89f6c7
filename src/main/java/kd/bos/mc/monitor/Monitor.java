package kd.bos.mc.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;

/**
 * The monitor server of a cluster, reached over HTTP at its address with a user and password (plain or
 * encrypted). Its status (GET &lt;url&gt;/api/v1/status) tells whether the platform it watches runs inside
 * containers.
 */
public class Monitor {
    private static final int TIMEOUT = 5000;

    private final String url;
    private final String user;
    private final String pass;
    private JSONObject status;

    public Monitor(String url, String user, String pass) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.user = user;
        this.pass = pass;
    }

    /**
     * Reads the server's status with the user and password; throws with the server's answer when it refuses, or
     * with the reason when it cannot be reached.
     */
    public void isConnectable() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/api/v1/status").openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            String auth = user + ":" + Encrypters.decode(pass);
            connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            int code = connection.getResponseCode();
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code != HttpURLConnection.HTTP_OK) {
                String message = body.startsWith("{") ? JSON.parseObject(body).getString("message") : null;
                throw new IOException(message == null ? "HTTP " + code : message);
            }
            status = JSON.parseObject(body);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Whether the status read by {@link #isConnectable()} says the platform runs inside containers; false before.
     */
    public boolean isRunningInsideContainer() {
        return status != null && status.getBooleanValue("container");
    }
}
