package kd.bos.mc.common.utils;

import kd.bos.util.StringUtils;

/**
 * Lenient reading of values of any type (field values, keys, custom parameters, texts such as "3" or "null").
 */
public class ObjectUtil {

    /**
     * True for true, a non-zero number and the texts "true" and "1".
     */
    public static boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value == null ? "" : value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * The whole number of a number or a text; 0 for anything else.
     */
    public static int parseInt(Object value) {
        return (int) parseLong(value);
    }

    /**
     * The whole number of a number or a text; 0 for anything else (null, empty, "null").
     */
    public static long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return StringUtils.isNumeric(text) ? Long.parseLong(text) : 0L;
    }
}
