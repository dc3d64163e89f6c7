/*
 * Edits the data-key storage scheme kept in mc_kms_save: a threshold ("door") and a grid of
 * database sources with instance names. On open, the form is pointed at the enabled scheme and
 * loaded from KmsDataKeySaveService. Editing a source or instance re-checks that the instance
 * exists and writes the result into that row's status. The admin-only save button runs validate,
 * then, in a new transaction, saves a scheme record numbered from the database list and threshold
 * and disables every other scheme. The add and delete buttons bound the dbsources row count.
 */
package kd.bos.mc.kms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @description: db存储方式
 */
public class KmsSaveConfigPlugin extends AbstractFormPlugin {

    private static final String ENTRY_DB = "dbsources";
    private static final String FIELD_DB_SOURCE = "dbsource";
    private static final String FIELD_DB_INSTANCE = "dbinstance";
    private static final String FIELD_DB_STATUS = "dbstatus";
    private static final String BTN_NEW = "entrynew";
    private static final String BTN_DELETE = "entrydelete";
    private static final String BTN_SAVE = "bar_save";
    private static final String TOOL_BAR= "tbmain";
    private static final String KEY_F7_ID = "id";
    private static final String KEY_DB_INSTANCE = "ins";
    /**
     * Upper bound of the threshold range [1, 5] enforced in validate.
     */
    private static final int DOOR_SIZE_MAX = 5;
    /**
     * Cap on storage rows: click refuses to add at 10 rows, and validate rejects more than 10.
     */
    private static final int SUB_KEY_SIZE_MAX = 10;

    private static final Logger LOG = LoggerBuilder.getLogger(KmsDataKeySaveService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // getCurrent returns 0 when no enabled scheme exists, and the form then opens without a
        // primary key.
        long id = getCurrent();
        if (id == 0L) {
            return;
        }
        // The cast requires the form to be shown as a bill; setting the pk makes it open the
        // enabled scheme's record.
        final FormShowParameter fsp = e.getFormShowParameter();
        ((BillShowParameter)fsp).setPkId(id);
    }

