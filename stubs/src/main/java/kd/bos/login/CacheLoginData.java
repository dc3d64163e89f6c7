// Stand-in for the host platform's login cache (login locks by key), kept in process.
package kd.bos.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheLoginData {
    private static final Map<String, String> DATA = new ConcurrentHashMap<>();

    public static void remove(String type, String key) {
        DATA.remove(type + ":" + key);
    }
}
