package kd.bos.mc.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.upgrade.UpgradeVersionService;
import kd.bos.mc.version.VersionRecordService;

public class UpgradeRecordService {

    /**
     * Writes the text to a new temporary file named fileName, in a folder of the cluster's own.
     */
    public static File exportList(String fileName, String content, long clusterId) throws IOException {
        Path dir = Files.createTempDirectory("mc-export-" + clusterId + "-");
        return Files.writeString(dir.resolve(fileName), content, StandardCharsets.UTF_8).toFile();
    }

    /**
     * Whether the records of separate patches ("&lt;product&gt;#__&lt;version&gt;", the version each product had to
     * have) agree with what the cluster's app store ("app") or static resources ("rs") have installed, for the
     * products upgraded (by number, with their new versions); null when they do, else the products that differ.
     */
    public static ErrorCode upgradeRecordValidate(long envId, Map<String, String> products, Set<String> records,
        String target, int productType) {
        Map<String, String> current = VersionRecordService.loadClusterCurrentVersions(envId,
            "app".equals(target) ? UpgradeVersionService.APPSTORE : UpgradeVersionService.STATIC_RESOURCE,
            products.keySet());
        List<String> lines = differences("", products, records, current);
        return lines.isEmpty() ? null : new ErrorCode("app".equals(target) ? "upgrade_app_records"
            : "upgrade_rs_records", title() + String.join("\n", lines));
    }

    /**
     * Whether the records of separate patches agree with what each data centre has installed; null when they do,
     * else the data centres and products that differ.
     */
    public static ErrorCode upgradeRecordValidate(List<Long> dcIds, Map<String, String> products, Set<String> records,
        int productType) {
        Map<String, Map<String, String>> current = VersionRecordService.loadCurrentVersions(dcIds, products.keySet());
        List<String> lines = new ArrayList<>();
        for (Long dcId : dcIds) {
            lines.addAll(differences(String.format(ResManager.loadKDString("数据中心%s：", "UpgradeRecordService_0",
                "bos-mc-formplugin"), dcId), products, records, current.getOrDefault(String.valueOf(dcId), Map.of())));
        }
        return lines.isEmpty() ? null : new ErrorCode("upgrade_dc_records", title() + String.join("\n", lines));
    }

    private static String title() {
        return ResManager.loadKDString("以下产品的当前版本与补丁包的回迁记录不一致：\n", "UpgradeRecordService_1",
            "bos-mc-formplugin");
    }

    private static List<String> differences(String prefix, Map<String, String> products, Set<String> records,
        Map<String, String> current) {
        List<String> lines = new ArrayList<>();
        for (String record : records) {
            String product = record.substring(0, record.indexOf("#__"));
            String version = record.substring(record.indexOf("#__") + 3);
            if (products.containsKey(product) && !version.equals(current.get(product))) {
                lines.add(prefix + String.format(ResManager.loadKDString("产品【%1$s】记录V%2$s，当前V%3$s",
                    "UpgradeRecordService_2", "bos-mc-formplugin"), product, version, current.get(product)));
            }
        }
        return lines;
    }
}
