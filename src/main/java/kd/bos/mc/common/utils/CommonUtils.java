package kd.bos.mc.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /**
     * The ids joined with commas: [sys, fi] gives "sys,fi"; none gives empty.
     */
    public static String getStringFormIDList(List<String> ids) {
        return ids == null ? "" : String.join(",", ids);
    }

    /**
     * The parts of a comma-separated text, trimmed; none for an empty text.
     */
    public static List<String> getSplitArray(String text) {
        List<String> parts = new ArrayList<>();
        if (StringUtils.isNotEmpty(text)) {
            Arrays.stream(text.split(",")).map(String::trim).forEach(parts::add);
        }
        return parts;
    }
}
