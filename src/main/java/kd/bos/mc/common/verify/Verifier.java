package kd.bos.mc.common.verify;

import java.util.Arrays;

import kd.bos.util.StringUtils;

/**
 * Checks of form input that throw VerifyException with the message given when they fail.
 */
public class Verifier {

    /**
     * Fails when any of the values is empty.
     */
    public static void isEmpty(String message, String... values) {
        isTrue(message, Arrays.stream(values).anyMatch(StringUtils::isEmpty));
    }

    /**
     * Fails when all the values are empty.
     */
    public static void isAllEmpty(String message, String... values) {
        isTrue(message, Arrays.stream(values).allMatch(StringUtils::isEmpty));
    }

    /**
     * Fails when the condition holds.
     */
    public static void isTrue(String message, boolean condition) {
        if (condition) {
            throw new VerifyException(message);
        }
    }
}
