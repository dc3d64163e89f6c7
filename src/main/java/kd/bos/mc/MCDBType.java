package kd.bos.mc;

import java.util.Arrays;

/**
 * Database types the management centre connects to: display name (the value of field dbtype), login type code,
 * default port and instance, and whether an instance must be given and cluster addresses are supported.
 */
public enum MCDBType {
    MYSQL("MySQL", 1, 3306, "mysql", false, true),
    POSTGRESQL("PostgreSQL", 2, 5432, "postgres", true, true),
    ORACLE("Oracle", 3, 1521, "orcl", true, false),
    SQLSERVER("SQLServer", 4, 1433, "master", false, false);

    private final String dbName;
    private final int dbType;
    private final int dbPort;
    private final String dbInstance;
    private final boolean mustInputInstance;
    private final boolean supportedCluster;

    MCDBType(String dbName, int dbType, int dbPort, String dbInstance, boolean mustInputInstance,
        boolean supportedCluster) {
        this.dbName = dbName;
        this.dbType = dbType;
        this.dbPort = dbPort;
        this.dbInstance = dbInstance;
        this.mustInputInstance = mustInputInstance;
        this.supportedCluster = supportedCluster;
    }

    /**
     * The type of a dbtype field value, or null.
     */
    public static MCDBType getByDbName(String dbName) {
        return Arrays.stream(values()).filter(t -> t.dbName.equalsIgnoreCase(dbName)).findFirst().orElse(null);
    }

    /**
     * The type named by a tenant's data configuration (its mcdbtype), else the one of its login type code.
     *
     * @throws IllegalArgumentException when no supported type has either
     */
    public static MCDBType getByDbType(String mcDbType, int dbType) {
        return Arrays.stream(values()).filter(t -> t.name().equalsIgnoreCase(mcDbType) || t.dbName.equalsIgnoreCase(mcDbType))
            .findFirst().orElseGet(() -> Arrays.stream(values()).filter(t -> t.dbType == dbType).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                    String.format("不支持的数据库类型(%s, %s)", mcDbType, dbType))));
    }

    public String getDbName() {
        return dbName;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbInstance() {
        return dbInstance;
    }

    public boolean mustInputInstance() {
        return mustInputInstance;
    }

    /**
     * Whether the management centre creates databases of this type itself (MySQL and PostgreSQL).
     */
    public boolean isSupportedCreate() {
        return this == MYSQL || this == POSTGRESQL;
    }

    public boolean isSupportedCluster() {
        return supportedCluster;
    }
}
