package kd.bos.mc.utils;

/**
 * Masks personal data for display.
 */
public class DataDesensitizedUtil {

    /**
     * The phone number with its middle four digits masked (138****1234).
     */
    public static String desensitizedPhoneNumber(String phone) {
        return UserUtils.getSensitivePhone(phone);
    }
}
