package kd.bos.mc.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.util.StringUtils;

/**
 * The software code (signature) of a tenant, which its licences are issued to.
 */
public class LicenseUtil {

    /**
     * The tenant's software code: the one it has, else one made from its number and creation time (the first 20
     * hexadecimal digits of their SHA-256, upper case), which then stays whatever the number becomes.
     */
    public static String generateSignature(String billno, String createTime, String currentSignature) {
        if (StringUtils.isNotEmpty(currentSignature)) {
            return currentSignature;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((billno + "|" + createTime).getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                code.append(String.format("%02X", digest[i]));
            }
            return code.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
