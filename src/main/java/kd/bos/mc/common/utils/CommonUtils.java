package kd.bos.mc.common.utils;

import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

public class CommonUtils {

    /**
     * A flag as the text a configuration keeps: "1" or "0".
     */
    public static String getBooleanValue(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * A flag of any type, read as ObjectUtil.parseBoolean does.
     */
    public static boolean getBoolean(Object value) {
        return ObjectUtil.parseBoolean(value);
    }

    /**
     * True for stored cipher text and for the mask "******" that forms show in place of a stored password.
     */
    public static boolean isCipherText(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        return text.matches("^\\*+$") || Encrypters.isEncrypted(text);
    }
}
