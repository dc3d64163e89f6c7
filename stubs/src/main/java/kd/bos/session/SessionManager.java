// Stand-in for the host platform's session manager: which users' sessions have been ended, kept in process.
package kd.bos.session;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final Set<Long> ENDED = ConcurrentHashMap.newKeySet();

    /** A new session of the user, as a login makes. */
    public static void login(long userId) {
        ENDED.remove(userId);
    }

    /** Ends the user's sessions: the host takes no further request in them. */
    public static void logout(long userId) {
        ENDED.add(userId);
    }

    public static boolean isLoggedOut(long userId) {
        return ENDED.contains(userId);
    }
}
