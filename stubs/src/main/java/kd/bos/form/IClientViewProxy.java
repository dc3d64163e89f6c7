// Stand-in for the host platform's client view proxy: actions sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    default void setFieldProperty(String key, String property, Object value) {
        addAction("setFieldProperty", key + "." + property + "=" + value);
    }
}
