package kd.bos.mc.common.utils;

import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

public class CommonUtils {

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
