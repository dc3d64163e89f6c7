// Stand-in for the host platform's margin of a control's style.
package kd.bos.metadata.form;

public class Margin {
    public void setTop(String top) {
    }

    public void setBottom(String bottom) {
    }

    public void setLeft(String left) {
    }

    public void setRight(String right) {
    }
}
