package kd.bos.mc.common.utils;

/**
 * Helpers of versions.
 */
public class Tools {

    /**
     * Compares two versions of numbers joined by '.' part by part, a missing part counting 0 ("6.0" = "6.0.0"):
     * above 0 when the first is higher, 0 when they are equal, below 0 when it is lower.
     */
    public static int compareVersion(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            long part1 = i < parts1.length ? Long.parseLong(parts1[i].trim()) : 0;
            long part2 = i < parts2.length ? Long.parseLong(parts2[i].trim()) : 0;
            if (part1 != part2) {
                return Long.compare(part1, part2);
            }
        }
        return 0;
    }
}
