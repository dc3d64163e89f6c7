package kd.bos.mc.mode;

import java.util.List;

/**
 * A database on a database server: its instance and schema. As a database of a data centre also: the connection it is
 * on (dbId), its name, the shard keys it holds (their numbers, ids, and for an archive database its archive key number),
 * whether it is read-only, archive or blue-green metadata, its load factor, and its state as last tested (status "0"
 * testing, "1" not created, "2" there, else an error; exist). The grid row it came from is kept for the write-back.
 */
public class DataBase {
    private String dbinstance;
    private String dbschema;
    private long dcId;
    private long dbId;
    private String dbName;
    private List<String> ids;
    private List<Long> splitList;
    private boolean readOnly;
    private boolean archiveDb;
    private boolean blueGreen;
    private String loadfactor;
    private boolean exist;
    private String status;
    private String currentEntry;
    private int rowInEntry;

    public String getDbinstance() {
        return dbinstance;
    }

    public void setDbinstance(String dbinstance) {
        this.dbinstance = dbinstance;
    }

    public String getDbschema() {
        return dbschema;
    }

    public void setDbschema(String dbschema) {
        this.dbschema = dbschema;
    }

    public long getDcId() {
        return dcId;
    }

    public void setDcId(long dcId) {
        this.dcId = dcId;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public List<Long> getSplitList() {
        return splitList;
    }

    public void setSplitList(List<Long> splitList) {
        this.splitList = splitList;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = Boolean.TRUE.equals(readOnly);
    }

    public boolean isArchiveDb() {
        return archiveDb;
    }

    public void setArchiveDb(boolean archiveDb) {
        this.archiveDb = archiveDb;
    }

    public boolean isBlueGreen() {
        return blueGreen;
    }

    public void setBlueGreen(boolean blueGreen) {
        this.blueGreen = blueGreen;
    }

    public String getLoadfactor() {
        return loadfactor;
    }

    public void setLoadfactor(String loadfactor) {
        this.loadfactor = loadfactor;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrentEntry() {
        return currentEntry;
    }

    public void setCurrentEntry(String currentEntry) {
        this.currentEntry = currentEntry;
    }

    public int getRowInEntry() {
        return rowInEntry;
    }

    public void setRowInEntry(int rowInEntry) {
        this.rowInEntry = rowInEntry;
    }
}
