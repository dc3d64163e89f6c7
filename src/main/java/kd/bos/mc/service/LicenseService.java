package kd.bos.mc.service;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The licences of the tenants: the licences imported for a tenant's software code (its signature, mc_license) with the
 * groups they grant (mc_licensedetail). Only licences the licence library accepted are imported.
 */
public class LicenseService {
    /** The licence group of the data centres an OEM edition may enable at once. */
    static final String GROUP_ENABLE_DC = "enabledatacenter";

    /**
     * How many data centres the tenant's licences let an OEM edition enable at once, and whether a licence grants that
     * group at all; without one, none.
     */
    public static Pair<Long, Boolean> getOemLicEnableDataCenterNum(String signature) {
        Long count = getGroupCount(signature, GROUP_ENABLE_DC);
        return new Pair<>(count == null ? 0L : count, count != null);
    }

    /**
     * The count of a licence group that the software code's licences in force (enabled, not expired) grant, summed;
     * null when none grants it.
     */
    static Long getGroupCount(String signature, String groupNumber) {
        Date now = new Date();
        List<Long> licenceIds = QueryServiceHelper.query("mc_license", "id", new QFilter[] {
            new QFilter("softwarecode", "=", signature), new QFilter("enable", "=", "1"), new QFilter("expdate", ">", now)})
            .stream().map(l -> l.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> groups = QueryServiceHelper.query("mc_licensedetail", "count", new QFilter[] {
            new QFilter("licenseid", "in", licenceIds), new QFilter("groupnumber", "=", groupNumber),
            new QFilter("expdate", ">", now)});
        return groups.isEmpty() ? null : groups.stream().mapToLong(g -> g.getLong("count")).sum();
    }
}
