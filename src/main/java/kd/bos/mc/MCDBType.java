package kd.bos.mc;

/**
 * The database types the management centre supports: the tenant data configuration names one by its type key
 * (mcdbtype) and its type code (dbtype).
 */
public enum MCDBType {
    MYSQL("mysql", 1, "MySQL"),
    ORACLE("oracle", 2, "Oracle"),
    SQLSERVER("sqlserver", 3, "SQLServer"),
    POSTGRESQL("postgresql", 4, "PostgreSQL"),
    DM("dm", 5, "DM");

    private final String mcDbType;
    private final int dbType;
    private final String dbName;

    MCDBType(String mcDbType, int dbType, String dbName) {
        this.mcDbType = mcDbType;
        this.dbType = dbType;
        this.dbName = dbName;
    }

    /**
     * The type with the given type key and code.
     *
     * @throws IllegalArgumentException when no supported type has them
     */
    public static MCDBType getByDbType(String mcDbType, int dbType) {
        for (MCDBType type : values()) {
            if (type.mcDbType.equalsIgnoreCase(mcDbType) && type.dbType == dbType) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("不支持的数据库类型(%s, %s)", mcDbType, dbType));
    }

    public String getDbName() {
        return dbName;
    }
}
