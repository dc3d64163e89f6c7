package kd.bos.mc.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

public class CommonUtils {

    /**
     * A flag as the text a configuration keeps: "1" or "0".
     */
    public static String getBooleanValue(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * A flag of any type, read as ObjectUtil.parseBoolean does.
     */
    public static boolean getBoolean(Object value) {
        return ObjectUtil.parseBoolean(value);
    }

    /**
     * True for stored cipher text and for the mask "******" that forms show in place of a stored password.
     */
    /**
     * The ids in a text of ids joined by ',' (blanks skipped).
     */
    public static List<Long> getIds(String ids) {
        return Arrays.stream(ids.split(",")).map(String::trim).filter(id -> !id.isEmpty()).map(Long::valueOf)
            .collect(Collectors.toList());
    }

    /**
     * A duration in milliseconds as people read it: "1小时2分3秒", "2分0秒", "3秒", under a second "0秒".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return ResManager.loadKDString("%1$d小时%2$d分%3$d秒", "CommonUtils_0", "bos-mc-formplugin", hours, minutes,
                seconds % 60);
        }
        if (minutes > 0) {
            return ResManager.loadKDString("%1$d分%2$d秒", "CommonUtils_1", "bos-mc-formplugin", minutes, seconds % 60);
        }
        return ResManager.loadKDString("%d秒", "CommonUtils_2", "bos-mc-formplugin", seconds);
    }

    public static boolean isCipherText(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        return text.matches("^\\*+$") || Encrypters.isEncrypted(text);
    }

    /**
     * The ids joined with commas: [sys, fi] gives "sys,fi"; none gives empty.
     */
    public static String getStringFormIDList(List<String> ids) {
        return ids == null ? "" : String.join(",", ids);
    }

    /**
     * The parts of a comma-separated text, trimmed; none for an empty text.
     */
    public static List<String> getSplitArray(String text) {
        List<String> parts = new ArrayList<>();
        if (StringUtils.isNotEmpty(text)) {
            Arrays.stream(text.split(",")).map(String::trim).forEach(parts::add);
        }
        return parts;
    }

    /**
     * Whether the management centre is deployed lightweight (SystemParam.isLightWeightDeploy).
     */
    public static boolean isLightWeightDeploy() {
        return SystemParam.isLightWeightDeploy();
    }
}
