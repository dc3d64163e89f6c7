/*
 * Edits the ES business bindings of one data center, whose id arrives as the custom parameter dc.
 * On bind it loads the mc_es_biz rows for that id into the entryentity grid and keeps at least one
 * row. Clicking the params cell opens a modal key-value editor, and its result is written back to
 * the row index remembered in the page cache. The save toolbar button rebuilds mc_es_biz objects
 * from the grid and replaces every stored row of the data center in a new transaction. It then
 * returns the grid rows to the parent view and closes.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.ESBizEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ESBusinessPlugin extends AbstractBasePlugIn {

    private static final String ENTRY = "entryentity";
    private static final String ENTRY_NUMBER = "esbiznumber";
    private static final String ENTRY_ES = "esbizentity";
    /**
     * The params column key also serves as the click listener key and as the close-callback action
     * id, which is how closedCallBack recognises the editor's return.
     */
    private static final String ENTRY_PARAMS = "esbizparams";
    private static final String BTN_SAVE = "bar_save";
    private static final Logger LOGGER = LoggerBuilder.getLogger(ESBusinessPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(ENTRY_PARAMS);
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        Object dcId = getView().getFormShowParameter().getCustomParam("dc");
        if (Objects.isNull(dcId)) {
            return;
        }
        // The custom parameter is cast to long, so it must arrive as a Long; any other boxed type
        // fails the cast.
        DynamicObject[] list = get((long) dcId);
        // Grid rows are cleared before the refill so loaded records are not appended after a
        // default blank row.
        getModel().deleteEntryData(ENTRY);
        for (DynamicObject info : list) {
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue(ENTRY_NUMBER, info.get("number"), row);
            getModel().setValue(ENTRY_ES, info.get("es"), row);
            getModel().setValue(ENTRY_PARAMS, info.get("params"), row);
        }
        int count = getModel().getEntryRowCount(ENTRY);
        // With no stored bindings one empty row is added, in line with beforeDoOperation refusing
        // to delete the last row.
        if (count == 0) {
            getModel().createNewEntryRow(ENTRY);
        }
        // Filling the grid in code marks the model dirty; resetting the flag stops the form from
        // reporting unsaved changes right after opening.
        getModel().setDataChanged(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!e.getActionId().equals(ENTRY_PARAMS)) return;
        Object o = e.getReturnData();
        if (Objects.isNull(o)) return;
        // click stored the row index as a string before opening the editor. Without it the
        // returned data has no target row and is dropped.
        String row = getPageCache().get("row");
        if (StringUtils.isEmpty(row)) return;
        // The return data is cast to JSONArray, so any other type throws here. It is serialised
        // back to a JSON string for the params text field.
        String content = ((JSONArray) o).toJSONString();
        getModel().setValue(ENTRY_PARAMS, content, Integer.parseInt(row));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        if (!(op instanceof DeleteEntry)) {
            return;
        }
        int count = getModel().getEntryRowCount(ENTRY);
        // Delete-entry is cancelled when one or zero rows remain, so this operation never empties
        // the grid.
        if (count <= 1) {
            getView().showTipNotification(ResManager.loadKDString("无法删除最后一行。", "ESBusinessPlugin_0", "bos-mc-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (!key.equals(ENTRY_PARAMS)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) getControl(ENTRY);
        // Only the first selected row is edited; with no selection the click does nothing.
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return;
        }

        int row = rows[0];
        getPageCache().put("row", String.valueOf(row));
        String params = (String) getModel().getValue(key, row);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_config_key_value");
        fsp.setCaption(ResManager.loadKDString("编辑ES参数", "ESBusinessPlugin_1", "bos-mc-formplugin", new Object[0]));
        fsp.setCustomParam("content", params);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The callback action id is the params key, which closedCallBack checks before applying
        // the returned data.
        fsp.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(fsp);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!evt.getItemKey().equals(BTN_SAVE)) {
            return;
        }
        Object dcId = getView().getFormShowParameter().getCustomParam("dc");
        DynamicObjectCollection entries = getModel().getEntryEntity(ENTRY);
        try {
            // If save throws, the dirty flag is not reset and the form stays open showing the
            // message. Only a successful save returns data to the parent.
            save((long) dcId, entries);
            getModel().setDataChanged(false);
            send2Parent(entries);
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            getView().showTipNotification(ex.getMessage());
        }

    }

    /**
     * Every grid row is converted before the transaction, so a validation error stops the save
     * before anything is deleted. Messages count rows from 1; for example, grid index 2 is
     * reported as row 3.
     */
    private static void save(long dcId, DynamicObjectCollection entries) throws Exception {
        List<DynamicObject> list = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject data = getEntry(entries.get(i), i + 1);
            data.set("dc", dcId);
            list.add(data);
        }

        // replace all existing rows of this data center in one transaction
        try (TXHandle tx = TX.requiresNew()) {
            // Delete and save share the new transaction. On failure it is marked for rollback
            // before rethrowing, so the old rows remain when the new ones cannot be saved.
            try {
                delete(dcId);
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }

        } catch (Exception ex) {
            // The outer catch logs the stack trace and rethrows, so the caller still receives the
            // original exception.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            throw ex;
        }
    }

    private void send2Parent(DynamicObjectCollection entries) {
        // The parent receives the grid entry collection itself, not the saved mc_es_biz objects.
        getView().returnDataToParent(entries);
        getView().close();
    }

    /**
     * Builds a new mc_es_biz object from one grid row. The number must be non-empty and an ES
     * service must be selected, while params may be empty.
     */
    private static DynamicObject getEntry(DynamicObject entry, int seq) throws Exception {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_es_biz");
        String key = entry.getString(ENTRY_NUMBER);
        if (StringUtils.isEmpty(key)) {
            throw new Exception(String.format(ResManager.loadKDString("第%s行，编码为空，请检查。", "ESBusinessPlugin_2", "bos-mc-formplugin", new Object[0]), seq));
        }
        data.set("number", key);
        if (Objects.isNull(entry.get(ENTRY_ES))) {
            throw new Exception(String.format(ResManager.loadKDString("第%s行，未选择ES服务，请检查。", "ESBusinessPlugin_3", "bos-mc-formplugin", new Object[0]), seq));
        }
        data.set("es", entry.getDynamicObject(ENTRY_ES));
        data.set("params", entry.getString(ENTRY_PARAMS));
        return data;
    }

    /**
     * Loads every field declared by ESBizEntity for each mc_es_biz record whose dc equals the
     * given id.
     */
    public static DynamicObject[] get(long dcId) {
        return BusinessDataServiceHelper.load("mc_es_biz", EntityUtils.getAllFieldStr(ESBizEntity.class),
                new QFilter[]{new QFilter("dc", "=", dcId)});
    }

    private static void delete(long dcId) {
        // Removes every mc_es_biz record of the data center. It is called only inside save's
        // transaction, so it is undone together with a failed save.
        DeleteServiceHelper.delete("mc_es_biz", new QFilter[]{new QFilter("dc", "=", dcId)});
    }
}
