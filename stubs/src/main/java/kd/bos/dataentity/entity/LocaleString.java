// Stand-in for the host platform's multi-language text; the stand-in keeps the current language's value only.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.List;

public class LocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    /** The text in every language it has: here the current language's, where there is one. */
    public Collection<String> values() {
        return value == null ? List.of() : List.of(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
