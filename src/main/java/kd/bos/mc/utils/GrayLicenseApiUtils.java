package kd.bos.mc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseParser;

import kd.bos.mc.license.LicenseSource;

/**
 * The gray licences of a software code: downloaded from its licence source, or read from a gray licence file, as the
 * licence library verifies them.
 */
public class GrayLicenseApiUtils {

    public static List<License> getLicenses(LicenseSource source, String softwareCode) throws Exception {
        JSONObject request = new JSONObject();
        request.put("softwarecode", softwareCode);
        request.put("source", source.getValue());
        List<License> licences = new ArrayList<>();
        for (Map<String, Object> file : LicenseUtil.download("/licence/gray", request)) {
            licences.addAll(getLicenses(String.valueOf(file.get("content"))));
        }
        return licences;
    }

    public static List<License> getLicenses(String licContent) throws Exception {
        return LicenseParser.parse(licContent);
    }
}
