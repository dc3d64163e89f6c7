// Stand-in for the host platform's style of a control's metadata: its margin and border.
package kd.bos.metadata.form;

public class Style {
    public void setMargin(Margin margin) {
    }

    public void setBorder(Border border) {
    }
}
