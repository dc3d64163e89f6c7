// Stand-in for the host platform's base-data field editor. Clicking it opens the F7 list of the base data it refers
// to (a multi-basedata field, an entry of fbasedataid rows, takes several; a field of an entry is set on its current
// row), filtered as its before-F7 listeners ask; the rows picked with OK become its value, then its after-F7
// listeners hear of it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    @Override
    public void init(String key, IFormView view) {
        super.init(key, view);
        addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                showF7();
            }
        });
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    private void showF7() {
        DynamicObjectType type = view.getModel().getDataEntityType();
        DynamicObjectType multiRows = type.getEntries().get(key.toLowerCase());
        boolean multi = multiRows != null;
        // a field of the header, or of an entry (the value goes to its current row)
        String refType = multi ? multiRows.getFieldType("fbasedataid") : type.getFieldType(key);
        for (DynamicObjectType entry : type.getEntries().values()) {
            refType = refType == null ? entry.getFieldType(key) : refType;
        }
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(this, view.getModel().getProperty(key));
        beforeF7SelectListeners.forEach(l -> l.beforeF7Select(before));
        if (before.isCancel()) {
            return;
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(refType.substring("ref:".length()), multi);
        lsp.getListFilterParameter().setQFilters(before.getCustomQFilters());
        lsp.setCloseCallBack(new CloseCallBack(new IFormPlugin() {
            @Override
            public void setView(IFormView view) {
            }

            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                picked(e.getReturnData(), multi);
            }
        }, key));
        view.showForm(lsp);
    }

    private void picked(Object returnData, boolean multi) {
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        List<Object> ids = ((ListSelectedRowCollection) returnData).stream().map(ListSelectedRow::getPrimaryKeyValue)
            .collect(Collectors.toList());
        view.getModel().setValue(key, multi ? ids : ids.get(0));
        AfterF7SelectEvent after = new AfterF7SelectEvent(this);
        afterF7SelectListeners.forEach(l -> l.afterF7Select(after));
    }
}
