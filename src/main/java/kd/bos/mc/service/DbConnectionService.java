package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCDBType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DbConnectionService {
    private static final String ENTITY = "mc_dbconnection_entity";
    private static final int MIN_LENGTH = 8;

    /**
     * Ids of the database connections whose password is weak: shorter than eight characters, or made of fewer than
     * three of upper case, lower case, digits and other characters.
     */
    public static List<Long> getWeakPsdDbIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject db : BusinessDataServiceHelper.load(ENTITY, "id,password", null)) {
            String password = Encrypters.decode(db.getString("password"));
            if (isWeak(password)) {
                ids.add(db.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The database connection with the id, or null.
     */
    public static DynamicObject getDbConnection(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * The type of the database connection with the id, or null.
     */
    public static MCDBType getMCDBType(long id) {
        DynamicObject db = getDbConnection(id);
        return db == null ? null : MCDBType.getByDbName(db.getString("dbtype"));
    }

    /**
     * The database connections with these ids, with their cluster addresses.
     */
    public static DynamicObject[] getDbConnections(Set<Object> ids) {
        return BusinessDataServiceHelper.load(ENTITY, "", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * The clusters whose Monitor configuration uses the database.
     */
    public static DynamicObjectCollection getUsedEnvList(Long dbId) {
        return QueryServiceHelper.query("mc_environment_entity", "name",
            new QFilter[] {new QFilter("monitordb", "=", dbId)});
    }

    /**
     * The ids of the data centres with a database on this connection.
     */
    public static List<Long> getUsedDcIds(Long dbId) {
        return Arrays.stream(BusinessDataServiceHelper.load("mc_datacenter_entity", "id,entryentity.dbsource", null))
            .filter(dc -> dc.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(db -> db.getLong("dbsource") == dbId))
            .map(dc -> dc.getLong("id")).collect(Collectors.toList());
    }

    private static boolean isWeak(String password) {
        if (password == null || password.length() < MIN_LENGTH) {
            return true;
        }
        int kinds = 0;
        kinds += password.matches(".*[A-Z].*") ? 1 : 0;
        kinds += password.matches(".*[a-z].*") ? 1 : 0;
        kinds += password.matches(".*[0-9].*") ? 1 : 0;
        kinds += password.matches(".*[^A-Za-z0-9].*") ? 1 : 0;
        return kinds < 3;
    }
}
