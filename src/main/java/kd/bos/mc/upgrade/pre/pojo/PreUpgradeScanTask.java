package kd.bos.mc.upgrade.pre.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.sql.tool.scanobject.BigTable;

/**
 * A big-table scan of the pre-upgrade: the data centres it scans and the big tables it found.
 */
public class PreUpgradeScanTask extends PreUpgradeTask {
    private List<Long> dcIds;
    private List<BigTable> scanResults = new ArrayList<>();

    public List<Long> getDcIds() {
        return dcIds;
    }

    public void setDcIds(List<Long> dcIds) {
        this.dcIds = dcIds;
    }

    public List<BigTable> getScanResults() {
        return scanResults;
    }

    public void setScanResults(List<BigTable> scanResults) {
        this.scanResults = scanResults;
    }
}
