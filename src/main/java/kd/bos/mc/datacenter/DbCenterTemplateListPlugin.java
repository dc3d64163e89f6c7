/*
 * Backs a tree-plus-list page for database-splitting templates. The tree picks a template, and the
 * list shows that template's database entries, one row per entry, each with its key numbers
 * sorted. On the first bind in a JVM, the standard templates in a bundled tpl.json are synced into
 * the store inside transactions. The file's hash is then kept in a static field, so later binds
 * skip the sync. Toolbar actions add or edit an entry through a modal dialog, delete selected
 * entries after a confirm step, or create a fixed set of default child templates under a top-level
 * template. The tree's current node id drives every action.
 */
package kd.bos.mc.datacenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.auditlog.Log;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.auditlog.OpenrateTypeEnum;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * 分库模板列表插件。
 */
public class DbCenterTemplateListPlugin extends AbstractListPlugin {
    /**
     * List column that holds an entry's database name; it is also the only column whose hyperlink
     * opens the edit dialog.
     */
    private static final String FIELD_DB_NUMBER = "dbnumber";
    /**
     * List column filled with the entry's key numbers joined by commas, ordered by the long value
     * in each key row's first column.
     */
    private static final String FIELD_DB_KEYS = "dbkeys";
    private static final String BUTTON_USE_DEFAULT = "usedefault";
    private static final String BUTTON_NEW = "tblnew";
    private static final String BUTTON_DEL = "tbldel";
    /**
     * Tree id of the root node; actions that need a concrete template reject this id.
     */
    private static final String ROOT_ID = "0";
    private static final Logger LOGGER = LoggerBuilder.getLogger(DbCenterTemplateListPlugin.class);

    /**
     * Fields handed to the audit log when entries are deleted, so the log records these properties
     * of the saved template, including the per-entry name and key.
     */
    private static final String[] monitorFields =
            new String[]{"number", "name", "enable", "isleaf", "level", "status", "parent",
                    "entryentity.dbname", "entryentity.dbkey"};

    @Override
    public void initialize() {
        // The "iscontainnow" control is never shown on this page.
        this.getView().setVisible(Boolean.FALSE, "iscontainnow"); // checkbox 不显示
        // Guest users get a read-only page: the add, delete and use-default buttons are hidden.
        if (UserUtils.isGuestUser()) {
            this.getView().setVisible(Boolean.FALSE, BUTTON_NEW, BUTTON_DEL, BUTTON_USE_DEFAULT);
        }
    }

    @Override
    public void registerListener(EventObject event) {
        // The add button is not registered here; only delete and use-default clicks are routed to
        // itemClick by this call.
        this.addItemClickListeners(BUTTON_DEL, BUTTON_USE_DEFAULT);
    }

    @Override
    public void beforeBindData(EventObject event) {
        // A non-zero hash means a sync already finished in this JVM, so later binds skip reading
        // tpl.json; a failed sync leaves it at zero and the next bind tries again.
        if (TPL_JSON_HASH != 0) {
            return;
        }
        try {
            getView().showLoading(new LocaleString(
                    ResManager.loadKDString("更新标准模板...", "DbCenterTemplateListPlugin_25", "bos-mc-formplugin")));
            // Locking on the class object lets only one plugin instance sync at a time; a waiting
            // thread re-reads the file and then returns early when the hash now matches.
            synchronized (DbCenterTemplateListPlugin.class) {
                this.updateStandardTemplates();
            }
        } catch (Exception ex) {
            // A failed sync never blocks the page: the stack trace is logged and an operation-log
            // entry is written with the exception message.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            Tools.addLog("datacenter_templat_entity",
                    ResManager.loadKDString("更新标准模板", "DbCenterTemplateListPlugin_0", "bos-mc-formplugin"),
                    String.format(ResManager.loadKDString("执行失败：%s", "DbCenterTemplateListPlugin_1", "bos-mc-formplugin"), ex.getMessage()));
        } finally {
            // Runs on success and failure alike, so the loading mask shown above is always
            // removed.
            getView().hideLoading();
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        // After binding, the tree is refocused on the node the list was built from, under the root
        // id, so the tree selection stays on the template being shown.
        ListView listView = (ListView) getView();
        ITreeListView itemView = listView.getTreeListView();
        String nodeId = (String) itemView.getTreeModel().getCurrentNodeId();
        TreeView treeView = itemView.getTreeView();
        treeView.focusNode(new TreeNode(ROOT_ID, nodeId, StringUtils.getEmpty()));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default query with the provider below, whose rows are the selected
        // template's entries rather than records of the list entity.
        args.setListDataProvider(new DbCenterTemplateDataProvider());
    }

