package kd.bos.mc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /** Days a password stays valid. */
    private static final int PASSWORD_VALID_DAYS = 90;

    /**
     * Milliseconds in the given number of days.
     */
    public static long getDayTimestamp(int days) {
        return days * DAY_MILLIS;
    }

    /**
     * The time without its milliseconds, as it is kept to the second.
     */
    public static Date getDateWithoutMs(Date date) {
        return new Date(date.getTime() / 1000 * 1000);
    }

    /**
     * The expiry time of a password set now.
     */
    public static Date getExpireTime() {
        return new Date(System.currentTimeMillis() + getDayTimestamp(PASSWORD_VALID_DAYS));
    }

    /**
     * The date in the first pattern given, else as "yyyy-MM-dd HH:mm:ss"; empty for no date.
     */
    public static String formatDate(Date date, Object... pattern) {
        if (date == null) {
            return "";
        }
        String format = pattern.length > 0 && pattern[0] != null ? pattern[0].toString() : "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * The time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * A millisecond time in the pattern.
     */
    public static String getDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /**
     * Today as "yyyy-MM-dd".
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * The time of a text "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd".
     */
    public static Date getDateByString(String text) {
        try {
            return new SimpleDateFormat(text.contains(":") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /**
     * The time now as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * A millisecond timestamp as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatTimestamp(String msTimestamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(msTimestamp)));
    }
}
