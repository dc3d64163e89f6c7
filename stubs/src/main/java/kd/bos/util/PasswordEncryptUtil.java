// Stand-in for the host platform's password hashing: a random salt and SHA-256, stored as "salt$hash".
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

public class PasswordEncryptUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getEncryptePasswordWithSalt(String password) {
        byte[] salt = new byte[8];
        RANDOM.nextBytes(salt);
        String saltHex = HexFormat.of().formatHex(salt);
        return saltHex + "$" + hash(saltHex, password);
    }

    /** True when the plain password hashes to the stored "salt$hash". */
    public static boolean checkPassword(String password, String encrypted) {
        if (password == null || encrypted == null || encrypted.indexOf('$') < 0) {
            return false;
        }
        String salt = encrypted.substring(0, encrypted.indexOf('$'));
        return encrypted.equals(salt + "$" + hash(salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
