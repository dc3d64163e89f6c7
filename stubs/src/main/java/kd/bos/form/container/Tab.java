// Stand-in for the host platform's tab container.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String activePageId;

    public void activeTab(String pageId) {
        this.activePageId = pageId;
    }

    public String getActivePageId() {
        return activePageId;
    }
}
