// Stand-in for the host platform's data-entity string helper.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Whether a value's text is not blank (a null value is blank). */
    public static boolean isNotBlank(Object o) {
        return o != null && isNotBlank(o.toString());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNumeric(String s) {
        return !isEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** A mainland mobile number: eleven digits starting with 1, optionally behind +86. */
    public static boolean isPhoneNumberValid(String phone) {
        return phone != null && phone.matches("^(\\+86-?)?1\\d{10}$");
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The text from the index on; null for null. */
    public static String substring(String s, int start) {
        return s == null ? null : s.substring(Math.max(0, start));
    }
}
