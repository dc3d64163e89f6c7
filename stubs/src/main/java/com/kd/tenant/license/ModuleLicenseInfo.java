// Stand-in for the licence library's module group of a licence: its group, count and lease ranges.
package com.kd.tenant.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ModuleLicenseInfo {
    private String groupNumber;
    private String groupName;
    private int licenseNum;
    private Date beginDate;
    private Date endDate;
    private final List<Map<String, Object>> rentRange = new ArrayList<>();

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getLicenseNum() {
        return licenseNum;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** The lease ranges: count, beginDate, endDate each. */
    public List<Map<String, Object>> getRentRange() {
        return rentRange;
    }
}
