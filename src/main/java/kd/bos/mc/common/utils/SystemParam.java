package kd.bos.mc.common.utils;

/**
 * Settings of the management centre read from the system configuration.
 */
public class SystemParam {

    /**
     * The url of the guard page; empty when none is configured.
     */
    public static String getCosmicGuard() {
        return System.getProperty("mc.cosmicguard.url", "");
    }

    /**
     * Whether saving a database connection tests it first; true unless mc.dbconnection.check is false.
     */
    public static boolean isMcNeedCheckDbConnection() {
        return Boolean.parseBoolean(System.getProperty("mc.dbconnection.check", "true"));
    }
}
