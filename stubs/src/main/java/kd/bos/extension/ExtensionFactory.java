// Stand-in for the host platform's extension factory: the stand-in registers no extensions.
package kd.bos.extension;

public class ExtensionFactory<T> {
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>();
    }

    public T getExtension(String name) {
        return null;
    }
}
