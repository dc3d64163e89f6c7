package kd.bos.mc.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCDBType;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.service.DbConnectionService;

/**
 * Tests the databases of a data centre on their servers, in the background: each gets its status ("2" there, "1" not
 * created on a server that answers, "3" the server can't be reached) and whether it exists. One per data centre (a new
 * one: id null or 0), which the dialog polls until it has finished; each run tests those not yet tested.
 */
public class DbStatusUpdater implements Runnable {
    private static final Map<Long, DbStatusUpdater> UPDATERS = new ConcurrentHashMap<>();
    private volatile List<DataBase> dbs;

    public static DbStatusUpdater get(Long dcId) {
        return UPDATERS.computeIfAbsent(dcId == null ? 0L : dcId, id -> new DbStatusUpdater());
    }

    public static void remove(Long dcId) {
        UPDATERS.remove(dcId == null ? 0L : dcId);
    }

    public List<DataBase> getDbs() {
        return dbs;
    }

    /**
     * The databases to test, with those of other rows still being tested (a row given again is tested anew).
     */
    public synchronized void setDbs(List<DataBase> dbs) {
        dbs.forEach(db -> db.setStatus("0"));
        List<DataBase> all = new CopyOnWriteArrayList<>();
        if (this.dbs != null) {
            this.dbs.stream().filter(old -> dbs.stream().noneMatch(db -> sameRow(db, old))).forEach(all::add);
        }
        all.addAll(dbs);
        this.dbs = all;
    }

    private static boolean sameRow(DataBase a, DataBase b) {
        return Objects.equals(a.getCurrentEntry(), b.getCurrentEntry()) && a.getRowInEntry() == b.getRowInEntry();
    }

    /**
     * The access to the database's server, or null when its connection is unknown.
     */
    public SqlHelper getSqlHelper(DataBase db) {
        DynamicObject connection = DbConnectionService.getDbConnection(db.getDbId());
        return connection == null ? null : new SqlHelper(connection);
    }

    /**
     * Whether every database has its status.
     */
    public boolean finished() {
        List<DataBase> tested = dbs;
        return tested == null || tested.stream().noneMatch(db -> "0".equals(db.getStatus()));
    }

    public void clearDbs() {
        dbs = null;
    }

    @Override
    public void run() {
        List<DataBase> tested = dbs;
        if (tested == null) {
            return;
        }
        for (DataBase db : tested) {
            if (!"0".equals(db.getStatus())) {
                continue;
            }
            SqlHelper sqlHelper = getSqlHelper(db);
            boolean exist = sqlHelper != null && sqlHelper.dbExists(db.getDbinstance(), db.getDbschema(), true);
            db.setExist(exist);
            if (exist) {
                db.setStatus("2");
            } else {
                MCDBType type = DbConnectionService.getMCDBType(db.getDbId());
                boolean serverAnswers = sqlHelper != null && type != null
                    && Objects.toString(sqlHelper.getErrorMessage(type.getDbInstance()), "").isEmpty();
                db.setStatus(serverAnswers ? "1" : "3");
            }
        }
    }
}
