// Stand-in for the host platform's tab container.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
    private String activePageId;

    public void activeTab(String pageId) {
        this.activePageId = pageId;
        ((FormView) view).activate(pageId);
    }

    public String getActivePageId() {
        return activePageId;
    }

    /** The key of the tab page shown: the one last activated, else the form's first (metadata control type "tabpage"). */
    public String getCurrentTab() {
        return activePageId != null ? activePageId : ((FormView) view).getMeta().getControlOfType("tabpage");
    }
}
