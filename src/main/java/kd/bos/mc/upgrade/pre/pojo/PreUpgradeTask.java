/*
 * Holds the record fields a pre-upgrade job needs. PreUpgradeContext copies them into the job's
 * params, and the scan and estimate tasks add their own data.
 */
package kd.bos.mc.upgrade.pre.pojo;

import java.util.Date;

/**
 * A task of the pre-upgrade that a job does: its record (id and number), cluster, operator and time.
 */
public class PreUpgradeTask {
    /**
     * Also ends the job number, as in mc_scan_big_table_ followed by pkId.
     */
    private long pkId;
    private String billNo;
    /**
     * Null until set; building a job's params reads its time, so it must be set first.
     */
    private Date date;
    private long clusterId;
    private long operatorId;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }
}
