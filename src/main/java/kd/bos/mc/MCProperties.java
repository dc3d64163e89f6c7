package kd.bos.mc;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

/**
 * Resources shipped with the management centre, and its settings.
 */
public class MCProperties {

    /**
     * A JSON resource at the root of the class path of the given class.
     */
    public static JSONObject getResource(Class<?> anchor, String name) throws Exception {
        try (InputStream in = anchor.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new Exception("Got file error: " + name);
            }
            return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A setting of the management centre: the system property "mc." + key (yzj.url: the collaboration cloud's
     * address, yzj.user and yzj.password: the account the management centre uses there); empty when not set.
     */
    public static String get(String key) {
        return System.getProperty("mc." + key, "");
    }
}
