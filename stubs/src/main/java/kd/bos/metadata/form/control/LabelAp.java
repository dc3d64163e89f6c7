// Stand-in for the host platform's metadata of a label: its text, line height and font size.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public void setName(LocaleString name) {
    }

    public void setLineHeight(String lineHeight) {
    }

    public void setFontSize(int fontSize) {
    }
}
