// Stand-in for the host platform's list column; visible 0 hides it, any other value shows it.
package kd.bos.list;

public class IListColumn {
    private int visible = 1;

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible != 0;
    }
}
