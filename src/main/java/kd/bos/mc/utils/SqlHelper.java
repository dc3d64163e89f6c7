package kd.bos.mc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.log.LoggerBuilder;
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
     * Whether the instance can be connected to and holds the schema (none when empty). A failure gives false when
     * quiet, else it is thrown.
     */
    public boolean dbExists(String instance, String schema, boolean quiet) {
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
