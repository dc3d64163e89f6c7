/*
 * Runs a big-table scan as a scheduled job. It turns the dcIds param into longs and scans their
 * databases through ScanBigTableServiceHelper. It then builds an mc_scan_big_table record from the
 * job params, with the data centres and one entry row per table, saves it and feeds back the table
 * count. A failed database read stops the job before anything is saved.
 */
package kd.bos.mc.upgrade.pre.task;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.upgrade.pre.helper.PreUpgradeServiceHelper;
import kd.bos.mc.upgrade.pre.helper.ScanBigTableServiceHelper;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The job of a big-table scan: scans the databases of its data centres (dcIds) and keeps the scan (mc_scan_big_table,
 * with the big tables found) and its record; it tells how many it found.
 */
public class ScanBigTableTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Each id is cast to Number and read through longValue, so Integer and Long values both
        // work.
        List<Long> dcIds = ((List<?>) params.get("dcIds")).stream().map(id -> ((Number) id).longValue())
            .collect(Collectors.toList());
        List<BigTable> tables;
        try {
            tables = ScanBigTableServiceHelper.scan(dcIds);
        } catch (SQLException e) {
            throw new KDException(String.format(ResManager.loadKDString("扫描数据库失败：%s", "ScanBigTableTask_0",
                "bos-mc-formplugin"), e.getMessage()));
        }
        DynamicObject scan = PreUpgradeServiceHelper.newTask("mc_scan_big_table", params, "0");
        scan.set("datacenters", dcIds);
        for (BigTable table : tables) {
            DynamicObject row = scan.getDynamicObjectCollection("entryentity").addNew();
            row.set("dc", table.getDataCenter().getCenterId());
            row.set("tablename", table.getTableName());
            row.set("count", table.getRows());
            row.set("size", table.getSize());
            row.set("db", table.getDataBaseName());
            row.set("dbtype", table.getDataBaseType());
        }
        SaveServiceHelper.save(new DynamicObject[] {scan});
        // Counts the tables found across all the data centres; zero when none reach the row
        // threshold.
        feedbackCustomdata(Collections.singletonMap("count", tables.size()));
    }
}
