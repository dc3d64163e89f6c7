package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mc.mode.ProductInfo;

/**
 * The separate patches chosen for an upgrade: their paths in the warehouse, the products they bring (by number) and
 * their records ("&lt;product&gt;#__&lt;version&gt;", the versions they were made upon).
 */
public class PatchInfo {
    private final List<String> paths = new ArrayList<>();
    private final Map<String, ProductInfo> productInfo = new LinkedHashMap<>();
    private final Set<String> records = new LinkedHashSet<>();

    public List<String> getPaths() {
        return paths;
    }

    public Map<String, ProductInfo> getProductInfo() {
        return productInfo;
    }

    public Set<String> getRecords() {
        return records;
    }
}
