package kd.bos.mc.service;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The OLAP server, reached over HTTP.
 */
public class OlapService {
    private static final int TIMEOUT = 3000;

    /**
     * Logs in to the OLAP server at ip:port with the user and plain password: true when it accepts the login, false
     * when it answers otherwise; throws when it cannot be reached.
     */
    public static boolean checkIsOnline(String ip, String port, String username, String plainPassword) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/login").openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            String auth = username + ":" + plainPassword;
            connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            connection.disconnect();
        }
    }
}
