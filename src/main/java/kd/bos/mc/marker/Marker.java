package kd.bos.mc.marker;

import kd.bos.dlock.DLock;

/**
 * A mark a cluster's upgrade holds while it waits (a distributed lock by its key).
 */
public class Marker {
    private final String key;

    Marker(String key) {
        this.key = key;
    }

    /**
     * Takes the mark for the waiting upgrade; false when it is held already.
     */
    public boolean acquire() {
        return DLock.create(key).tryLock();
    }

    /**
     * Whether anyone holds the mark.
     */
    public boolean isHeld() {
        DLock lock = DLock.create(key);
        if (lock.tryLock()) {
            lock.unlock();
            return false;
        }
        return true;
    }

    /**
     * Takes the mark away whoever holds it, so that the waiting upgrade goes on.
     */
    public void forceRelease() {
        DLock.forceUnlock(key);
    }
}
