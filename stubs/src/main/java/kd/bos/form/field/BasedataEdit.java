// Stand-in for the host platform's base-data field editor. A click opens the lookup list of the entity the field
// refers to (for a multi-select field, an entry of one reference field: the entity that field refers to; a field of an
// entry, multi-select too, is set on its current row), filtered as its before-F7 listeners ask, who may also cancel
// it. The rows picked there (btnok) become the field's value: the one row's id, or one entry row per picked row; then
// its after-F7 listeners hear of it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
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

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    @Override
    public void init(String key, IFormView view) {
        super.init(key, view);
        addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                showLookUpList();
            }
        });
    }

    private void showLookUpList() {
        IDataModel model = view.getModel();
        DynamicObjectType type = model.getDataEntityType();
        // the multi-select field's entry (of the header, or of an entry's row), the entry holding the field, its row
        DynamicObjectType multi = type.getEntries().get(key.toLowerCase());
        DynamicObjectType holder = null;
        String holderKey = null;
        for (Map.Entry<String, DynamicObjectType> e : type.getEntries().entrySet()) {
            if (multi == null && type.getFieldType(key) == null
                && (e.getValue().hasField(key) || e.getValue().getEntries().containsKey(key.toLowerCase()))) {
                holder = e.getValue();
                holderKey = e.getKey();
                multi = holder.getEntries().get(key.toLowerCase());
            }
        }
        DynamicObjectType entry = multi;
        String refField = entry == null ? key : entry.getFields().keySet().stream()
            .filter(f -> entry.getFieldType(f).startsWith("ref:")).findFirst().orElseThrow();
        String refType = (entry != null ? entry : holder != null ? holder : type).getFieldType(refField);
        int row = holderKey == null ? -1 : model.getEntryCurrentRowIndex(holderKey);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(refType.substring("ref:".length()), entry != null);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, model.getProperty(key), lsp, row);
        new ArrayList<>(beforeF7SelectListeners).forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            return;
        }
        lsp.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        boolean inRow = holder != null;
        lsp.setCloseCallBack(new CloseCallBack(new IFormPlugin() {
            @Override
            public void setView(IFormView ignored) {
            }

            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                if (e.getReturnData() instanceof List && !((List<?>) e.getReturnData()).isEmpty()) {
                    pick((List<?>) e.getReturnData(), entry == null ? null : refField, inRow ? row : -1);
                }
            }
        }, key));
        view.showForm(lsp);
    }

    private void pick(List<?> rows, String entryRefField, int row) {
        IDataModel model = view.getModel();
        if (entryRefField == null) {
            model.setValue(key, ((ListSelectedRow) rows.get(0)).getPrimaryKeyValue());
        } else if (row >= 0) {
            // a multi-select field of an entry's row takes the ids picked
            List<Object> ids = new ArrayList<>();
            rows.forEach(r -> ids.add(((ListSelectedRow) r).getPrimaryKeyValue()));
            model.setValue(key, ids, row);
        } else {
            model.deleteEntryData(key);
            for (Object picked : rows) {
                int index = model.createNewEntryRow(key);
                model.setValue(entryRefField, ((ListSelectedRow) picked).getPrimaryKeyValue(), index);
            }
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(this, entryRefField == null
            ? ((ListSelectedRow) rows.get(0)).getPrimaryKeyValue() : rows);
        new ArrayList<>(afterF7SelectListeners).forEach(l -> l.afterF7Select(after));
    }
}
