package kd.bos.mc.common.http;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks on HTTP addresses.
 */
public class HttpsHelper {

    /**
     * Whether the text is an absolute http or https address with a host, e.g. "http://10.0.0.1:8080/monitor".
     */
    public static boolean isValidHttpURL(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