    public void loadData(LoadDataEventArgs e) {
        // Replaces the default load, so the model holds the current scheme rather than the record
        // fetched by pk.
        e.setDataEntity(KmsDataKeySaveService.getCurrentSaveConfig(true));
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] { BTN_NEW, BTN_DELETE });
        addItemClickListeners(new String[] { TOOL_BAR });
    }

    @Override
    public void afterBindData(EventObject e) {
        // The threshold is unboxed in the comparison, so a null value would throw
        // NullPointerException.
        Integer door = (Integer) this.getModel().getValue("door");
        // The threshold stays editable only while it is 0; once it is set, validate also refuses
        // any change.
        getView().setEnable(door == 0, new String[] { "door" });
        // Clears the dirty flag so values set during binding do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        // Only source or instance edits trigger the existence check; other fields are ignored.
        if (!FIELD_DB_SOURCE.equals(field) && !FIELD_DB_INSTANCE.equals(field)) {
            return;
        }
        DynamicObject source = (DynamicObject) this.getModel().getValue(FIELD_DB_SOURCE);
        if (Objects.isNull(source)) {
            return;
        }
        Long dbId = (Long) source.getPkValue();
        // When no connection is found for the source, the row status is left as it was.
        DynamicObject conn = DbConnectionService.getDbConnection(dbId);
        if (Objects.isNull(conn)) {
            return;
        }
        SqlHelper sqlHelper = new SqlHelper(conn);
        String instance = (String) this.getModel().getValue(FIELD_DB_INSTANCE);
        // With no instance entered there is nothing to check, so the status is not updated.
        if (StringUtils.isEmpty(instance)) {
            return;
        }
        // The check result is stored as "1" or "0"; getValidSubKeySize4DB rejects rows whose
        // status is "0".
        boolean exists = sqlHelper.dbExists(instance, StringUtils.getEmpty(), true);
        // Uses the row index of the first change, so it assumes the change set is non-empty.
        ChangeData data = e.getChangeSet()[0];
        this.getModel().setValue(FIELD_DB_STATUS, exists ? "1" : "0", data.getRowIndex());
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        Tab tab = (Tab) this.getControl("tabap");
        String active = tab.getCurrentTab();
        // The entry key is the active tab key with every "tab" removed, e.g. "tabdbsources"
        // becomes "dbsources".
        String entry = active.replace("tab", StringUtils.getEmpty());
        if (BTN_NEW.equals(key)) {
            // The limit is checked against the dbsources row count, whichever tab is active.
            int subKeySize = getSubKeySize();
            if (subKeySize >= SUB_KEY_SIZE_MAX) {
                getView().showTipNotification(String.format(ResManager.loadKDString("存储介质可配置数已达到最大(%s)，请检查。", "KmsSaveConfigPlugin_0", "bos-mc-formplugin", new Object[0]), SUB_KEY_SIZE_MAX));
                return;
            }
            this.getModel().createNewEntryRow(entry);
            return;
        }
        if (BTN_DELETE.equals(key)) {
            EntryGrid grid = (EntryGrid) this.getControl(entry);
            int[] selectRows = grid.getSelectRows();
            if (selectRows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据。", "KmsSaveConfigPlugin_1", "bos-mc-formplugin", new Object[0]));
                return;
            }
            // With 3 rows, selecting all 3 leaves 0 and is refused; selecting 2 leaves 1 and the
            // deletion proceeds.
            int subKeySize = getSubKeySize();
            // This counts the rows that would remain after deletion.
            if (subKeySize - selectRows.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("需要保留至少一条存储介质配置，请检查。", "KmsSaveConfigPlugin_2", "bos-mc-formplugin", new Object[0]));
                return;
            }
            this.getModel().deleteEntryRows(entry, selectRows);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!BTN_SAVE.equals(key)) {
            return;
        }
        // The permission check runs before validation, so non-admins never reach validate or save.
        if (!UserUtils.isAdmin()) {
            getView().showErrorNotification(ResManager.loadKDString("仅管理员拥有【数据密钥存储方案】配置权限。", "KmsSaveConfigPlugin_3", "bos-mc-formplugin", new Object[0]));
            return;
        }
        // validate reports each problem by throwing an exception whose message is user-facing; it
        // is shown as a tip and saving stops.
        boolean valid = false;
        try {
            validate();
            valid = true;
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
        if (!valid) {
            return;
        }
        // Save and the disabling update share one new transaction; any exception marks it for
        // rollback, so neither change persists alone.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                save();
                Long id = (Long) this.getModel().getValue("id");
                // Disables every scheme except the one just saved, so getCurrent's query for an
                // enabled row finds this one.
                DB.execute(DBRoute.basedata, "UPDATE T_MC_KMS_SAVE SET FENABLE = ? WHERE FID <> ?", Boolean.FALSE, id);
                // The dirty flag is cleared only after a successful save.
                this.getModel().setDataChanged(false);
                String msg = ResManager.loadKDString("存储方案保存成功。", "KmsSaveConfigPlugin_4", "bos-mc-formplugin", new Object[0]);
                getView().showSuccessNotification(msg);
                Tools.addLog("mc_kms_save", ResManager.loadKDString("存储方案编辑", "KmsSaveConfigPlugin_5", "bos-mc-formplugin", new Object[0]), msg);
            } catch (Exception e) {
                tx.markRollback();
                LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                String msg = String.format(ResManager.loadKDString("存储方案保存失败：%s。", "KmsSaveConfigPlugin_6", "bos-mc-formplugin", new Object[0]), e.getMessage());
                Tools.addLog("mc_kms_save", ResManager.loadKDString("存储方案编辑", "KmsSaveConfigPlugin_5", "bos-mc-formplugin", new Object[0]), msg);
                getView().showErrorNotification(msg);
            }
        }
    }

    private void validate() throws Exception {
        Integer door = (Integer) this.getModel().getValue("door");
        DynamicObject current = KmsDataKeySaveService.getCurrentSaveConfig(false);
        // If a stored scheme exists and its threshold differs, the form value is reset to the
        // stored one and saving is refused, so the threshold is fixed after the first save.
        if (Objects.nonNull(current) && door != current.getInt("door")) {
            this.getModel().setValue("door", current.get("door"));
            throw new Exception(ResManager.loadKDString("门限值不可修改，已重置为原设定值。", "KmsSaveConfigPlugin_7", "bos-mc-formplugin", new Object[0]));
        }
        // Example: a threshold of 0 or 6 is rejected; 1 to 5 passes.
        if (door <= 0 || door > DOOR_SIZE_MAX) {
            throw new Exception(String.format(ResManager.loadKDString("门限值可填范围[1, %s]，请检查。", "KmsSaveConfigPlugin_8", "bos-mc-formplugin", new Object[0]), DOOR_SIZE_MAX));
        }
        // Besides counting rows, this throws on the first row with a missing source, empty or
        // duplicate instance, or failed connection status.
        int subKeySize = getValidSubKeySize();
        if (subKeySize > SUB_KEY_SIZE_MAX) {
            throw new Exception(String.format(ResManager.loadKDString("存储介质可设置范围[1, %s]，请确认。", "KmsSaveConfigPlugin_9", "bos-mc-formplugin", new Object[0]), SUB_KEY_SIZE_MAX));
        }
        // Example: a threshold of 3 with 2 storage rows is rejected with the range [1, 2].
        if (door > subKeySize) {
            throw new Exception(String.format(ResManager.loadKDString("门限值不可大于存储介质数量。当前门限值可填范围[%1$s, %2$s]。", "KmsSaveConfigPlugin_10", "bos-mc-formplugin", new Object[0]), 1, subKeySize));
        }
    }

    private void save() {
        String info = getDbInfo();
        Integer door = (Integer) this.getModel().getValue("door");
        // The same database list and threshold always give the same number, so saving again
        // updates the existing record instead of adding one; e.g. a hash of 12345 and threshold 2
        // give "config_12345_2".
        String currentNumber = generateNumber(info, door);
        DynamicObject sc = KmsDataKeySaveService.getSaveConfig(currentNumber);
        if (Objects.isNull(sc)){
            sc = BusinessDataServiceHelper.newDynamicObject("mc_kms_save");
            // createtime is set only for a new record, so an existing record keeps its original
            // creation time.
            sc.set("createtime", System.currentTimeMillis());
        }
        sc.set("number", currentNumber);
        sc.set("creator", RequestContext.get().getCurrUserId());
        sc.set("enable", "1");
        sc.set("door", door);
        sc.set("dbinfo", info);
        SaveServiceHelper.save(new DynamicObject[] { sc });
        // Writes the saved pk into the model; itemClick reads it right after to exclude this
        // record from the disabling update.
        this.getModel().setValue("id", sc.getPkValue());
    }

    private int getSubKeySize() {
        return this.getModel().getEntryRowCount(ENTRY_DB);
    }

    private int getValidSubKeySize() throws Exception {
        return getValidSubKeySize4DB();
    }

    private int getValidSubKeySize4DB() throws Exception {
        int count = this.getModel().getEntryRowCount(ENTRY_DB);
        Set<String> instances = new HashSet<>(count);
        // Rows are checked in grid order and reported 1-based, so row index 0 appears as row [1].
        for (int i = 0; i < count; i++) {
            if (Objects.isNull(this.getModel().getValue(FIELD_DB_SOURCE, i))) {
                throw new Exception(String.format(ResManager.loadKDString("数据库第[%s]行，请选择数据源。", "KmsSaveConfigPlugin_12", "bos-mc-formplugin", new Object[0]), i + 1));
            }
            String ins = (String) this.getModel().getValue(FIELD_DB_INSTANCE, i);
            if (StringUtils.isEmpty(ins)) {
                throw new Exception(String.format(ResManager.loadKDString("数据库第[%s]行，请填写实例。", "KmsSaveConfigPlugin_13", "bos-mc-formplugin", new Object[0]), i + 1));
            }
            // Trimming makes " db1 " and "db1" count as duplicates.
            ins = ins.trim();
            if (instances.contains(ins)) {
                throw new Exception(String.format(ResManager.loadKDString("数据库第[%s]行，存在重复配置的实例名。", "KmsSaveConfigPlugin_14", "bos-mc-formplugin", new Object[0]), i + 1));
            }
            instances.add(ins);
            String status = (String) this.getModel().getValue(FIELD_DB_STATUS, i);
            // Only "0" is rejected; a row whose status was never set passes.
            if ("0".equals(status)) {
                throw new Exception(String.format(ResManager.loadKDString("数据库第[%s]行，实例连接异常。", "KmsSaveConfigPlugin_15", "bos-mc-formplugin", new Object[0]), i + 1));
            }
        }
        return count;
    }

    private String getDbInfo() {
        // Builds a JSON array of {"id": source pk, "ins": instance} in grid order; the instance is
        // stored untrimmed, and reordering rows changes the string and therefore the generated
        // number.
        JSONArray dbInfoList = new JSONArray();
        DynamicObjectCollection dbs = this.getModel().getEntryEntity(ENTRY_DB);
        for (DynamicObject db : dbs) {
            JSONObject info = new JSONObject();
            // The source is non-null here because validate rejects rows without one before save
            // runs.
            info.put("id", db.getDynamicObject(FIELD_DB_SOURCE).getPkValue());
            info.put(KEY_DB_INSTANCE, db.get("dbinstance"));
            dbInfoList.add(info);
        }
        return dbInfoList.toJSONString();
    }

    private static long getCurrent() {
        // Reads the id of one scheme with enable = true; with none, the caller gets 0.
        DynamicObject current = QueryServiceHelper.queryOne("mc_kms_save", KEY_F7_ID, new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
        if (Objects.isNull(current)) {
            return 0L;
        }
        return current.getLong(KEY_F7_ID);
    }

    private static String generateNumber(String info, int door) {
        // String.hashCode can be negative, which gives numbers such as "config_-42_3".
        return String.format("config_%s_%s", info.hashCode(), door);
    }
}
