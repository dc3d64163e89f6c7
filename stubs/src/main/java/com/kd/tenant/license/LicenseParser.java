// Stand-in for the licence library's reader of licence files. A licence file is a JSON object naming its serial
// number ("sn") and kind ("type": "gray" for a gray licence) around its signed body ("data", "sign"). The stand-in
// reads that envelope but holds no key to verify a signature with, so it accepts no licence: parse always refuses.
package com.kd.tenant.license;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class LicenseParser {

    /** The serial number the file names (not verified). */
    public static String getSn(String content) throws LicenseException {
        return envelope(content).getString("sn");
    }

    /** Whether the file says it is a gray licence (not verified); false for what is no licence file. */
    public static boolean isGray(String content) {
        try {
            return "gray".equals(envelope(content).getString("type"));
        } catch (LicenseException e) {
            return false;
        }
    }

    /** The licences of a file whose signature is verified: the stand-in verifies none. */
    public static List<License> parse(String content) throws LicenseException {
        JSONObject file = envelope(content);
        if (file.getString("data") == null || file.getString("sign") == null) {
            throw new LicenseException("licence file " + file.getString("sn") + " has no signed body");
        }
        throw new LicenseException("signature of licence file " + file.getString("sn") + " not verified");
    }

    private static JSONObject envelope(String content) throws LicenseException {
        Object parsed;
        try {
            parsed = content == null ? null : JSON.parse(content);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (!(parsed instanceof JSONObject) || ((JSONObject) parsed).getString("sn") == null) {
            throw new LicenseException("not a licence file");
        }
        return (JSONObject) parsed;
    }
}
