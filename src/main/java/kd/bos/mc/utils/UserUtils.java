package kd.bos.mc.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.User;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.UserService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The current MC user and its role: the administrator (usertype 7), a guest (usertype 2) or a normal user (1).
 */
public class UserUtils {
    private static final String USER_ENTITY = "mc_new_user";
    private static final String TYPE_NORMAL = "1";
    private static final String TYPE_GUEST = "2";
    private static final String TYPE_ADMIN = "7";

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    private static DynamicObject currentUser() {
        return BusinessDataServiceHelper.loadSingleFromCache(getUserId(), USER_ENTITY);
    }

    private static String getUserType(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, USER_ENTITY);
        return user == null ? "" : user.getString("usertype");
    }

    public static boolean isAdmin() {
        return isAdmin(getUserId());
    }

    public static boolean isAdmin(long userId) {
        return TYPE_ADMIN.equals(getUserType(userId));
    }

    public static boolean isGuestUser() {
        return isGuestUser(getUserId());
    }

    public static boolean isGuestUser(long userId) {
        return TYPE_GUEST.equals(getUserType(userId));
    }

    public static long getAdminId() {
        DynamicObject[] admins = BusinessDataServiceHelper.load(USER_ENTITY, "id",
            new QFilter[] {new QFilter("usertype", "=", TYPE_ADMIN)});
        return admins.length == 0 ? 0L : admins[0].getLong("id");
    }

    public static boolean containsAdmin(List<Long> userIds) {
        return userIds.stream().anyMatch(UserUtils::isAdmin);
    }

    /**
     * The phone with its middle four digits masked, e.g. 138****1234.
     */
    public static String getSensitivePhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    public static User getUser(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, USER_ENTITY);
        if (user == null) {
            return null;
        }
        return new User(userId, user.getString("number"), user.getString("name"), user.getString("phone"));
    }

    public static void setInitialPwdSign(long userId) {
        updateInitialPwdSign(userId, true);
    }

    public static void resetInitialPwdSign(long userId) {
        updateInitialPwdSign(userId, false);
    }

    /**
     * The initial-password flag is kept on the user and on its MC mirror.
     */
    private static void updateInitialPwdSign(long userId, boolean initial) {
        UserService.updateUser(userId, user -> user.set("initialpwd", initial));
    }

    public static boolean isNormalUser() {
        return TYPE_NORMAL.equals(getUserType(getUserId()));
    }

    /**
     * Permission checking is always on in the management centre.
     */
    public static boolean isCheckPerm() {
        return true;
    }

    public static boolean hasAdmin() {
        return QueryServiceHelper.exists(USER_ENTITY, new QFilter[] {new QFilter("usertype", "=", TYPE_ADMIN)});
    }

    /**
     * Drops the cached permission of the current user, so that it is read again.
     */
    public static void revisePermSignal() {
        PermissionServiceHelper.clearCache(getUserId());
    }

    public static boolean isOriginPsd() {
        return UserService.isInitialPwd(getUserId());
    }

    public static boolean isInvalidPwd() {
        DynamicObject user = currentUser();
        Date expireTime = user == null ? null : user.getDate("expiretime");
        return expireTime != null && expireTime.getTime() < System.currentTimeMillis();
    }

    /**
     * Whole days left before the password expires; Integer.MAX_VALUE when it has no expiry time.
     */
    public static int getAvailPeriod() {
        DynamicObject user = currentUser();
        Date expireTime = user == null ? null : user.getDate("expiretime");
        if (expireTime == null) {
            return Integer.MAX_VALUE;
        }
        return (int) ((expireTime.getTime() - System.currentTimeMillis()) / DateUtils.getDayTimestamp(1));
    }

    /**
     * The current user's cluster counts of the home page (ids of running, abnormal and upgrading clusters), or null
     * while none are kept.
     */
    public static Map<String, String> getHomePageClusterInfo() {
        return homePageCache().get("cluster-" + getUserId());
    }

    public static void putHomePageClusterInfo(Map<String, String> info) {
        homePageCache().put("cluster-" + getUserId(), new HashMap<>(info));
    }

    /**
     * The current user's data-centre counts of the home page (ids of enabled and disabled data centres), or null
     * while none are kept.
     */
    public static Map<String, String> getHomePageDcInfo() {
        return homePageCache().get("dc-" + getUserId());
    }

    public static void putHomePageDcInfo(Map<String, String> info) {
        homePageCache().put("dc-" + getUserId(), new HashMap<>(info));
    }

    private static DistributeSessionlessCache homePageCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mc_home_page");
    }
}
