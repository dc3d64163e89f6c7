// Stand-in for the host platform's distributed lock, kept in process: a key is held by one lock object at a time.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the key unless another lock holds it. */
    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
    }

    public void unlock() {
        HELD.remove(key, this);
    }

    /** Releases the key whoever holds it. */
    public static void forceUnlock(String key) {
        HELD.remove(key);
    }

    @Override
    public void close() {
        unlock();
    }
}
