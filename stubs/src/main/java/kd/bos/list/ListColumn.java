// Stand-in for the host platform's list column of a field, with its tip.
package kd.bos.list;

import kd.bos.entity.Tips;

public class ListColumn extends IListColumn {
    private Tips ctlTips;

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }
}
