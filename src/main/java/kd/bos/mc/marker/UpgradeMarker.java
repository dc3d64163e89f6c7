package kd.bos.mc.marker;

/**
 * Marks that work of cluster upgrades holds by key while it runs (a validation task, by its id): a mark per key,
 * named by the marker's prefix and the key, so that every request sees whether one is held.
 */
public class UpgradeMarker {
    private final String prefix;

    UpgradeMarker(String prefix) {
        this.prefix = prefix;
    }

    /** Whether anyone holds the mark of the key. */
    public boolean holdsLock(String key) {
        return new Marker(prefix + key).isHeld();
    }

    /** Takes the mark of the key; throws IllegalStateException when it is held already. */
    public void acquire(String key) {
        if (!new Marker(prefix + key).acquire()) {
            throw new IllegalStateException("mark " + prefix + key + " is held");
        }
    }

    /** Gives the mark of the key up. */
    public void release(String key) {
        new Marker(prefix + key).forceRelease();
    }
}
