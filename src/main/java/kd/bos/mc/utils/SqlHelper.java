package kd.bos.mc.utils;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * JDBC access to the server of a database connection (mc_dbconnection_entity): its type, addresses (ip and port,
 * or the cluster rows), user and encrypted password.
 */
public class SqlHelper {
    private static final Logger LOGGER = LoggerBuilder.getLogger(SqlHelper.class);
    private static final int LOGIN_TIMEOUT_SECONDS = 10;

    private final MCDBType type;
    private final String addresses;
    private final String user;
    private final String password;

    public SqlHelper(DynamicObject db) {
        this.type = MCDBType.getByDbName(db.getString("dbtype"));
        this.addresses = MCDBAddress.toString(db, false);
        this.user = db.getString("username");
        this.password = Encrypters.decode(db.getString("password"));
    }

    /**
     * Connects to the instance and tells why that fails; empty when it succeeds.
     */
    public String getErrorMessage(String instance) {
        try (Connection ignored = connect(instance)) {
            return StringUtils.getEmpty();
        } catch (SQLException e) {
            return e.getMessage();
        }
    }

    /**
     * Whether the instance (none when empty) can be connected to and holds the schema (none when empty). A failure
     * gives false when quiet, else it is thrown.
     */
    public boolean dbExists(String instance, String schema, boolean quiet) {
        if (StringUtils.isEmpty(instance)) {
            return false;
        }
        try (Connection connection = connect(instance)) {
            return StringUtils.isEmpty(schema) || connection.getMetaData().getSchemas(null, schema).next();
        } catch (SQLException e) {
            if (!quiet) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            LOGGER.info("database {} on {} is not reachable: {}", instance, addresses, e.getMessage());
            return false;
        }
    }

    /**
     * The names (lower case) of the stored procedures and functions of the instance, in the schema where one is
     * given.
     */
    public Set<String> getProcedures(String instance, String schema) throws SQLException {
        Set<String> names = new HashSet<>();
        String schemaPattern = StringUtils.isEmpty(schema) ? null : schema;
        try (Connection connection = connect(instance);
             ResultSet procedures = connection.getMetaData().getProcedures(null, schemaPattern, "%");
             ResultSet functions = connection.getMetaData().getFunctions(null, schemaPattern, "%")) {
            while (procedures.next()) {
                names.add(procedures.getString("PROCEDURE_NAME").toLowerCase());
            }
            while (functions.next()) {
                names.add(functions.getString("FUNCTION_NAME").toLowerCase());
            }
        }
        return names;
    }

    /**
     * Creates the database (instance) on the server, through its default one, with the schema in it where one is
     * given; only MySQL and PostgreSQL.
     */
    public void createDatabase(String instance, String schema) throws SQLException {
        if (!type.isSupportedCreate()) {
            throw new SQLException("cannot create a database on " + type.getDbName());
        }
        String quote = type == MCDBType.POSTGRESQL ? "\"" : "`";
        try (Connection connection = connect(type.getDbInstance()); Statement st = connection.createStatement()) {
            st.execute("CREATE DATABASE " + quote + instance.replace(quote, "") + quote);
        }
        if (type == MCDBType.POSTGRESQL && StringUtils.isNotEmpty(schema)) {
            try (Connection connection = connect(instance); Statement st = connection.createStatement()) {
                st.execute("CREATE SCHEMA IF NOT EXISTS " + quote + schema.replace(quote, "") + quote);
            }
        }
    }

    /**
     * The tables of the instance (in the schema where one is given) that have at least the rows given, as the server's
     * statistics count them, biggest first: their name, rows and size in bytes (the database's name and type set too).
     */
    public List<BigTable> getBigTables(String instance, String schema, long minRows) throws SQLException {
        String owner = StringUtils.isEmpty(schema) ? null : schema;
        String sql;
        switch (type) {
            case POSTGRESQL:
                owner = owner == null ? "public" : owner;
                sql = "SELECT c.relname, c.reltuples::bigint, pg_total_relation_size(c.oid) FROM pg_class c"
                    + " JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.relkind = 'r' AND n.nspname = ?"
                    + " AND c.reltuples >= ? ORDER BY c.reltuples DESC";
                break;
            case ORACLE:
                owner = owner == null ? user.toUpperCase() : owner;
                sql = "SELECT t.TABLE_NAME, t.NUM_ROWS, t.BLOCKS * 8192 FROM ALL_TABLES t WHERE t.OWNER = ?"
                    + " AND t.NUM_ROWS >= ? ORDER BY t.NUM_ROWS DESC";
                break;
            case SQLSERVER:
                owner = owner == null ? "dbo" : owner;
                sql = "SELECT t.name, SUM(p.rows), SUM(a.pages) * 8192 FROM sys.tables t"
                    + " JOIN sys.schemas s ON s.schema_id = t.schema_id JOIN sys.partitions p ON p.object_id = t.object_id"
                    + " AND p.index_id IN (0, 1) JOIN (SELECT container_id, SUM(total_pages) AS pages"
                    + " FROM sys.allocation_units GROUP BY container_id) a ON a.container_id = p.partition_id"
                    + " WHERE s.name = ? GROUP BY t.name HAVING SUM(p.rows) >= ? ORDER BY SUM(p.rows) DESC";
                break;
            default:
                owner = owner == null ? instance : owner;
                sql = "SELECT TABLE_NAME, TABLE_ROWS, DATA_LENGTH + INDEX_LENGTH FROM information_schema.TABLES"
                    + " WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' AND TABLE_ROWS >= ? ORDER BY TABLE_ROWS DESC";
                break;
        }
        List<BigTable> tables = new ArrayList<>();
        try (Connection connection = connect(instance);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, owner);
            statement.setLong(2, minRows);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    BigTable table = new BigTable();
                    table.setTableName(rows.getString(1));
                    table.setRows(BigInteger.valueOf(rows.getLong(2)));
                    table.setSize(String.valueOf(rows.getLong(3)));
                    table.setDataBaseName(instance);
                    table.setDataBaseType(type.getDbName());
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    private Connection connect(String instance) throws SQLException {
        DriverManager.setLoginTimeout(LOGIN_TIMEOUT_SECONDS);
        return DriverManager.getConnection(url(instance), user, password);
    }

    private String url(String instance) {
        switch (type) {
            case POSTGRESQL:
                return "jdbc:postgresql://" + addresses + "/" + instance;
            case ORACLE:
                return "jdbc:oracle:thin:@//" + addresses + "/" + instance;
            case SQLSERVER:
                return "jdbc:sqlserver://" + addresses + ";databaseName=" + instance;
            default:
                return "jdbc:mariadb://" + addresses + "/" + instance;
        }
    }
}
