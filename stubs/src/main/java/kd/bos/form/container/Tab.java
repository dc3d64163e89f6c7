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

    /** The tab page shown, once one was activated; null for the form's first. */
    public String getCurrentTab() {
        return activePageId;
    }

    public String getActivePageId() {
        return activePageId;
    }
}