    /**
     * Inner (non-static) class, because it reads and writes the outer plugin's page cache and
     * needs the current tree node.
     */
    class DbCenterTemplateDataProvider extends ListDataProvider {
        /**
         * Returns the total stored by the last getData call; calling this before getData has
         * stored "realCount" would parse a missing value.
         */
        public int getRealCount() {
            return Integer.parseInt(DbCenterTemplateListPlugin.this.getPageCache().get("realCount"));
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String nodeId = getNodeId();
            DynamicObjectCollection templates = new DynamicObjectCollection();
            // Only a numeric node id loads a template, so the root or a non-numeric node yields an
            // empty list with a count of zero. The loop below therefore runs over at most one
            // template.
            if (StringUtils.isNumeric(nodeId)) {
                DynamicObject tpl = DbCenterTemplateService.getTemplate(Long.parseLong(nodeId));
                if (Objects.nonNull(tpl)) {
                    templates.add(tpl);
                }
            }
            // index counts entries across the whole template, so paging works on entry positions.
            // Example: start 10, limit 10 and 25 entries give rows for indexes 10 to 19, and the
            // loop stops at 20.
            int index = 0;
            int totalCount = 0;
            EntityType entityType = getEntityType();
            DynamicObjectCollection col = new DynamicObjectCollection(entityType, null);
            for (DynamicObject tpl : templates) {
                DynamicObjectCollection dbSources = tpl.getDynamicObjectCollection("entryentity");
                for (DynamicObject dbSource : dbSources) {
                    if (index >= start) {
                        if (index >= start + limit) {
                            break;
                        }
                        // Each row takes the entry's primary key as its own, so the focused-row pk
                        // used by the hyperlink handler is the entry id.
                        DynamicObject db = new DynamicObject(entityType, dbSource.getPkValue());
                        db.set(FIELD_DB_NUMBER, dbSource.get("dbname"));
                        DynamicObjectCollection dbKeys = dbSource.getDynamicObjectCollection("dbkey");
                        // Key rows with nothing in their second column are dropped before sorting,
                        // so a dangling key reference leaves no blank in the joined text.
                        db.set(FIELD_DB_KEYS, dbKeys.stream()
                                .filter(dk -> Objects.nonNull(dk.get(1)))
                                .sorted(Comparator.comparingLong(dk -> dk.getLong(0)))
                                .map(dk -> ((DynamicObject) dk.get(1)).getString("number"))
                                .collect(Collectors.joining(",")));
                        col.add(db);
                    }
                    index++;
                }
                // The break only leaves the inner loop, and the full entry count is still added.
                // With 25 entries the total stays 25 whatever page was asked for, which is what
                // paging needs.
                totalCount += dbSources.size();
            }
            this.getQueryResult().setCollection(col);
            this.getQueryResult().setDataCount(totalCount);
            this.getQueryResult().setBillDataCount(totalCount);
            // Stored as text in the page cache for getRealCount to read back.
            DbCenterTemplateListPlugin.this.getPageCache().put("realCount", String.valueOf(totalCount));

            return col;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Every branch acts on the tree's current node, not on anything in the clicked row.
        String nodeId = getNodeId();
        switch (evt.getItemKey()) {
            case BUTTON_NEW:
                // Standard templates are read-only; isStandard decides this from the node id
                // alone.
                if (DbCenterTemplateService.isStandard(nodeId)) {
                    getView().showTipNotification(
                            ResManager.loadKDString(
                                    "标准模板不可编辑。", "DbCenterTemplateListPlugin_2", "bos-mc-formplugin"));
                    return;
                }
                // A pk of 0 makes showForm open the dialog in add mode.
                showForm(0);
                break;
            case BUTTON_DEL:
                if (DbCenterTemplateService.isStandard(nodeId)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("标准模板不可编辑。", "DbCenterTemplateListPlugin_2", "bos-mc-formplugin"));
                    return;
                }
                // The actual removal happens in confirmCallBack; this branch only checks the input
                // and asks for confirmation, naming the template and how many rows were picked.
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "请选择需要删除的数据。", "DbCenterTemplateListPlugin_3", "bos-mc-formplugin"));
                    return;
                }
                String tplName = DbCenterTemplateService.getNameById(Long.parseLong(nodeId));
                this.getView().showConfirm(String.format(ResManager
                                .loadKDString("确认删除[%1$s]下的%2$s个分库？", "DbCenterTemplateListPlugin_4", "bos-mc-formplugin"),
                        tplName, selectedRows.size()), MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_DEL));
                break;
            case BUTTON_USE_DEFAULT:
                // Use-default needs a real template node, so it rejects a non-numeric id and the
                // root id.
                if (!StringUtils.isNumeric(nodeId) || ROOT_ID.equals(nodeId)) {
                    getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请先选中所属节点。", "DbCenterTemplateListPlugin_5", "bos-mc-formplugin"));
                    return;
                }
                long id = Long.parseLong(nodeId);
                long parent = DbCenterTemplateService.getParentById(id);
                // Only a template whose parent is 0 (a top-level template) may receive default
                // children.
                if (0L != parent) {
                    getView().showTipNotification(ResManager
                            .loadKDString("只能对父节点进行新增操作。", "DbCenterTemplateListPlugin_6", "bos-mc-formplugin"));
                    return;
                }
                this.useDefaultTemplates(id);
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Any answer other than Yes, including closing the box, cancels the delete.
        if (!MessageBoxResult.Yes.equals(event.getResult())) {
            return;
        }
        // The delete re-reads the selection and the template at this point, so it acts on the
        // current data rather than on what the confirm text counted.
        if (BUTTON_DEL.equals(event.getCallBackId())) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            DynamicObject template = DbCenterTemplateService.getTemplate(Long.parseLong(getNodeId()));
            if (Objects.isNull(template)) {
                return;
            }
            DynamicObjectCollection dbSources = template.getDynamicObjectCollection("entryentity");
            if (dbSources.isEmpty()) {
                return;
            }
            List<Integer> orders = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                // A row key is used as the entry's position in entryentity, which matches how
                // getData lays rows out in entry order.
                orders.add(row.getRowKey());
            }
            // Descending order keeps the remaining positions valid. Deleting 1 then 3 in ascending
            // order would shift the old entry 3 down to 2 and remove the wrong one.
            orders.sort(Comparator.comparingInt(Integer::intValue).reversed());
            // 从大到小删除数据
            for (Integer order : orders) {
                dbSources.remove((int) order);
            }
            // The collection keeps track of removed rows, so their names are read back from it for
            // the success and failure messages.
            List<String> dbSourceList = dbSources.getDeleteRows().stream()
                    .map(deleteRow -> deleteRow.getString("dbname"))
                    .collect(Collectors.toList());
            // The audit entry and the save share a new transaction, so a failure in either one
            // rolls both back.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    // Buffers an audit record marked as a delete, which covers the fields in
                    // monitorFields of the template being saved.
                    MCAduitLog.customOpBuffer(new Log() {
                        @Override
                        public AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
                            auditLogInfo.setOpname(OpenrateTypeEnum.DEL.getCode());
                            return auditLogInfo;
                        }
                    }, new DynamicObject[]{template}, true, monitorFields);
                    // Saving the parent template without the removed rows is what deletes those
                    // entries.
                    SaveServiceHelper.save(new DynamicObject[]{template});
                    Tools.addLog("datacenter_templat_entity",
                            ResManager.loadKDString("删除分库", "DbCenterTemplateListPlugin_7", "bos-mc-formplugin"),
                            String.format(
                                    ResManager.loadKDString("删除模板[%1$s]下的分库%2$s成功", "DbCenterTemplateListPlugin_8",
                                            "bos-mc-formplugin"),
                                    template.getString("number"), dbSourceList));
                    getView().showSuccessNotification(ResManager.loadKDString(
                            "删除分库成功。", "DbCenterTemplateListPlugin_9", "bos-mc-formplugin"));
                } catch (Exception exception) {
                    // Marking rollback here, inside the try-with-resources, lets the handle's
                    // close undo the transaction instead of committing it.
                    handle.markRollback();
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exception));
                    getView().showErrorNotification(String.format(
                            ResManager.loadKDString("删除模板[%1$s]下的分库%2$s失败。", "DbCenterTemplateListPlugin_10",
                                    "bos-mc-formplugin"), template.getString("number"), dbSourceList));
                }
            }
            // Refreshing and clearing the selection happen even after a failure, so the list shows
            // what is actually stored.
            billList.refresh();
            billList.clearSelection();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The platform's default hyperlink action is always cancelled; only the database-name
        // column leads to a dialog.
        args.setCancel(true);
        if (!FIELD_DB_NUMBER.equals(args.getFieldName())) {
            return;
        }
        String nodeId = getNodeId();
        if (DbCenterTemplateService.isStandard(nodeId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("标准模板不可编辑。", "DbCenterTemplateListPlugin_2", "bos-mc-formplugin"));
            return;
        }
        BillList billList = (BillList) this.getControl("billlistap");
        // The focused row's pk is the entry id set in getData, and the dialog receives it to edit
        // that entry.
        long pkId = (long) billList.getFocusRowPkId();
        showForm(pkId);
    }

    private void showForm(long pkId) {
        String nodeId = getNodeId();
        // Both the add and edit paths need a concrete template selected, so the root or a
        // non-numeric node stops here.
        if (!StringUtils.isNumeric(nodeId) || ROOT_ID.equals(nodeId)) {
            getView().showTipNotification(ResManager
                    .loadKDString("请选择模板进行操作。", "DbCenterTemplateListPlugin_11", "bos-mc-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_db_template_dialog");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog gets the mode "dbSource", the template id, and the entry id, where 0 means a
        // new entry.
        fsp.setCustomParam("type", "dbSource");
        fsp.setCustomParam("id", Long.parseLong(nodeId));
        fsp.setCustomParam("dbKeyId", pkId);
        // The caption follows the pk: any positive id means edit, and 0 means add.
        fsp.setCaption(pkId > 0
                ? ResManager.loadKDString("编辑分库。", "DbCenterTemplateListPlugin_12", "bos-mc-formplugin")
                : ResManager.loadKDString("新增分库。", "DbCenterTemplateListPlugin_13", "bos-mc-formplugin"));
        getView().showForm(fsp);
    }

    /**
     * Hash of the tpl.json text from the last sync that succeeded in this JVM; 0 means none has
     * succeeded yet.
     */
    private static int TPL_JSON_HASH = 0;

    /**
     * Reads tpl.json from the class's own class loader. It does nothing if the text's hash equals
     * the stored one, and otherwise parses the text and runs the sync in a new transaction.
     */
    public void updateStandardTemplates() throws Exception {
        String filename = "tpl.json";
        ClassLoader loader = this.getClass().getClassLoader();
        int jsonHash;
        JSONObject src;
        try (InputStream is = loader.getResourceAsStream(filename)) {
            if (Objects.isNull(is)) {
                // A missing resource is an error and goes to the caller, which logs it.
                throw new Exception("Got file error: " + filename);
            }
            String json = IOUtils.toString(is);
            // The hash is computed over the raw text, so any change to the file, even whitespace,
            // triggers a fresh sync.
            jsonHash = json.hashCode();
            if (jsonHash == TPL_JSON_HASH) {
                return;
            }
            src = JSONObject.parseObject(json);
        }
        // If parsing yields null, the method returns and the hash is left unset, so the next bind
        // tries again.
        if (Objects.isNull(src)) {
            return;
        }
        // An exception here is passed on to the caller. The transaction is marked for rollback and the hash
        // is left unset, so the whole sync is retried later.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                updateStandardTemplates(src);
                // The hash is only set after the whole sync returns, so a partial failure never
                // marks the file as done.
                TPL_JSON_HASH = jsonHash;
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Saves the root template from the top JSON object first, with parent 0, so its primary key
     * exists before the children are built. Each child then gets one entry named after the child,
     * holding the keys it lists.
     */
    private void updateStandardTemplates(JSONObject src) {
        // Filled as each child is built, so when the root is saved this map is still empty and
        // only the root's own name row gets written.
        Map<String, String> tplMap = new HashMap<>(); // key：分库名称，value：逻辑库标准模板number
        DynamicObject parent = template(src, 0);
        save(Collections.singletonList(parent), tplMap);
        // The primary key comes from the JSON "id" set in template(), so the children point to the
        // id from the file.
        long parentId = (long) parent.getPkValue();
        JSONArray subs = src.getJSONArray("children");
        List<DynamicObject> list = new ArrayList<>(subs.size());
        for (Object o : subs) {
            JSONObject sub = (JSONObject) o;
            JSONArray keys = sub.getJSONArray("keys");
            // Resolves the child's key numbers to base-data ids in one lookup; a number with no id
            // is skipped below, so the entry just leaves that key out.
            Map<String, Long> keyIdMap = DbKeyService.getNumberIdMap(keys);
            DynamicObject child = template(sub, parentId);
            DynamicObjectCollection dbSources = child.getDynamicObjectCollection("entryentity");
            DynamicObject db = dbSources.addNew();
            db.set("seq", 1);
            db.set("dbname", sub.getString("name"));
            // The map lets the language step find, from an entry's database name, which template
            // number to localize it by.
            tplMap.put(sub.getString("name"), sub.getString("number"));// key：分库名称，value：逻辑库标准模板number
            DynamicObjectCollection dbKeyList = db.getDynamicObjectCollection("dbkey");
            // Built once, before the loop, from the new entry's key rows, and not updated when
            // keys are added.
            Set<String> existKeys = dbKeyList.stream()
                    .map(dk -> dk.getString("number"))
                    .collect(Collectors.toSet());
            for (Object ko : keys) {
                String key = (String) ko;
                if (existKeys.contains(key)) {
                    continue;
                }
                Long baseDataId = keyIdMap.get(key);
                if (Objects.isNull(baseDataId)) {
                    continue;
                }
                DynamicObject dbKeyTpl = dbKeyList.addNew();
                // A key row stores only the base-data id; the key's number is read back through
                // that reference when rows are shown.
                dbKeyTpl.set("fbaseDataId", baseDataId);
            }
            list.add(child);
        }
        save(list, tplMap);
    }

    /**
     * Replaces templates by number. Rows in the stored entity with the same numbers are deleted,
     * then the new objects are saved, then their localized names are written, all in one new
     * transaction.
     */
    private void save(List<DynamicObject> list, Map<String, String> tplMap) {
        // Numbers come from the objects being saved, so only matching templates are replaced and
        // others are kept.
        Set<String> set = list.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete("datacenter_templat_entity",
                        new QFilter[]{new QFilter("number", "in", set)});
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                // 创建多语言数据
                insertDatacenterTemplatLangData(list, tplMap);
            } catch (Exception ex) {
                // Any failure, in the delete, the save or the name rows, rolls everything back and
                // is rethrown as a single generic save error.
                handle.markRollback();
                throw new KDException(ResManager
                        .loadKDString("预制模板保存失败", "DbCenterTemplateListPlugin_28", "bos-mc-formplugin"));
            }
        }
    }

    /**
     * 创建多语言数据
     */
    private static void insertDatacenterTemplatLangData(List<DynamicObject> list, Map<String, String> tplMap) {
        // Each template gets name rows from its own number. Each entry whose database name appears
        // in tplMap gets name rows from the number of the template that produced it.
        for (DynamicObject dynamicObject : list) {
            String number = dynamicObject.getString("number");
            LocaleString lang = getTplLangByNumber(number);
            DB_CENTER_TEMP_LANG_CONSUMER.accept(dynamicObject, lang);
            DynamicObjectCollection dbSources = dynamicObject.getDynamicObjectCollection("entryentity");
            if (Objects.nonNull(dbSources)) {
                for (DynamicObject dbSource : dbSources) {
                    String dbName = dbSource.getString("dbname");
                    // Entries whose name has no template number are skipped. This covers any entry
                    // when tplMap is empty, as it is when the root is saved.
                    number = tplMap.get(dbName);
                    if (StringUtils.isNotEmpty(number)) {
                        lang = getTplLangByNumber(tplMap.get(dbName));
                        DB_ROUTE_KEY_LANG_CONSUMER.accept(dbSource, lang);
                    }
                }
            }
        }
    }

    /**
     * Starts from a locale string holding only an English value equal to the number. A known
     * standard number replaces it entirely with the localized resource. Example: "std_fi" yields
     * the finance-library resource, while "custom1" yields English "custom1" only.
     */
    private static LocaleString getTplLangByNumber(String number) {
        LocaleString lang = new LocaleString();
        lang.setLocaleValue_en(number);
        switch (number) {
            case "std":
                lang = ResManager.getLocaleString("标准模板"
                        , "DbCenterTemplateListPlugin_27", "bos-mc-formplugin");
                break;
            case "std_meta":
                lang = ResManager.getLocaleString("元数据库"
                        , "DbCenterTemplateListPlugin_38", "bos-mc-formplugin");
                break;
            case "std_sys":
                lang = ResManager.getLocaleString("系统库"
                        , "DbCenterTemplateListPlugin_39", "bos-mc-formplugin");
                break;
            case "std_fi":
                lang = ResManager.getLocaleString("财务库"
                        , "DbCenterTemplateListPlugin_40", "bos-mc-formplugin");
                break;
            case "std_drp":
                lang = ResManager.getLocaleString("渠道库"
                        , "DbCenterTemplateListPlugin_22", "bos-mc-formplugin");
                break;
            case "std_scm":
                lang = ResManager.getLocaleString("供应链库"
                        , "DbCenterTemplateListPlugin_23", "bos-mc-formplugin");
                break;
            case "std_hr":
                lang = ResManager.getLocaleString("HR库"
                        , "DbCenterTemplateListPlugin_26", "bos-mc-formplugin");
                break;
            case "std_secd":
                lang = ResManager.getLocaleString("扩展开发库"
                        , "DbCenterTemplateListPlugin_36", "bos-mc-formplugin");
                break;
            default:
                break;
        }
        return lang;
    }

    /**
     * Writes one template name row per locale present in the locale string, keyed by the
     * template's id.
     */
    private static final BiConsumer<DynamicObject, LocaleString> DB_CENTER_TEMP_LANG_CONSUMER =
            (obj, lang) -> {
                long id = obj.getLong("id");
                lang.forEach((key, value) -> insertLangData(id, key, value));
            };
    /**
     * Same as above, but for entry names: the key is the entry's id and the rows go to the
     * route-key name table.
     */
    private static final BiConsumer<DynamicObject, LocaleString> DB_ROUTE_KEY_LANG_CONSUMER =
            (obj, lang) -> {
                long id = obj.getLong("id");
                lang.forEach((key, value) -> insertLangData0(id, key, value));
            };

    /**
     * The delete before the insert keeps one row per template and locale, so running the sync
     * again replaces names instead of adding duplicates.
     */
    private static void insertLangData(long fid, String lang, String name) {
        String sql = "DELETE FROM t_mc_dbcentertemplate_l WHERE FID = ? and FLOCALEID = ? ";
        DB.execute(DBRoute.base, sql, new Object[]{fid, lang});

        sql = "INSERT INTO t_mc_dbcentertemplate_l (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
        List<Object> params = new ArrayList<>(4);
        // Each name row gets a new string primary key, so the row's identity changes on every
        // sync.
        String pkId = DB.genStringId("t_mc_dbcentertemplate_l");
        params.add(pkId);
        params.add(fid);
        params.add(lang);
        params.add(name);
        DB.execute(DBRoute.base, sql, params.toArray());
    }

    /**
     * Mirrors insertLangData for entries: it clears any existing row for the entry and locale,
     * then inserts a new one with the database name.
     */
    private static void insertLangData0(long entryId, String lang, String name) {
        String sql = "DELETE FROM t_mc_routekeytempplate_l WHERE FEntryId = ? and FLOCALEID = ? ";
        DB.execute(DBRoute.base, sql, new Object[]{entryId, lang});

        sql = "INSERT INTO t_mc_routekeytempplate_l (FPKID, FEntryId, FLOCALEID, FDBNAME) VALUES (?, ?, ?, ?)";
        List<Object> params = new ArrayList<>(4);
        String pkId = DB.genStringId("t_mc_routekeytempplate_l");
        params.add(pkId);
        params.add(entryId);
        params.add(lang);
        params.add(name);
        DB.execute(DBRoute.base, sql, params.toArray());
    }

    /**
     * Builds an unsaved template from JSON, taking id, number and name from the file. The parent
     * comes from the argument, and the remaining fields are fixed: enabled, a leaf at level 1,
     * status "A".
     */
    private DynamicObject template(JSONObject src, long parentId) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
        data.set("id", src.get("id"));
        data.set("number", src.get("number"));
        data.set("name", src.getString("name"));
        data.set("parent", parentId);
        // Because id was set above, the master id equals the id taken from the file.
        data.set("masterid", data.getPkValue());
        data.set("enable", CommonUtils.getBooleanValue(true));
        data.set("isleaf", Boolean.TRUE);
        data.set("level", 1);
        data.set("status", "A");
        // Times are set as epoch milliseconds here, whereas useDefaultTemplates passes a Date.
        data.set("createtime", System.currentTimeMillis());
        data.set("modifytime", System.currentTimeMillis());
        return data;
    }

    /**
     * 新增默认子模板。
     */
    private void useDefaultTemplates(long parent) {
        DynamicObject parentTpl = DbCenterTemplateService.getTemplate(parent);
        if (Objects.isNull(parentTpl)) {
            getView().showTipNotification(
                    ResManager.loadKDString("所属模板数据不存在。", "DbCenterTemplateListPlugin_14", "bos-mc-formplugin"));
            return;
        }
        // The parent's number becomes the prefix of each new child number. Example: parent "p1"
        // and default "fi" give "p1_fi".
        String parentNumber = parentTpl.getString("number");
        List<Map<String, String>> defaultTemplates = getDefaultTemplates();
        Date now = new Date();
        List<String> createdTplList = new ArrayList<>(defaultTemplates.size());
        // Key strings already used by this parent's children; a default is skipped when its whole
        // comma-joined key string is among them.
        List<String> dbKeys = DbCenterTemplateService.getChildrenDbKeys(parent);
        List<DynamicObject> dataList = new ArrayList<>(defaultTemplates.size());
        for (Map<String, String> tpl : defaultTemplates) {
            String defaultKey = tpl.get("dbkey");
            if (dbKeys.contains(defaultKey)) { // 分库标识唯一，若该分库存在，不新增
                continue;
            }
            String defaultNumber = tpl.get("number");
            String newNumber = String.format("%s_%s", parentNumber, defaultNumber);
            // A number that already exists is skipped, so running the action again creates nothing
            // new.
            if (DbCenterTemplateService.exists(newNumber)) {
                continue;
            }
            String defaultName = tpl.get("dbname");
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
            data.set("number", newNumber);
            data.set("name", defaultName);
            data.set("parent", parent);
            data.set("masterid", data.getPkValue());
            data.set("enable", CommonUtils.getBooleanValue(true));
            data.set("isleaf", Boolean.TRUE);
            data.set("level", 1);
            data.set("status", "A");
            // All templates created in one run share the same timestamp.
            data.set("createtime", now);
            data.set("modifytime", now);
            DynamicObjectCollection dbSources = data.getDynamicObjectCollection("entryentity");
            DynamicObject db = dbSources.addNew();
            db.set("seq", 1);
            db.set("dbname", defaultName);
            // The default's key string is split on commas, and each number is looked up; numbers
            // with no stored key are skipped, so the entry only holds the keys that exist.
            String[] keys = defaultKey.split(",");
            for (String key : keys) {
                DynamicObject keyObject = DbKeyService.getByNumber(key);
                if (!Objects.isNull(keyObject)) {
                    DynamicObjectCollection dbKeyList = db.getDynamicObjectCollection("dbkey");
                    DynamicObject dbKeyTpl = dbKeyList.addNew();
                    dbKeyTpl.set("fbaseDataId", keyObject.getPkValue());
                }
            }
            dataList.add(data);
            createdTplList.add(newNumber);
        }
        // All new templates are saved in one call, which may be an empty array when everything was
        // skipped.
        SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
        // When nothing was created, the message says all defaults already exist, and the method
        // returns without refreshing the view or writing an operation log.
        if (createdTplList.isEmpty()) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("所有默认子模板已创建成功，可自行对各模板信息进行编辑。",
                            "DbCenterTemplateListPlugin_15", "bos-mc-formplugin"));
            return;
        }
        getView().showSuccessNotification(String.format(
                ResManager.loadKDString("子模板[%s]创建成功。", "DbCenterTemplateListPlugin_16", "bos-mc-formplugin"),
                String.join(",", createdTplList)));
        // The view is refreshed so the tree and list show the new children before the operation
        // log is written.
        getView().updateView();
        Tools.addLog("datacenter_templat_entity",
                ResManager.loadKDString("新增默认子模板", "DbCenterTemplateListPlugin_17", "bos-mc-formplugin"),
                String.format(
                        ResManager.loadKDString("模板[%s]新增默认子模板成功", "DbCenterTemplateListPlugin_18",
                                "bos-mc-formplugin"), parentNumber));
    }

    /**
     * Returns six defaults in a fixed order. Each holds a number suffix, a comma-joined list of
     * key numbers, and a localized database name.
     */
    private static List<Map<String, String>> getDefaultTemplates() {
        List<Map<String, String>> list = new ArrayList<>(8);
        Map<String, String> meta = new HashMap<>();
        meta.put("number", "meta");
        meta.put("dbkey", "sys.meta");
        meta.put("dbname", ResManager.loadKDString("元数据库", "DbCenterTemplateListPlugin_19", "bos-mc-formplugin"));
        list.add(meta);
        Map<String, String> sys = new HashMap<>();
        sys.put("number", "sys");
        sys.put("dbkey", "sys,sys.barcode,wfs,log,aidb,mbr,apay,icc,eip");
        sys.put("dbname", ResManager.loadKDString("系统库", "DbCenterTemplateListPlugin_20", "bos-mc-formplugin"));
        list.add(sys);
        Map<String, String> fi = new HashMap<>();
        fi.put("number", "fi");
        fi.put("dbkey", "fi,cal,tmc,bdai,epm,imc,ismc,taxc");
        fi.put("dbname", ResManager.loadKDString("财务库", "DbCenterTemplateListPlugin_21", "bos-mc-formplugin"));
        list.add(fi);
        Map<String, String> drp = new HashMap<>();
        drp.put("number", "drp");
        drp.put("dbkey", "drp,kmall");
        drp.put("dbname", ResManager.loadKDString("渠道库", "DbCenterTemplateListPlugin_22", "bos-mc-formplugin"));
        list.add(drp);
        Map<String, String> scm = new HashMap<>();
        scm.put("number", "scm");
        scm.put("dbkey", "scm,qmc,emc,phm,cr");
        scm.put("dbname", ResManager.loadKDString("供应链库", "DbCenterTemplateListPlugin_23", "bos-mc-formplugin"));
        list.add(scm);
        Map<String, String> hr = new HashMap<>();
        hr.put("number", "hr");
        hr.put("dbkey", "hr,hwsc,hpdi,hspp,swc,odc");
        hr.put("dbname", ResManager.loadKDString("HR库", "DbCenterTemplateListPlugin_24", "bos-mc-formplugin"));
        list.add(hr);
        return list;
    }

    /**
     * Reads the tree's current node id as a string; it is "0" at the root and may not be numeric,
     * so callers check it before parsing.
     */
    private String getNodeId() {
        ListView listView = (ListView) this.getView();
        ITreeListView itemView = listView.getTreeListView();
        return (String) itemView.getTreeModel().getCurrentNodeId();
    }
}
