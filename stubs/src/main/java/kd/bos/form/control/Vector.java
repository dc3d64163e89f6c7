// Stand-in for the host platform's vector icon: a clickable control drawn with a font class.
package kd.bos.form.control;

public class Vector extends Control {
    private String fontClass;

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    public String getFontClass() {
        return fontClass;
    }
}
