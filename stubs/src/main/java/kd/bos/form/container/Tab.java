// Stand-in for the host platform's tab container. Its pages are the form's controls of type "tabpage"; a click on
// one selects it, which its tab-select listeners hear. A page selected by the code becomes the current one at once;
// one activated is also shown, and the client tells the listeners of it after the request.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
    private String activePageId;
    private String selectedTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    /** Shows a page: one of this tab's pages is selected (which its listeners hear), else the view of a page id. */
    public void activeTab(String pageId) {
        if ("tabpage".equals(((FormView) view).getMeta().getControlType(pageId))) {
            selectedTab = pageId;
            ((FormView) view).afterStep(() -> select(pageId));
            return;
        }
        this.activePageId = pageId;
        ((FormView) view).activate(pageId);
    }

    public String getActivePageId() {
        return activePageId;
    }

    /** The key of the tab page shown: the one last activated or selected, else the form's first ("tabpage"). */
    public String getCurrentTab() {
        if (activePageId != null) {
            return activePageId;
        }
        return selectedTab != null ? selectedTab : ((FormView) view).getMeta().getControlOfType("tabpage");
    }

    /** Marks a page as the selected one, unheard by the listeners. */
    public void selectTab(String tabKey) {
        selectedTab = tabKey;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The user selects a page: it becomes the current one, then the listeners hear of it. */
    public void select(String tabKey) {
        selectedTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(tabSelectListeners).forEach(l -> l.tabSelected(event));
    }

    /** The pages of the tab. */
    public List<Control> getItems() {
        FormView form = (FormView) view;
        return form.getMeta().getControlsOfType("tabpage").stream().map(k -> (Control) form.getControl(k))
            .collect(Collectors.toList());
    }
}
