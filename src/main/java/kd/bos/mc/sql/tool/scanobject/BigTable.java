package kd.bos.mc.sql.tool.scanobject;

import java.math.BigInteger;

import kd.bos.mc.mode.DataCenter;

/**
 * A big table found in a database of a data centre: its name, rows and size (bytes) as the database server counts
 * them, the database (instance) and its type.
 */
public class BigTable {
    private DataCenter dataCenter;
    private String tableName;
    private BigInteger rows;
    private String size;
    private String dataBaseName;
    private String dataBaseType;

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public BigInteger getRows() {
        return rows;
    }

    public void setRows(BigInteger rows) {
        this.rows = rows;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDataBaseName() {
        return dataBaseName;
    }

    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    public String getDataBaseType() {
        return dataBaseType;
    }

    public void setDataBaseType(String dataBaseType) {
        this.dataBaseType = dataBaseType;
    }
}
