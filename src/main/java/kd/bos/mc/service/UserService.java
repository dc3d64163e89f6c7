package kd.bos.mc.service;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.DateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.slf4j.Logger;

/**
 * The MC users (mc_new_user) and their MC mirror (mc_user): names and passwords.
 */
public class UserService {
    private static final Logger LOGGER = LoggerBuilder.getLogger(UserService.class);
    private static final String USER_ENTITY = "mc_new_user";
    private static final String MC_USER_ENTITY = "mc_user";

    /**
     * Whether the user still has the password an administrator gave.
     */
    public static boolean isInitialPwd(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER_ENTITY);
        return user != null && user.getBoolean("initialpwd");
    }

    /**
     * The names of the users, in the order of the ids; unknown ids are left out.
     */
    public static List<String> getNames(List<Long> userIds) {
        return userIds.stream().map(id -> BusinessDataServiceHelper.loadSingleFromCache(id, USER_ENTITY))
            .filter(Objects::nonNull).map(user -> user.getString("name")).collect(Collectors.toList());
    }

    /**
     * Stores the salted hash of the password on the user and its MC mirror, with a new expiry time.
     *
     * @return false when the user is unknown or the update failed
     */
    public static boolean updatePwd(long userId, String plainPwd) {
        try {
            String password = PasswordEncryptUtil.getEncryptePasswordWithSalt(plainPwd);
            return updateUser(userId, user -> {
                user.set("password", password);
                user.set("expiretime", DateUtils.getExpireTime());
            });
        } catch (Exception e) {
            LOGGER.error("update password of user {} failed", userId, e);
            return false;
        }
    }

    /**
     * Changes the user and its MC mirror alike, and saves both.
     *
     * @return false when the user is unknown
     */
    public static boolean updateUser(long userId, Consumer<DynamicObject> change) {
        boolean updated = false;
        for (String entity : new String[] {USER_ENTITY, MC_USER_ENTITY}) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, entity);
            if (user != null) {
                change.accept(user);
                SaveServiceHelper.save(new DynamicObject[] {user});
                updated = true;
            }
        }
        return updated;
    }
}
