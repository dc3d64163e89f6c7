package kd.bos.mc.common.utils;

import java.util.Objects;

import kd.bos.mc.service.SelfConfService;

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
     * From how many rows on the pre-upgrade's scan counts a table as big; mc.bigtable.rows, default 1,000,000.
     */
    public static long getBigTableRows() {
        return Long.parseLong(System.getProperty("mc.bigtable.rows", "1000000"));
    }

    /**
     * Whether saving a database connection tests it first; true unless mc.dbconnection.check is false.
     */
    public static boolean isMcNeedCheckDbConnection() {
        return Boolean.parseBoolean(System.getProperty("mc.dbconnection.check", "true"));
    }

    /**
     * Whether an export is shown in the file-detail dialog rather than downloaded; false unless
     * mc.download.showdetail is true.
     */
    public static boolean isDirectShowDownloadFileDetail() {
        return Boolean.parseBoolean(System.getProperty("mc.download.showdetail", "false"));
    }

    /**
     * Gives the host's Redis connections (its page and session caches) their default timeout, in milliseconds, unless
     * redis.timeout is already set.
     */
    public static void setRedisDefaultTimeout() {
        if (System.getProperty("redis.timeout") == null) {
            System.setProperty("redis.timeout", "5000");
        }
    }

    /**
     * Whether clusters may deploy blue-green (a blue cluster with its green one); true when mc.bgdeploy.enable is.
     */
    public static boolean isBgDeployEnable() {
        return Boolean.parseBoolean(System.getProperty("mc.bgdeploy.enable", "false"));
    }

    /**
     * Whether the cluster page shows its advanced parameters; true when mc.advanced.params.show is.
     */
    public static boolean isShowAdvancedParamsPanel() {
        return Boolean.parseBoolean(System.getProperty("mc.advanced.params.show", "false"));
    }

    /**
     * The default encrypter class set for the whole system (kd.bos.encrypt.default); empty when none is.
     */
    public static String getKdBosEncryptDefault() {
        return System.getProperty("kd.bos.encrypt.default", "");
    }

    /**
     * The key manager class set for the whole system (kd.bos.encrypt.keyManager); empty when none is.
     */
    public static String getKdBosEncryptKeyManager() {
        return System.getProperty("kd.bos.encrypt.keyManager", "");
    }

    /**
     * The custom encryption parameters set for the whole system (kd.bos.encrypt.CustEncryptConfig); empty when none
     * are.
     */
    public static String getKdBosEncryptCustomEncryptConfig() {
        return System.getProperty("kd.bos.encrypt.CustEncryptConfig", "");
    }

    /**
     * The address of the management centre's pages (the self configuration's mcserviceurl); empty when none is set.
     */
    public static String getDomainContextUrl() {
        return Objects.toString(SelfConfService.getMCSelfConf("mcserviceurl"), "");
    }

    /**
     * The numbers of further products released as separate applications (mc.sep.products, joined by ','); empty
     * when none are set.
     */
    public static String getSepProductList() {
        return System.getProperty("mc.sep.products", "");
    }

    /**
     * The user with which the management centre logs in to the services of the clusters it manages
     * (mc.mservice.user); empty when none is set.
     */
    public static String getMserviceUser() {
        return System.getProperty("mc.mservice.user", "");
    }

    /**
     * The password of that user (mc.mservice.password); empty when none is set.
     */
    public static String getMservicePassword() {
        return System.getProperty("mc.mservice.password", "");
    }

    /**
     * Whether the data-centre dialog offers to create its databases; true unless mc.dc.createdb is false.
     */
    public static boolean getMcDcCreateDb() {
        return Boolean.parseBoolean(System.getProperty("mc.dc.createdb", "true"));
    }

    /**
     * The region of the environment the data centres run in (mc.env.region, an EnvRegion name); empty: the default.
     */
    public static String getEnvRegion() {
        return System.getProperty("mc.env.region", "");
    }

    /**
     * Whether the management centre is deployed lightweight, without servers of the cluster's own to check
     * (mc.lightweight.deploy, default false).
     */
    public static boolean isLightWeightDeploy() {
        return Boolean.parseBoolean(System.getProperty("mc.lightweight.deploy", "false"));
    }

    /**
     * Whether the check of the third-party dependency packages before an upgrade is switched off
     * (mc.dependency.validator.close, default false).
     */
    public static boolean isCloseDependencyValidator() {
        return Boolean.parseBoolean(System.getProperty("mc.dependency.validator.close", "false"));
    }

    /**
     * The kind of tenants the management centre serves (mc.tenant.type; a value starting with "public" for the public
     * cloud's); empty by default.
     */
    public static String getTenantType() {
        return System.getProperty("mc.tenant.type", "");
    }

    /** Whether the management centre is run by the operations staff, who add temporary licences (mc.devops). */
    public static boolean isDevOps() {
        return Boolean.parseBoolean(System.getProperty("mc.devops", "false"));
    }

    /**
     * The product tags of the platform's two product lines (mc.license.platformtags, joined by ','); empty when none
     * are set.
     */
    public static String getLicensePlatformTags() {
        return System.getProperty("mc.license.platformtags", "");
    }

    /** The address of the licence servers (mc.license.url); empty when none is set. */
    public static String getLicenseUrl() {
        return System.getProperty("mc.license.url", "");
    }
}
