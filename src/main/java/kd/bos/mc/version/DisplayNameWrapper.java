package kd.bos.mc.version;

/**
 * The name under which a record is shown.
 */
@FunctionalInterface
public interface DisplayNameWrapper<T> {
    String getDisplayName(T obj);
}
