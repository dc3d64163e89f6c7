// Stand-in for the host platform's border of a control's style.
package kd.bos.metadata.form;

public class Border {
    public void setBottom(String bottom) {
    }
}
