// Stand-in for the host platform's metadata of a control (its key, size, style and colour), from which a form builds
// controls at run time.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setWidth(LocaleString width) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setStyle(Style style) {
    }

    public void setForeColor(String foreColor) {
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
    }
}
