package kd.bos.mc.utils;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.session.SessionManager;

import org.slf4j.Logger;

/**
 * The MC session record of a user: its login and its logoff.
 */
public class SessionHelper {
    private static final Logger LOGGER = LoggerBuilder.getLogger(SessionHelper.class);

    private final long userId;

    public SessionHelper(long userId) {
        this.userId = userId;
    }

    public void login() {
        SessionManager.login(userId);
        LOGGER.info("user {} logged in", userId);
    }

    /**
     * Ends the user's session and clears the user's cached data.
     */
    public void logoff() {
        PermissionServiceHelper.clearCache(userId);
        SessionManager.logout(userId);
        LOGGER.info("user {} logged off", userId);
    }
}
