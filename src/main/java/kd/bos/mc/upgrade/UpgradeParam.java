package kd.bos.mc.upgrade;

import java.util.Map;

/**
 * What an upgrade run is asked to do: the cluster, its data centres (ids joined by ','), the upgrade options (by
 * their keys, see UpgradeOption), the patch (a whole package's path and products, or the separate patches), whether
 * the cluster is restarted, the model and the kind of upgrade (UpgradeType's code).
 */
public class UpgradeParam {
    private final long envId;
    private final String dcIds;
    private final Map<String, Object> executeSteps;
    private String path;
    private String productNumber;
    private PatchInfo patchInfo;
    private boolean restartEnv;
    private UpgradeModel upgradeModel = UpgradeModel.ALL;
    private String upgradeType;

    public UpgradeParam(long envId, String dcIds, Map<String, Object> executeSteps) {
        this.envId = envId;
        this.dcIds = dcIds;
        this.executeSteps = executeSteps;
    }

    public UpgradeParam(long envId, String dcIds, String path, String productNumber,
        Map<String, Object> executeSteps) {
        this(envId, dcIds, executeSteps);
        this.path = path;
        this.productNumber = productNumber;
    }

    public long getEnvId() {
        return envId;
    }

    public String getDcIds() {
        return dcIds;
    }

    public Map<String, Object> getExecuteSteps() {
        return executeSteps;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public boolean isRestartEnv() {
        return restartEnv;
    }

    public void setRestartEnv(boolean restartEnv) {
        this.restartEnv = restartEnv;
    }

    public UpgradeModel getUpgradeModel() {
        return upgradeModel;
    }

    public void setUpgradeModel(UpgradeModel upgradeModel) {
        this.upgradeModel = upgradeModel;
    }

    public String getUpgradeType() {
        return upgradeType;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }
}
