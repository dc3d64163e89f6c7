package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
