/*
 * Reads and prepares big-table scan records and does the scan itself. getScanTaskId finds a
 * cluster's latest scan, and genScanTaskId draws an id for a new one. scan loads each chosen data
 * centre, walks its database entries and, for each distinct source, instance and schema, asks
 * SqlHelper for the tables holding at least SystemParam.getBigTableRows() rows, tagging each table
 * with its data centre. Results come in data-centre order, then entry order.
 */
package kd.bos.mc.upgrade.pre.helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The big-table scans of the pre-upgrade (mc_scan_big_table).
 */
public class ScanBigTableServiceHelper {
    /**
     * The entry collections of a data-centre record that list its databases; scan reads them in
     * this order.
     */
    private static final String[] DB_ENTRIES = {"entryentity", "entryentitya", "entryentityb"};

    /**
     * The id of the cluster's latest scan, null when it has none.
     */
    public static Long getScanTaskId(Long clusterId) {
        DynamicObjectCollection scans = QueryServiceHelper.query("mc_scan_big_table", "id",
            new QFilter("cluster", "=", clusterId).toArray(), "id desc");
        // With ids sorted descending, the first row has the highest id and is taken as the latest
        // scan.
        return scans.isEmpty() ? null : scans.get(0).getLong("id");
    }

    public static long genScanTaskId() {
        return DB.genLongId("t_mc_scan_big_table");
    }

    /**
     * The big tables (at least SystemParam.getBigTableRows() rows) of the databases of the data centres, each
     * database once, read on their servers.
     */
    public static List<BigTable> scan(List<Long> dcIds) throws SQLException {
        List<BigTable> tables = new ArrayList<>();
        for (Long dcId : dcIds) {
            DynamicObject dc = BusinessDataServiceHelper.loadSingle(dcId, "mc_datacenter_entity");
            // The key set is made anew for each data centre, so repeats are skipped only within
            // one data centre.
            Set<String> scanned = new LinkedHashSet<>();
            for (String entry : DB_ENTRIES) {
                for (DynamicObject db : dc.getDynamicObjectCollection(entry)) {
                    DynamicObject source = db.getDynamicObject("dbsource");
                    String instance = db.getString("dbinstance");
                    // A row without dbsource is skipped, and add returns false for a key seen
                    // before. For example, source 7, instance a and schema s listed under both
                    // entryentity and entryentityb give "7/a/s" twice, and only the first is
                    // scanned.
                    if (source == null || !scanned.add(source.getPkValue() + "/" + instance + "/" + db.getString("dbschema"))) {
                        continue;
                    }
                    for (BigTable table : new SqlHelper(source).getBigTables(instance, db.getString("dbschema"),
                        SystemParam.getBigTableRows())) {
                        table.setDataCenter(DataCenterService.getDataCenterById(dcId));
                        tables.add(table);
                    }
                }
            }
        }
        return tables;
    }
}
