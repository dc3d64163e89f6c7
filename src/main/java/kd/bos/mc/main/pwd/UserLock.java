package kd.bos.mc.main.pwd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts a user's password attempts: each try uses one, and when none is left the user is locked out for a while.
 * The counts are kept in this process.
 */
class UserLock {
    private static final int DEFAULT_TRY_COUNT = 5;
    private static final int DEFAULT_TIMEOUT_MIN = 30;
    /** user id -> {attempts used, end of the lock-out in ms (0: none)} */
    private static final Map<Long, long[]> STATES = new ConcurrentHashMap<>();

    private final long userId;

    UserLock(long userId) {
        this.userId = userId;
    }

    static int getDefaultTimeoutMin() {
        return DEFAULT_TIMEOUT_MIN;
    }

    /**
     * The user's state; a lock-out that has run out starts the count afresh.
     */
    private long[] state() {
        long[] state = STATES.computeIfAbsent(userId, id -> new long[2]);
        if (state[1] != 0 && state[1] <= System.currentTimeMillis()) {
            state[0] = 0;
            state[1] = 0;
        }
        return state;
    }

    /**
     * Uses one attempt; false while the user is locked out or has no attempt left.
     */
    boolean tryLock() {
        long[] state = state();
        synchronized (state) {
            if (state[1] != 0 || state[0] >= DEFAULT_TRY_COUNT) {
                return false;
            }
            state[0]++;
            return true;
        }
    }

    /**
     * Forgets the user's attempts and lock-out.
     */
    void releaseLock() {
        STATES.remove(userId);
    }

    int getLeaseTryCount() {
        return DEFAULT_TRY_COUNT - (int) state()[0];
    }

    /**
     * Locks the user out for the default time.
     */
    void markLockTime() {
        state()[1] = System.currentTimeMillis() + DEFAULT_TIMEOUT_MIN * 60_000L;
    }

    /**
     * The milliseconds left of the lock-out, 0 when there is none.
     */
    long getLeaseLockTime() {
        long end = state()[1];
        return end == 0 ? 0 : end - System.currentTimeMillis();
    }
}
