package kd.bos.mc.validate.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

/**
 * Checks a customized (or exclusive) separate patch against the data centres to upgrade: it only changes products
 * they have installed.
 */
public class CustomizedPatchParser {
    private final long clusterId;
    private final KdpkgsV2 kdpkgs;

    public CustomizedPatchParser(long clusterId, KdpkgsV2 kdpkgs) {
        this.clusterId = clusterId;
        this.kdpkgs = kdpkgs;
    }

    /** Throws UpdateException naming each data centre and the products of the patch it has not installed. */
    public void check(List<Long> dcIds) {
        Set<String> products = kdpkgs.getProducts().stream().map(p -> p.getNumber()).collect(Collectors.toSet());
        Map<String, Map<String, String>> installed = VersionRecordService.loadCurrentVersions(dcIds, products);
        List<String> lacking = new ArrayList<>();
        for (Long dcId : dcIds) {
            Map<String, String> versions = installed.getOrDefault(String.valueOf(dcId), Map.of());
            products.stream().filter(p -> !versions.containsKey(p)).forEach(p -> lacking.add(dcId + ":" + p));
        }
        if (!lacking.isEmpty()) {
            throw new UpdateException(String.format(ResManager.loadKDString("集群%1$d的数据中心未安装定制包的产品：%2$s",
                "CustomizedPatchParser_0", "bos-mc-formplugin"), clusterId, String.join(", ", lacking)));
        }
    }
}
