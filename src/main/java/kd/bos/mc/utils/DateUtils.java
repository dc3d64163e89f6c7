package kd.bos.mc.utils;

public class DateUtils {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Milliseconds in the given number of days.
     */
    public static long getDayTimestamp(int days) {
        return days * DAY_MILLIS;
    }
}
