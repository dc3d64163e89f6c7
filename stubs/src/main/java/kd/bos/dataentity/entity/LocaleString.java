// Stand-in for the host platform's multi-language text; the stand-in keeps the current language's value, and an
// English one given apart (setLocaleValue_en) where the current language is another.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class LocaleString {
    private String value;
    private String english;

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

    /** The text in every language it has. */
    public Collection<String> values() {
        List<String> values = new ArrayList<>();
        forEach((lang, text) -> values.add(text));
        return values;
    }

    public void setLocaleValue_en(String value) {
        if (currentLang() == Lang.en_US) {
            this.value = value;
        } else {
            this.english = value;
        }
    }

    /** Each language's value that is set, with its language (zh_CN, en_US ...). */
    public void forEach(BiConsumer<String, String> action) {
        if (value != null) {
            action.accept(currentLang().name(), value);
        }
        if (english != null) {
            action.accept(Lang.en_US.name(), english);
        }
    }

    private static Lang currentLang() {
        return RequestContext.get().getLang();
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
