package kd.bos.mc.validate.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.util.StringUtils;

/**
 * What the pre-upgrade checks look at: the cluster, its upgrade options (by their keys), the data centres chosen,
 * the patches chosen (their paths in the warehouse and products) and the custom dependency packages chosen.
 */
public class ValidateContext {
    private final long clusterId;
    private final Map<String, Object> upgradeOptions;
    private List<Long> dcIds = new ArrayList<>();
    private PatchType patchType = new PatchType(0);
    private List<String> paths = new ArrayList<>();
    private List<String> cusFileNames = new ArrayList<>();

    public ValidateContext(long clusterId, Map<String, Object> upgradeOptions) {
        this.clusterId = clusterId;
        this.upgradeOptions = upgradeOptions;
    }

    /** The data centres by their ids joined by ','. */
    public void initDataCenter(String dcIds) {
        this.dcIds = CommonUtils.getIds(dcIds);
    }

    /** The data centres: the ids given, else those joined by ',' in strDcId. */
    public void initDataCenter(List<Long> dcIds, String strDcId) {
        this.dcIds = dcIds != null ? dcIds : CommonUtils.getIds(strDcId);
    }

    public void initPatchInfo(PatchType patchType, List<String> paths, List<String> products) {
        this.patchType = patchType;
        this.paths = paths;
    }

    /** The patches by their paths joined by ','. */
    public void initPatchInfo(PatchType patchType, String path, String products) {
        initPatchInfo(patchType, StringUtils.isEmpty(path) ? new ArrayList<>() : Arrays.asList(path.split(",")),
            null);
    }

    /** The custom dependency packages chosen, joined by ',' (",a.jar,b.jar,"). */
    public void setCusFileNames(String cusFileNames) {
        this.cusFileNames = StringUtils.isEmpty(cusFileNames) ? new ArrayList<>() : Arrays.stream(cusFileNames.split(","))
            .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    public long getClusterId() {
        return clusterId;
    }

    public Map<String, Object> getUpgradeOptions() {
        return upgradeOptions;
    }

    public List<Long> getDcIds() {
        return dcIds;
    }

    public PatchType getPatchType() {
        return patchType;
    }

    public List<String> getPaths() {
        return paths;
    }

    public List<String> getCusFileNames() {
        return cusFileNames;
    }
}
