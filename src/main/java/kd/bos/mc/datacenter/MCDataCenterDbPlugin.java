/*
 * Backs a data-center edit form with four entry grids of database rows: the main shard list, two
 * metadata lists (suffixes a and b, one per tab) and an archive list. Loading fills the grids from
 * the stored data center, and edits to a row's connection columns restart a connection check. The
 * check runs on a thread pool through a DbStatusUpdater keyed by the center id; the progress bar
 * listener copies its status and error text back into the rows. Toolbar buttons add or delete
 * rows, apply shard templates, add read-only copies and derive archive rows, with deletes
 * confirmed through callback ids equal to the button keys. The static helpers read rows into
 * DataBase objects, validating them for save and for the build action.
 */
package kd.bos.mc.datacenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.DateUtils;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.ArchiveKeyService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.utils.DbStatusUpdater;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

public class MCDataCenterDbPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener,
        CellClickListener, ProgresssListener {

    /**
     * Key of the data center code field; changing it fills blank instance names in every grid, and
     * setDbRuleValue prefixes generated instance names with its value.
     */
    private static final String DATACENER_CODE = "code";

    /**
     * Main shard grid key. It also serves as a prefix: MAIN_LIST plus the suffix a or b gives
     * META_A_LIST or META_B_LIST, and the DB_ column keys plus the same suffix give the matching
     * columns of those grids.
     */
    private static final String MAIN_LIST = "entryentity";

    /**
     * Progress bar whose ticks drive onProgress; the form may lack it, so every use checks for
     * null first.
     */
    private static final String BAR_PROGRESS = "checkdbprogress";

    private static final String DB_SPLIT = "db_split";

    private static final String DB_READONLY = "isreadonly";

    private static final String DB_SOURCE = "dbsource";

    private static final String DB_INSTANCE = "dbinstance";

    private static final String DB_LOADFACTOR = "loadfactor";

    private static final String DB_ID = "dbid";

    private static final String DB_NAME = "dbname";

    /**
     * Status column; updateDbStatus writes "0" while a check runs, and cellClick and the
     * validators treat "2" as a passed check that marks the database as existing.
     */
    private static final String DB_STATE = "status";

    private static final String DB_REPORT = "report";

    private static final String DB_SCHEMA = "dbschema";

    /**
     * Template picker button; its key is also the close-callback id that passes the chosen
     * templates to setDbRuleValue.
     */
    private static final String BUTTON_DB_RULE = "dbrule";

    /**
     * Close-callback action id whose only handling here restarts the status check for every row in
     * every grid.
     */
    private static final String EXE_DATA_CENTER = "exeDataCenter";

    private static final String BUTTON_ADD_READDB = "addreaddb";

    private static final String BUTTON_ADD_READDB_META = "addreaddbmeta";

    private static final String BUTTON_NEWENTITY = "newentity";

    private static final String BUTTON_DELENTITY = "delentity";

    /**
     * Metadata database grids, one per tab page; getCurrentMetaSuffix maps the active tab to the a
     * or b grid.
     */
    private static final String META_A_LIST = "entryentitya";

    private static final String META_B_LIST = "entryentityb";

    private static final String TAB_META = "tabap";

    private static final String TAB_META_A = "tabpageap";

    private static final String TAB_META_B = "tabpageap1";

    private static final String BUTTON_CREATE_META = "newentitymeta";

    private static final String BUTTON_DELETE_META = "delentitymeta";

    /**
     * Archive grid; its rows come from archive keys and their route keys rather than from shard
     * split lists.
     */
    private static final String ARCHIVE_DB_LIST = "archiveentryentity";

    private static final String ARCHIVE_DB_NAME = "archivedbname";

    private static final String ARCHIVE_DB_KEY_NUMBER = "archivekeynumber";

    private static final String ARCHIVE_DB_DESC = "archivedbdesc";

    /**
     * Route key column holding the database key base-data object that the archive route belongs
     * to; validation reads its number and id.
     */
    private static final String ARCHIVE_DB_ROUTE_KEY = "routekey";

    private static final String ARCHIVE_DB_INSTANCE = "archivedbinstance";

    private static final String ARCHIVE_DB_SOURCE = "archivedbsource";

    private static final String ARCHIVE_DB_STATUS = "archivedbstatus";

    private static final String ARCHIVE_DB_REPORT = "archivedbreport";

    private static final String ARCHIVE_DB_SCHEMA = "archivedbschema";

    private static final String BUTTON_ADD_ARCHIVE_DB = "addarchivedb";

    private static final String BUTTON_DELETE_ARCHIVE_DB = "delentityarchive";

    /**
     * 执行建库
     */
    private static final String BUTTON_CREATE_DB = "createdb";

    /**
     * 页面按钮
     */
    private static final String[] BUTTONS = {
            BUTTON_DB_RULE,
            BUTTON_NEWENTITY,
            BUTTON_DELENTITY,
            BUTTON_CREATE_META,
            BUTTON_DELETE_META,
            BUTTON_ADD_READDB,
            BUTTON_ADD_READDB_META,
            BUTTON_ADD_ARCHIVE_DB,
            BUTTON_DELETE_ARCHIVE_DB
    };

    /**
     * Maps each grid key to its column keys in a fixed slot order, so shared code reads the same
     * column of any grid by index: 0 ids, 1 instance, 2 source, 3 status, 4 report, 5 split keys,
     * 6 read-only, 7 name, 8 load factor, 9 schema.
     */
    private static final Map<String, String[]> DB_FIELDS = new HashMap<>();

    static {
        DB_FIELDS.put(MAIN_LIST,
                new String[]{DB_ID, DB_INSTANCE, DB_SOURCE, DB_STATE, DB_REPORT, DB_SPLIT, DB_READONLY, DB_NAME,
                        DB_LOADFACTOR, DB_SCHEMA});
        DB_FIELDS.put(META_A_LIST,
                new String[]{"dbida", "dbinstancea", "dbsourcea", "statusa", "reporta", "db_splita", "isreadonlya",
                        "dbnamea", "loadfactora", "dbschemaa"});
        DB_FIELDS.put(META_B_LIST,
                new String[]{"dbidb", "dbinstanceb", "dbsourceb", "statusb", "reportb", "db_splitb", "isreadonlyb",
                        "dbnameb", "loadfactorb", "dbschemab"});
        // The archive grid has no split, read-only or load-factor columns, so those slots hold
        // empty strings; getDataBase skips the read-only slot when it is empty, and slot 0 here
        // holds the archive key number.
        DB_FIELDS.put(ARCHIVE_DB_LIST,
                new String[]{ARCHIVE_DB_KEY_NUMBER, ARCHIVE_DB_INSTANCE, ARCHIVE_DB_SOURCE, ARCHIVE_DB_STATUS,
                        ARCHIVE_DB_REPORT, "", "", ARCHIVE_DB_NAME, "", ARCHIVE_DB_SCHEMA});
    }

    /**
     * Wires the toolbar buttons, a before-F7 filter on the main grid's split field only, cell
     * clicks on all four grids, and the progress listener if the bar exists.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BUTTONS);

        // Only the main grid's split field gets the key filter in beforeF7Select; the metadata
        // grids' split fields are not filtered here.
        BasedataEdit dbSplit = (BasedataEdit) getControl(DB_SPLIT);
        dbSplit.addBeforeF7SelectListener(this);

        EntryGrid entry = (EntryGrid) getControl(MAIN_LIST);
        entry.addCellClickListener(this);
        EntryGrid entryA = (EntryGrid) getControl(META_A_LIST);
        entryA.addCellClickListener(this);
        EntryGrid entryB = (EntryGrid) getControl(META_B_LIST);
        entryB.addCellClickListener(this);

        EntryGrid entryArchive = (EntryGrid) getControl(ARCHIVE_DB_LIST);
        entryArchive.addCellClickListener(this);

        Control progress = getControl(BAR_PROGRESS);
        if (Objects.nonNull(progress)) {
            ((ProgressBar) progress).addProgressListener(this);
        }
    }

    /**
     * Runs only when the caller passed a dcId custom parameter that resolves to a stored data
     * center; otherwise the form stays empty. The isCopy parameter decides whether connection
     * columns and archive rows are carried over.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        Object dcId = fsp.getCustomParam("dcId");
        if (Objects.isNull(dcId)) {
            return;
        }

        long id = Long.parseLong(dcId.toString());
        DataCenter dc = DataCenterService.getDataCenterById(id);
        if (Objects.isNull(dc)) {
            return;
        }

        boolean isCopy = (Boolean) fsp.getCustomParam("isCopy");
        // The page cache carries the center's enable flag to afterBindData, which decides
        // editability from it.
        getPageCache().put("enable", String.valueOf(dc.isEnable()));

        // The returned map is keyed by grid key, and each list is written with the suffix that
        // selects that grid's columns: empty for main, a and b for the metadata grids.
        Map<String, List<DataBase>> dataBaseList = BGUtils.getDataBaseList(dc, MAIN_LIST);
        setDataBaseValue(dataBaseList.get(MAIN_LIST), StringUtils.getEmpty(), isCopy);
        setDataBaseValue(dataBaseList.get(META_A_LIST), "a", isCopy);
        setDataBaseValue(dataBaseList.get(META_B_LIST), "b", isCopy);

        // Copied rows have no source or instance, so archive rows and the connection check are
        // only set up for a real edit. getDataBases reads every grid, so the refresh check also
        // covers the archive rows that setArchiveDb just added.
        if (!isCopy) {
            setArchiveDb(dc.getDataBaseList());
            // 异步方式，检测分库实例状态
            updateDbStatus(getDataBases(getView()), true);
        }
    }

    /**
     * Sets view or edit status: a copy needs only tenant modify permission, while an existing
     * center must also be disabled. Guest users never see the buttons, and the read-only add
     * buttons show only when the header dbreadonly flag is true.
     */
    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        boolean isCopy = (Boolean) fsp.getCustomParam("isCopy");

        getView().setVisible(!UserUtils.isGuestUser(), BUTTONS);
        String enable = getPageCache().get("enable");
        // A missing cache entry counts as a disabled center, so for example a form with no cached
        // flag stays editable for a user with modify permission.
        boolean dcEnable = !StringUtils.isEmpty(enable) && Boolean.parseBoolean(enable);
        boolean editable = isCopy ? PermissionServiceHelper.tenantModify() :
                (PermissionServiceHelper.tenantModify() && !dcEnable);
        getView().setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        getView().setEnable(editable, BUTTONS);

        Boolean readonly = (Boolean) this.getModel().getValue("dbreadonly");
        getView().setVisible(readonly, new String[]{BUTTON_ADD_READDB, BUTTON_ADD_READDB_META});
        showMetaDb();
    }

    /**
     * Polled by the progress bar. It copies each pending row's status from the center's updater
     * into the row that started the check, and for rows not yet existing it fills the report
     * column with the SqlHelper error for the row's instance. Once the updater is finished it
     * drops the pending list, stops the bar and re-enables the build button.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        Long dcId = (Long) this.getModel().getValue("centerid");
        DbStatusUpdater updater = DbStatusUpdater.get(dcId);
        List<DataBase> dbs = updater.getDbs();
        // A null list means no check is pending, for example after an earlier tick already
        // finished and cleared it.
        if (Objects.isNull(dbs)) {
            return;
        }
        // Asked before the statuses are copied, so a check that ends meanwhile is copied at the next call.
        boolean finished = updater.finished();

        for (DataBase db : dbs) {
            // Each DataBase carries its own grid key and row index, so results go back to the row
            // that started the check.
            int i = db.getRowInEntry();
            boolean exist = db.isExist();
            String[] fields = DB_FIELDS.get(db.getCurrentEntry());
            this.getModel().setValue(fields[3], db.getStatus(), i);
            if (exist) {
                // 只检查分库实例存活状态
                continue;
            }

            // The instance is re-read from the current row rather than from the DataBase object,
            // so the lookup uses what the grid shows now.
            String instance = (String) this.getModel().getValue(fields[1], i);
            SqlHelper sqlHelper = updater.getSqlHelper(db);
            if (Objects.isNull(sqlHelper)) {
                continue;
            }
            String errorMessage = sqlHelper.getErrorMessage(instance);
            this.getModel().setValue(fields[4], errorMessage, i);
        }

        if (!finished) {
            return;
        }

        // Clearing the list makes later ticks return at the null check above until updateDbStatus
        // supplies a new list.
        updater.clearDbs();
        ((ProgressBar) evt.getSource()).stop();
        this.getView().setEnable(Boolean.TRUE, BUTTON_CREATE_DB);
    }

    /**
     * Handles two kinds of change. A new data center code fills the instance of every row in every
     * grid that has none, looked up from the row's key ids and the code; rows that already have an
     * instance keep it. All other changes are matched against the changed grid's DB_FIELDS slots.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (DATACENER_CODE.equals(name)) {
            String code = (String) e.getChangeSet()[0].getNewValue();
            List<DataBase> dbs = getDataBases(getView());
            for (DataBase db : dbs) {
                if (StringUtils.isNotEmpty(db.getDbinstance())) {
                    continue;
                }

                String instance = DbSourceService.getInstanceByDcCode(db.getIds(), code);
                this.getModel().setValue(DB_FIELDS.get(db.getCurrentEntry())[1], instance, db.getRowInEntry());
            }
            return;
        }

        // Only the first change in the set is read, and a change to null is ignored, so clearing a
        // field triggers no follow-up.
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        if (Objects.isNull(newValue)) {
            return;
        }

        int idx = data.getRowIndex();

        DynamicObject entryEntity = data.getDataEntity();
        String entry = entryEntity.getDataEntityType().getName();
        // Header fields and grids not in DB_FIELDS have no slot array, so they stop here.
        String[] fields = DB_FIELDS.get(entry);
        if (Objects.isNull(fields)) {
            return;
        }
        // A change to instance, source, split keys or schema re-checks only that row, and only
        // once both source and instance are filled; for example, choosing a source on row 2 that
        // already has instance dc_sys checks row 2 alone.
        if (ArrayUtils.contains(new String[]{fields[1], fields[2], fields[5], fields[9]}, name)) {
            Object dbSource = this.getModel().getValue(fields[2], idx);
            String instance = (String) this.getModel().getValue(fields[1], idx);
            if (Objects.nonNull(dbSource) && StringUtils.isNotEmpty(instance)) {
                updateDbStatus(Collections.singletonList(getDataBase(this.getView(), entry, idx)));
            }
        }

        // Copies the new source into the first row, by index, that still has none, then stops; the
        // changed row already holds the value, so it is skipped. Because of the return, a source
        // change never reaches the read-only or split handling below.
        if (name.equals(fields[2])) {
            int rowCount = this.getModel().getEntryRowCount(entry);
            for (int i = 0; i < rowCount; i++) {
                if (Objects.isNull(this.getModel().getValue(name, i))) {
                    this.getModel().setValue(name, newValue, i);
                    break;
                }
            }
            return;
        }

        // Unticking read-only empties that row's split keys and ids, since read-only rows may only
        // pick keys already used by writable rows (see beforeF7Select).
        if (name.equals(fields[6]) && !(boolean) newValue) {
            this.getModel().setValue(fields[5], null, idx);
            this.getModel().setValue(fields[0], null, idx);
            return;
        }

        // Rebuilds the ids column from the chosen split keys, where get(1) is the key base-data
        // object of each multi-select entry; keys numbered sys and fi give "sys,fi". An empty name
        // is then filled from the first key's name.
        if (name.equals(fields[5])) {
            if (!(newValue instanceof DynamicObjectCollection)) {
                return;
            }
            DynamicObjectCollection dbKeys = (DynamicObjectCollection) newValue;
            if (dbKeys.isEmpty()) {
                return;
            }

            String dbIds = dbKeys.stream().map(dbKeyEntry -> ((DynamicObject) dbKeyEntry.get(1)).getString("number"))
                    .collect(Collectors.joining(","));
            this.getModel().setValue(fields[0], dbIds, idx);

            String dbName = (String) this.getModel().getValue(fields[7], idx);
            if (StringUtils.isEmpty(dbName)) {
                Object dbKey = dbKeys.get(0).get(1);
                if (!(dbKey instanceof DynamicObject)) {
                    return;
                }
                dbName = ((DynamicObject) dbKey).getString("name");
                this.getModel().setValue(fields[7], dbName, idx);
            }
        }
    }

    /**
     * Runs after a Yes in the confirm boxes opened by click; the callback id is the button key. It
     * deletes every selected row of the matching grid; for metadata the grid is taken from the tab
     * active when the box closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!e.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }
        switch (e.getCallBackId()) {
            case BUTTON_DELENTITY:
                EntryGrid eg = (EntryGrid) this.getView().getControl(MAIN_LIST);
                this.getModel().deleteEntryRows(MAIN_LIST, eg.getSelectRows());
                break;
            case BUTTON_DELETE_META:
                String currentMetaSuffix = getCurrentMetaSuffix();
                eg = (EntryGrid) this.getView().getControl(MAIN_LIST + currentMetaSuffix);
                this.getModel().deleteEntryRows(MAIN_LIST + currentMetaSuffix, eg.getSelectRows());
                break;
            case BUTTON_DELETE_ARCHIVE_DB:
                eg = (EntryGrid) this.getView().getControl(ARCHIVE_DB_LIST);
                this.getModel().deleteEntryRows(ARCHIVE_DB_LIST, eg.getSelectRows());
                break;
            default:
                break;
        }
    }

    /**
     * Finishes actions started in other forms: a full status refresh, applying chosen shard
     * templates, or adding an archive row for the key picked in the F7 list opened by showDbKeyF7.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        switch (e.getActionId()) {
            case EXE_DATA_CENTER:
                // 异步方式，检测分库实例状态
                updateDbStatus(getDataBases(getView()), true);
                break;
            case BUTTON_DB_RULE:
                Object data = this.getView().getReturnData();
                if (Objects.isNull(data)) {
                    return;
                }

                // Primary keys are parsed through toString so both numeric and string keys work;
                // rows without a key are dropped.
                List<Long> dbRuleIds = new ArrayList<>();
                ListSelectedRowCollection dbRules = (ListSelectedRowCollection) data;
                for (ListSelectedRow row : dbRules) {
                    Object id = row.getPrimaryKeyValue();
                    if (Objects.isNull(id)) {
                        continue;
                    }
                    dbRuleIds.add(Long.parseLong(id.toString()));
                }

                setDbRuleValue(dbRuleIds);
                break;
            case BUTTON_ADD_ARCHIVE_DB:
                if (Objects.isNull(e.getReturnData())) {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到返回数据，请重新选择目标路由。", "MCDataCenterDbPlugin_0",
                            "bos-mc-formplugin", new Object[0]));
                    return;
                }
                ListSelectedRowCollection dbKey = (ListSelectedRowCollection) e.getReturnData();
                EntryGrid list = (EntryGrid) getControl(MAIN_LIST);
                // The target shard is the first row selected in the main grid when the list
                // closes, and addArchiveDb takes that row's instance and source.
                int row = list.getSelectRows()[0];

                addArchiveDb(DbKeyService.getById((Long) dbKey.get(0).getPrimaryKeyValue()), row);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches the toolbar buttons. Each delete button is refused while any row in any grid
     * still has status "0", so a running check never reports into a row that has been removed.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case BUTTON_NEWENTITY:
                this.getModel().createNewEntryRow(MAIN_LIST);
                break;
            case BUTTON_DELENTITY:
                if (checkHasTargetStatus(this.getView(), "0")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请等待分库检测结束，再执行删除操作。", "MCDataCenterFormPlugin_57",
                            "bos-mc-formplugin", new Object[0]));
                    return;
                }
                EntryGrid eg = (EntryGrid) this.getView().getControl(MAIN_LIST);
                if (eg.getSelectRows().length > 0) {
                    // 执行操作之前确认
                    this.getView().showConfirm(ResManager.loadKDString("确定要删除分库吗？", "MCDataCenterDbPlugin_1", "bos-mc-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_DELENTITY, this));
                } else {
                    this.getView().showMessage(ResManager.loadKDString("请选择需要删除的分库。", "MCDataCenterDbPlugin_2", "bos-mc-formplugin", new Object[0]));
                }
                break;
            case BUTTON_CREATE_META:
                // A metadata grid may hold a single row; the new row is filled from
                // BGUtils.getMetaDataBase with isCopy false, so its source, ids, instance and
                // schema are set too.
                String metaSuffix = getCurrentMetaSuffix();
                String metaEntryEntity = MAIN_LIST + metaSuffix;
                int rowCount = this.getModel().getEntryRowCount(metaEntryEntity);
                if (rowCount >= 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能配置一个元数据库。", "MCDataCenterDbPlugin_3",
                            "bos-mc-formplugin", new Object[0]));
                    return;
                }
                DataBase meta = BGUtils.getMetaDataBase(metaSuffix);
                this.getModel().createNewEntryRow(metaEntryEntity);
                rowCount = this.getModel().getEntryRowCount(metaEntryEntity);
                // The new row is the last one; for example, an empty grid gets row 0.
                int rowIndex = rowCount - 1;
                setDataBaseValue(meta, rowIndex, metaSuffix, false);
                break;
            case BUTTON_DELETE_META:
                if (checkHasTargetStatus(this.getView(), "0")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请等待分库检测结束，再执行删除操作。", "MCDataCenterFormPlugin_57",
                            "bos-mc-formplugin", new Object[0]));
                    return;
                }

                metaSuffix = getCurrentMetaSuffix();
                eg = (EntryGrid) this.getView().getControl(MAIN_LIST + metaSuffix);
                if (eg.getSelectRows().length > 0) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("确定要删除分库吗？", "MCDataCenterDbPlugin_1", "bos-mc-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_DELETE_META, this));
                } else {
                    this.getView().showMessage(
                            ResManager.loadKDString("请选择需要删除的分库。", "MCDataCenterDbPlugin_2", "bos-mc-formplugin", new Object[0]));
                }
                break;
            // Adds a read-only copy into the main grid, or into the active metadata grid for the
            // meta button.
            case BUTTON_ADD_READDB:
                creatReadDB(false);
                break;
            case BUTTON_ADD_READDB_META:
                creatReadDB(true);
                break;
            case BUTTON_DB_RULE:
                // Opens the template picker modally; the choice comes back in closedCallBack under
                // the same button key.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("mc_db_templatef7");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCaption(ResManager.loadKDString("数据中心分库模板", "MCDataCenterDbPlugin_4", "bos-mc-formplugin", new Object[0]));
                fsp.setCloseCallBack(new CloseCallBack(this, BUTTON_DB_RULE));
                getView().showForm(fsp);
                break;
            case BUTTON_ADD_ARCHIVE_DB:
                // An archive row needs a shard selected in the main grid; only the first selected
                // row is used.
                EntryGrid list = (EntryGrid) getControl(MAIN_LIST);
                int[] selectRows = list.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先从分库信息选择目标分库。", "MCDataCenterDbPlugin_5",
                            "bos-mc-formplugin", new Object[0]));
                    return;
                }

                int row = selectRows[0];
                DynamicObjectCollection dbSplits = (DynamicObjectCollection) this.getModel().getValue(DB_SPLIT, row);
                if (dbSplits.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("该分库未指定分库标识。", "MCDataCenterDbPlugin_6",
                            "bos-mc-formplugin", new Object[0]));
                    return;
                }

                // With a single split key the archive row is added at once; with several,
                // showDbKeyF7 lets the user pick one and closedCallBack completes the step.
                if (dbSplits.size() == 1) {
                    DynamicObject dbSplit = dbSplits.get(0);
                    addArchiveDb((DynamicObject) dbSplit.get(1), row);
                    return;
                }

                // 展现Dbkey标识列表
                showDbKeyF7(dbSplits);
                break;
            case BUTTON_DELETE_ARCHIVE_DB:
                if (checkHasTargetStatus(this.getView(), "0")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请等待分库检测结束，再执行删除操作。", "MCDataCenterFormPlugin_57",
                            "bos-mc-formplugin", new Object[0]));
                    return;
                }

                // The confirm text names the key number of the first selected archive row, but
                // confirmCallBack deletes every selected row.
                EntryGrid archiveList = (EntryGrid) this.getView().getControl(ARCHIVE_DB_LIST);
                int[] rows = archiveList.getSelectRows();
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择归档库。", "MCDataCenterDbPlugin_7",
                            "bos-mc-formplugin", new Object[0]));
                    return;
                }
                int archiveRow = rows[0];
                String archiveDbKeyNumber = (String) this.getModel().getValue(ARCHIVE_DB_KEY_NUMBER, archiveRow);
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("确认删除归档库[%s]？", "MCDataCenterDbPlugin_8", "bos-mc-formplugin", new Object[0]),
                                archiveDbKeyNumber), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(BUTTON_DELETE_ARCHIVE_DB, this));
                break;
            default:
                break;
        }
    }

    /**
     * Reacts only to clicks on a status cell, whichever grid it is in. "0" reports a check in
     * progress and "2" reports no problem; any other value shows the row's report text under a
     * title naming its instance.
     */
    public void cellClick(CellClickEvent evt) {
        EntryGrid entry = (EntryGrid) evt.getSource();
        String[] fields = DB_FIELDS.get(entry.getEntryKey());
        String key = evt.getFieldKey();
        if (!key.equals(fields[3])) {
            return;
        }
        String status = (String) this.getModel().getValue(key, evt.getRow());
        if ("0".equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("该分库连接状态测试中，请等待测试结果。", "MCDataCenterDbPlugin_9",
                    "bos-mc-formplugin", new Object[0]));
            return;
        }

        if ("2".equals(status)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("该分库状态未见异常。", "MCDataCenterDbPlugin_10",
                    "bos-mc-formplugin", new Object[0]));
            return;
        }
        String report = (String) this.getModel().getValue(fields[4], evt.getRow());
        String instance = (String) this.getModel().getValue(fields[1], evt.getRow());
        this.getView().showMessage(
                String.format(ResManager.loadKDString("实例[%s]状态异常。", "MCDataCenterDbPlugin_11", "bos-mc-formplugin", new Object[0]), instance),
                report, null);
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * When the source control's key is status, shows the clicked row index as a tip.
     */
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (!DB_STATE.equals(key)) {
            return;
        }
        this.getView().showTipNotification(String.valueOf(evt.getRow()));
    }

    /**
     * Limits the main grid's split-key picker to keep each writable key in one writable row. The
     * set holds keys used by every other writable row. A writable row may pick any key outside
     * that set, while a read-only row may pick only keys in it. For example, if row 0 is writable
     * with keys 1 and 2, a new writable row cannot pick 1 or 2, and a read-only row can pick only
     * 1 or 2.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty propety = beforeF7SelectEvent.getProperty();
        if (DB_SPLIT.equals(propety.getName())) {// 监听的是哪个字段
            int currentRowIndex = beforeF7SelectEvent.getRow(); // 当前行号
            int count = this.getModel().getEntryRowCount(MAIN_LIST);
            // 根据Dbkey的ID做筛选，不存在在不可选的分库集合中
            Set<Long> lists = new HashSet<>();
            for (int i = 0; i < count; i++) {
                boolean value = false;
                Object dbReadOnly = this.getModel().getValue(DB_READONLY, i);
                if (Objects.nonNull(dbReadOnly)) {
                    // The flag is read through its string form, so a null or non-Boolean value
                    // counts as writable.
                    value = Boolean.parseBoolean(String.valueOf(dbReadOnly));
                }

                if (i != currentRowIndex && !value) {
                    // 1.筛选所有分库字段的分库标识
                    Object dbSplitObject = this.getModel().getValue(DB_SPLIT, i);
                    if (dbSplitObject instanceof DynamicObjectCollection) {
                        DynamicObjectCollection dbSplitCollection = (DynamicObjectCollection) dbSplitObject;
                        for (DynamicObject dbSplit : dbSplitCollection) {
                            // 2. 对行集合进行过滤
                            lists.add(dbSplit.getLong("fbasedataid_id"));
                        }
                    }
                }
            }

            // 3. 将过滤过的集合放到Dbkey中
            FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
            if (showParameter instanceof ListShowParameter) {
                ListShowParameter listShowParameter = (ListShowParameter) showParameter;
                // The key sys.meta is excluded in both cases, so the shared metadata key is never
                // chosen in the main grid.
                if (!(boolean) this.getModel().getValue(DB_READONLY, beforeF7SelectEvent.getRow())) {
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", lists));
                } else {
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lists));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "!=", "sys.meta"));
            }
        }
    }

    /**
     * 开通了蓝绿部署，显示元数据库信息
     */
    private void showMetaDb() {
        // Without a tenant id the tab setup is left unchanged.
        String tenantId = (String) this.getModel().getValue("tenantid");
        if (StringUtils.isEmpty(tenantId)) {
            return;
        }

        long clusterId = BGUtils.getClusterId(Long.parseLong(tenantId));
        // 使用蓝绿部署
        if (BGUtils.isBGDeploy(clusterId)) {
            Long dcId = (Long) this.getModel().getValue("centerid");
            // Under blue-green deployment both metadata tabs stay, and grid A can be edited only
            // while the center id is 0.
            getView().setEnable(dcId == 0, new String[]{META_A_LIST});
        } else {
            // Without blue-green deployment the B tab is hidden and tab A is enabled and brought
            // to the front.
            getView().setVisible(Boolean.FALSE, TAB_META_B);
            getView().setEnable(Boolean.TRUE, META_A_LIST);
            ((Tab) getView().getControl(TAB_META)).activeTab(TAB_META_A);
        }
    }

    /**
     * Rebuilds the archive grid from the center's databases. For each archive database it looks up
     * the archive key by the first id and the center id, skips any key not found, fills label,
     * number, description, route key, instance and source, and starts a check for that row.
     */
    private void setArchiveDb(List<DataBase> dataBaseList) {
        this.getModel().deleteEntryData(ARCHIVE_DB_LIST);
        for (DataBase db : dataBaseList) {
            if (!db.isArchiveDb()) {
                continue;
            }

            String archiveKey = db.getIds().get(0);
            DynamicObject archive = ArchiveKeyService.get(archiveKey, db.getDcId());
            if (Objects.isNull(archive)) {
                continue;
            }
            int row = this.getModel().createNewEntryRow(ARCHIVE_DB_LIST);
            this.getModel().setValue(ARCHIVE_DB_NAME, archive.get("name"), row);
            this.getModel().setValue(ARCHIVE_DB_KEY_NUMBER, archive.get("number"), row);
            this.getModel().setValue(ARCHIVE_DB_DESC, archive.get("description"), row);
            this.getModel().setValue(ARCHIVE_DB_ROUTE_KEY, archive.get("routekey"), row);
            this.getModel().setValue(ARCHIVE_DB_INSTANCE, db.getDbinstance(), row);
            this.getModel().setValue(ARCHIVE_DB_SOURCE, db.getDbId(), row);
            updateDbStatus(Collections.singletonList(getDataBase(this.getView(), ARCHIVE_DB_LIST, row)));
        }
    }

    /**
     * Appends one row per DataBase and writes row i for entry i, so the grid must be empty
     * beforehand; a null or empty list leaves it untouched.
     */
    private void setDataBaseValue(List<DataBase> dataBaseList, String entitySuffix, boolean isCopy) {
        if (Objects.isNull(dataBaseList) || dataBaseList.isEmpty()) {
            return;
        }

        for (int i = 0; i < dataBaseList.size(); i++) {
            DataBase db = dataBaseList.get(i);
            this.getModel().createNewEntryRow(MAIN_LIST + entitySuffix);
            setDataBaseValue(db, i, entitySuffix, isCopy);
        }
    }

    /**
     * Writes one DataBase into row i of the grid picked by the suffix. Split keys go in as an id
     * array for the multi-select field, and ids are joined into one string by CommonUtils.
     */
    private void setDataBaseValue(DataBase db, int i, String entitySuffix, boolean isCopy) {
        this.getModel().setValue(DB_NAME + entitySuffix, db.getDbName(), i);
        this.getModel().setValue(DB_SPLIT + entitySuffix, db.getSplitList().toArray(), i);
        this.getModel().setValue(DB_READONLY + entitySuffix, db.isReadOnly(), i);
        this.getModel().setValue(DB_LOADFACTOR + entitySuffix, db.getLoadfactor(), i);
        if (!isCopy) {
            // 数据复制不传递分库实例等信息
            this.getModel().setValue(DB_SOURCE + entitySuffix, db.getDbId(), i);
            this.getModel().setValue(DB_ID + entitySuffix, CommonUtils.getStringFormIDList(db.getIds()), i);
            this.getModel().setValue(DB_INSTANCE + entitySuffix, db.getDbinstance(), i);
            this.getModel().setValue(DB_SCHEMA + entitySuffix, db.getDbschema(), i);
        }
    }

    /**
     * Keeps the center's existing updater, so the rows are handed to the same updater instead of a
     * fresh one.
     */
    private void updateDbStatus(List<DataBase> dbs) {
        updateDbStatus(dbs, false);
    }

    /**
     * Marks each row "0", optionally discards the center's updater so the next one starts fresh,
     * hands it the rows and submits it to the thread pool under a name built from the center id
     * (center 42 gives updateDbStatus_42). It then starts the progress bar and disables the build
     * button until onProgress sees the updater finished.
     */
    private void updateDbStatus(List<DataBase> dbs, boolean refresh) {
        for (DataBase db : dbs) {
            String[] fields = DB_FIELDS.get(db.getCurrentEntry());
            this.getModel().setValue(fields[3], "0", db.getRowInEntry());
        }

        Long dcId = (Long) this.getModel().getValue("centerid");
        if (refresh) {
            DbStatusUpdater.remove(dcId);
        }
        DbStatusUpdater updater = DbStatusUpdater.get(dcId);
        updater.setDbs(dbs);
        ThreadPools.executeOnceIncludeRequestContext("updateDbStatus_" + dcId, updater);

        Control progress = getControl(BAR_PROGRESS);
        if (Objects.nonNull(progress)) {
            ((ProgressBar) progress).start();
            this.getView().setEnable(Boolean.FALSE, BUTTON_CREATE_DB);
        }
    }

    /**
     * With no grid keys it reads all four grids in HashMap key order, so the list order is not
     * fixed. Rows are read without validation, each tagged with its grid and row.
     */
    static List<DataBase> getDataBases(IFormView view, String... entries) {
        List<DataBase> dbs = new ArrayList<>(32);
        if (entries.length == 0) {
            entries = DB_FIELDS.keySet().toArray(new String[0]);
        }
        for (String entry : entries) {
            int rowCount = view.getModel().getEntryRowCount(entry);
            if (rowCount == 0) {
                continue;
            }

            for (int i = 0; i < rowCount; i++) {
                dbs.add(MCDataCenterDbPlugin.getDataBase(view, entry, i));
            }
        }

        return dbs;
    }

    /**
     * Reads one row into a light DataBase used for status checks. Ids are split on commas, the
     * source id is set only if a source is chosen, and read-only is read only for grids that have
     * that column.
     */
    private static DataBase getDataBase(IFormView view, String entry, int i) {
        String[] fields = DB_FIELDS.get(entry);
        DataBase db = new DataBase();
        db.setCurrentEntry(entry);
        db.setRowInEntry(i);
        String ids = (String) view.getModel().getValue(fields[0], i);
        if (StringUtils.isNotEmpty(ids)) {
            db.setIds(Arrays.asList(ids.split(",")));
        }
        db.setDbinstance((String) view.getModel().getValue(fields[1], i));
        db.setDbschema((String) view.getModel().getValue(fields[9], i));
        Object dbSource = view.getModel().getValue(fields[2], i);
        if (Objects.nonNull(dbSource)) {
            db.setDbId(((DynamicObject) dbSource).getLong("id"));
        }
        if (StringUtils.isNotEmpty(fields[6])) {
            db.setReadOnly((Boolean) view.getModel().getValue(fields[6], i));
        }
        return db;
    }

    /**
     * Any tab other than page A maps to b.
     */
    private String getCurrentMetaSuffix() {
        String currentTab = ((Tab) getView().getControl(TAB_META)).getCurrentTab();
        return TAB_META_A.equals(currentTab) ? "a" : "b";
    }

    /**
     * Collects the ids of the row's split keys, skipping empty entries, and opens the database-key
     * list restricted to them. The choice returns through closedCallBack under
     * BUTTON_ADD_ARCHIVE_DB.
     */
    private void showDbKeyF7(DynamicObjectCollection dbSplits) {
        List<Long> dbKeyIds = new ArrayList<>();
        for (DynamicObject dbSplit : dbSplits) {
            if (Objects.isNull(dbSplit.get(1))) {
                continue;
            }

            DynamicObject dbKey = (DynamicObject) dbSplit.get(1);
            dbKeyIds.add(dbKey.getLong("id"));
        }

        ListShowParameter lsp = ShowFormHelper.createShowListForm("mc_dbkey_entity", false, 2);
        ListFilterParameter filters = lsp.getListFilterParameter();
        filters.getQFilters().add(new QFilter("id", "in", dbKeyIds));
        lsp.setListFilterParameter(filters);
        lsp.setFormId("bos_listf7");
        lsp.setCloseCallBack(new CloseCallBack(this, BUTTON_ADD_ARCHIVE_DB));
        this.getView().showForm(lsp);
    }

    /**
     * Adds one archive row for a database key. Label, number, description and route key come from
     * the archive key found for it. The instance is built from the chosen shard's instance, the
     * key number and the current year, so instance dc_fi with key fi gives dc_fi_fi_ followed by
     * DateUtils.getYear(). The source is copied from the shard row.
     */
    private void addArchiveDb(DynamicObject dbKey, int selectedRow) {
        DynamicObject archiveKey = ArchiveKeyService.get(dbKey);
        int row = this.getModel().createNewEntryRow(ARCHIVE_DB_LIST);
        this.getModel().setValue(ARCHIVE_DB_NAME, archiveKey.get("name"), row);
        this.getModel().setValue(ARCHIVE_DB_KEY_NUMBER, archiveKey.get("number"), row);
        this.getModel().setValue(ARCHIVE_DB_DESC, archiveKey.get("description"), row);
        this.getModel().setValue(ARCHIVE_DB_ROUTE_KEY, archiveKey.get("routekey"), row);

        String dbNumber = dbKey.getString("number");
        String instance = (String) this.getModel().getValue(DB_INSTANCE, selectedRow);
        String archiveInstance = instance + "_" + dbNumber + "_" + DateUtils.getYear();
        this.getModel().setValue(ARCHIVE_DB_INSTANCE, archiveInstance, row);
        Object dbSource = this.getModel().getValue(DB_SOURCE, selectedRow);
        this.getModel().setValue(ARCHIVE_DB_SOURCE, dbSource, row);

        this.getView().showSuccessNotification(
                String.format(ResManager.loadKDString("已新增[%s]归档库，请在归档信息面板进行编辑。", "MCDataCenterDbPlugin_12", "bos-mc-formplugin", new Object[0]),
                        dbNumber));
        // The success notice is shown even without a source; only the connection check needs one.
        if (Objects.isNull(dbSource)) {
            return;
        }

        // 执行归档数据库链接状态检测
        updateDbStatus(Collections.singletonList(getDataBase(this.getView(), ARCHIVE_DB_LIST, row)));
    }

    /**
     * Replaces the main grid with rows built from the chosen templates. Each template row with
     * keys becomes one row whose ids are its key numbers, with a key already taken by an earlier
     * row or template skipped and reported as merged. Rows left with no keys are dropped. If
     * nothing remains, the grid is kept and a tip is shown.
     */
    private void setDbRuleValue(List<Long> dbRuleIds) {
        if (Objects.isNull(dbRuleIds)) {
            return;
        }

        DynamicObject[] templateList = DbCenterTemplateService.getTemplatesByNumbers(dbRuleIds);
        if (templateList.length == 0) {
            return;
        }

        Set<String> allNumbers = new HashSet<>();
        Set<String> repeatedNumbers = new HashSet<>();
        Object code = this.getModel().getValue(DATACENER_CODE);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object> pkObjectList = new ArrayList<>();
        for (DynamicObject tpl : templateList) {
            if (Objects.isNull(tpl.get(MAIN_LIST))) {
                continue;
            }

            DynamicObjectCollection dbSources = (DynamicObjectCollection) tpl.get(MAIN_LIST);
            for (DynamicObject db : dbSources) {
                List<String> idList = new ArrayList<>();
                Object keyObject = db.get("dbkey");
                if (Objects.isNull(keyObject)) {
                    continue;
                }
                DynamicObjectCollection dbKeys = (DynamicObjectCollection) keyObject;
                // The list is cleared per template row and reused; toArray below takes a copy
                // before the next row clears it.
                pkObjectList.clear();
                // Keys are sorted by the long in property 0 so the first key, which names the
                // instance, does not depend on the stored order.
                dbKeys.sort(Comparator.comparingLong(dk -> dk.getLong(0)));
                for (DynamicObject dbKey : dbKeys) {
                    DynamicObject childCloud = ((DynamicObject) dbKey.get(1));
                    if (Objects.isNull(childCloud) || Objects.isNull(childCloud.get("number"))) {
                        continue;
                    }
                    String cName = childCloud.getString("number").trim();
                    if (allNumbers.contains(cName)) {
                        repeatedNumbers.add(cName);
                        continue;
                    }

                    if (!idList.contains(cName)) {
                        idList.add(cName);
                        pkObjectList.add(childCloud.getPkValue());
                    }
                    allNumbers.add(cName);
                }
                if (idList.isEmpty()) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>();
                // The instance is the center code plus the part of the first sorted key's number
                // after its last dot; code dc1 with key kd.fi gives dc1_fi. This first key is used
                // even if it was skipped as a duplicate.
                String number = ((DynamicObject) dbKeys.get(0).get(1)).getString("number");
                int idx = number.lastIndexOf('.');
                number = number.substring(idx + 1);
                row.put("dbinstance", String.format("%s_%s", code, number));
                row.put(DB_ID, String.join(",", idList));
                row.put(DB_NAME, db.get(DB_NAME));
                row.put(DB_SPLIT, pkObjectList.toArray());
                rows.add(row);
            }
        }

        if (rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选模板分库规则为空，请重新选择。", "MCDataCenterDbPlugin_13",
                    "bos-mc-formplugin", new Object[0]));
        } else {
            // Row 0 is deleted count times because every delete shifts the remaining rows up.
            int count = this.getModel().getEntryRowCount(MAIN_LIST);
            for (int i = 0; i < count; i++) {
                this.getModel().deleteEntryRow(MAIN_LIST, 0);
            }
            for (Map<String, Object> row : rows) {
                this.getModel().createNewEntryRow(MAIN_LIST);
                int index = this.getModel().getEntryRowCount(MAIN_LIST) - 1;
                this.getModel().setValue(DB_INSTANCE, row.get(DB_INSTANCE), index);
                this.getModel().setValue(DB_ID, row.get(DB_ID), index);
                this.getModel().setValue(DB_NAME, row.get(DB_NAME), index);
                this.getModel().setValue(DB_SPLIT, row.get(DB_SPLIT), index);
            }
        }

        if (repeatedNumbers.isEmpty()) {
            return;
        }

        this.getView().showTipNotification(
                String.format(
                        ResManager.loadKDString("多个模板存在重复的分库标识[%s]，已自动合并。", "MCDataCenterDbPlugin_14", "bos-mc-formplugin", new Object[0]),
                        String.join(",", repeatedNumbers)));
    }

    /**
     * Saves each archive row's key number, label, description and route key for the given center
     * without checking them; getArchiveDbList does the validation.
     */
    static void saveArchiveData(IFormView view, long dcId) {
        int rowCount = view.getModel().getEntryRowCount(ARCHIVE_DB_LIST);
        for (int i = 0; i < rowCount; i++) {
            String archiveLabel = (String) view.getModel().getValue(ARCHIVE_DB_NAME, i);
            String archiveKeyNumber = (String) view.getModel().getValue(ARCHIVE_DB_KEY_NUMBER, i);
            String archiveDesc = (String) view.getModel().getValue(ARCHIVE_DB_DESC, i);
            DynamicObject dbKey = (DynamicObject) view.getModel().getValue(ARCHIVE_DB_ROUTE_KEY, i);
            ArchiveKeyService.save(archiveKeyNumber, archiveLabel, archiveDesc, dbKey, dcId);
        }
    }

    /**
     * 新增只读库
     *
     * @param isMeta 是否是元数据库
     */
    private void creatReadDB(boolean isMeta) {
        // Column keys default to the main grid and get the active tab's suffix only for metadata;
        // the default a in metaSuffix is used only on that path.
        String metaEntryEntity = MAIN_LIST;
        String dbNameStr = DB_NAME;
        String dbReadonlyStr = DB_READONLY;
        String dbLoadfactorStr = DB_LOADFACTOR;
        String dbIdStr = DB_ID;
        String dbSplitStr = DB_SPLIT;
        String metaSuffix = "a";
        if (isMeta) {
            metaSuffix = getCurrentMetaSuffix();
            metaEntryEntity += metaSuffix;
            dbNameStr += metaSuffix;
            dbReadonlyStr += metaSuffix;
            dbLoadfactorStr += metaSuffix;
            dbIdStr += metaSuffix;
            dbSplitStr += metaSuffix;
        }

        EntryGrid entryGrid = (EntryGrid) getView().getControl(metaEntryEntity);
        // The focus row is -1 when no row has focus, so index 0 means append at the end; otherwise
        // the new row goes right after the focused one, for example focus row 2 inserts at 3.
        int index = entryGrid.getEntryState().getFocusRow() + 1;
        if (index == 0) {
            // An appended row gets a read-only label, the read-only flag and load factor 100; a
            // metadata row also takes the ids and keys of the metadata database for the tab.
            this.getModel().createNewEntryRow(metaEntryEntity);
            int currentRow = this.getModel().getEntryRowCount(metaEntryEntity);
            this.getModel().setValue(dbNameStr, ResManager.loadKDString("(只读)", "MCDataCenterDbPlugin_15", "bos-mc-formplugin",
                    new Object[0]), currentRow - 1);
            this.getModel().setValue(dbReadonlyStr, "true", currentRow - 1);
            this.getModel().setValue(dbLoadfactorStr, 100, currentRow - 1);

            if (isMeta) {
                DataBase meta = BGUtils.getMetaDataBase(metaSuffix);
                this.getModel().setValue(dbIdStr, CommonUtils.getStringFormIDList(meta.getIds()), currentRow - 1);
                this.getModel().setValue(dbSplitStr, meta.getSplitList().toArray(), currentRow - 1);
                this.getModel().setValue(dbNameStr,
                        ResManager.loadKDString("元数据库(只读)", "MCDataCenterDbPlugin_16", "bos-mc-formplugin", new Object[0]),
                        currentRow - 1);
            }
        } else {
            // Values here are read without a row index. The name gets the read-only label added
            // once, so copying a row already ending in it does not double the label.
            String dbName = (String) getView().getControl(metaEntryEntity).getModel().getValue(dbNameStr);
            String reg = ResManager.loadKDString("(只读)", "MCDataCenterDbPlugin_15", "bos-mc-formplugin", new Object[0]);
            if (!dbName.contains(reg)) {
                dbName += reg;
            }
            this.getModel().createNewEntryRow(metaEntryEntity, index, null);
            if (isMeta) {
                DataBase meta = BGUtils.getMetaDataBase(metaSuffix);
                this.getModel().setValue(dbIdStr, CommonUtils.getStringFormIDList(meta.getIds()), index);
                this.getModel().setValue(dbSplitStr, meta.getSplitList().toArray(), index);
            } else {
                // A main-grid copy takes the ids string and split key ids read from the main
                // columns, so the read-only row covers the same keys as the source row.
                String dbid = (String) getView().getControl(metaEntryEntity).getModel().getValue(DB_ID);
                Object splitObj = getView().getControl(metaEntryEntity).getModel().getValue(DB_SPLIT);
                List<Long> pkObjectList = new ArrayList<>();
                if (splitObj instanceof DynamicObjectCollection) {
                    DynamicObjectCollection splitCollection = (DynamicObjectCollection) splitObj;
                    for (DynamicObject splitObject : splitCollection) {
                        pkObjectList.add((Long) splitObject.get("fbasedataid_id"));
                    }
                }
                this.getModel().setValue(dbIdStr, dbid, index);
                this.getModel().setValue(dbSplitStr, pkObjectList.toArray(), index);
            }
            this.getModel().setValue(dbReadonlyStr, "true", index);
            this.getModel().setValue(dbNameStr, dbName, index);
            this.getModel().setValue(dbLoadfactorStr, 100, index);
        }
    }

    /**
     * Returns true as soon as any row in any grid has the given status; for example, "0" means
     * some check is still running.
     */
    static boolean checkHasTargetStatus(IFormView view, String targetStatus) {
        for (Map.Entry<String, String[]> e : DB_FIELDS.entrySet()) {
            int currentRow = view.getModel().getEntryRowCount(e.getKey());
            for (int i = 0; i < currentRow; i++) {
                String dbState = (String) view.getModel().getValue(e.getValue()[3], i);
                if (targetStatus.equals(dbState)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds the instance of the first database whose ids include sys and compares it, ignoring
     * case, with the center's stored sys instance. It returns false for a new center or when no
     * row owns sys; DC_SYS against dc_sys also counts as unchanged.
     */
    static boolean checkChangedSys(DataCenter dc) {
        Long dcId = dc.getCenterId();
        if (Objects.isNull(dcId)) {
            return false;
        }

        List<DataBase> dbList = dc.getDataBaseList();
        String current = StringUtils.getEmpty();
        for (DataBase db : dbList) {
            for (String dbKey : db.getIds()) {
                if ("sys".equals(dbKey)) {
                    current = db.getDbinstance();
                    break;
                }
            }
            if (!StringUtils.isEmpty(current)) {
                break;
            }
        }
        if (StringUtils.isEmpty(current)) {
            return false;
        }

        String sysDbInstance = DbSourceService.getSysDbInstance(dcId);
        return !current.equalsIgnoreCase(sysDbInstance);
    }

    /**
     * Validates every row of one grid in order, stopping at the first bad row's message, and then
     * checks the read-only key rule across the rows.
     */
    static List<DataBase> getSaveDBList(IFormView view, String entry) throws Exception {
        int count = view.getModel().getEntryRowCount(entry);
        List<DataBase> dbList = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            dbList.add(MCDataCenterDbPlugin.getValidDataBase(view, entry, i));
        }
        checkReadonlyKeys(dbList);
        return dbList;
    }

    /**
     * Every key in a read-only row must also belong to some writable row. For example, writable
     * keys {sys, fi} and read-only keys {fi, hr} fail, naming hr.
     */
    private static void checkReadonlyKeys(List<DataBase> dbs) throws Exception {
        Set<String> readonlyKeys = new HashSet<>(16);
        Set<String> whiteKeys = new HashSet<>(16);
        dbs.forEach(db -> {
            if (db.isReadOnly()) {
                readonlyKeys.addAll(db.getIds());
            } else {
                whiteKeys.addAll(db.getIds());
            }
        });

        if (!readonlyKeys.isEmpty()) {
            List<String> rs = new ArrayList<>(readonlyKeys.size());
            for (String key : readonlyKeys) {
                if (!whiteKeys.contains(key)) {
                    rs.add(key);
                }
            }
            if (!rs.isEmpty()) {
                throw new Exception(
                        String.format(
                                ResManager.loadKDString("只读库中，存在未包含写库的分库标识[%s]，请检查。", "MCDataCenterDbPlugin_25",
                                        "bos-mc-formplugin", new Object[0]), String.join(",", rs)));
            }
        }
    }

    /**
     * Gathers the selected rows of the main, A, B and archive grids in that order, each validated;
     * no selection anywhere raises an error.
     */
    static List<DataBase> getSelectedDatabase(IFormView view) throws Exception {
        List<DataBase> dbs = new ArrayList<>(4);
        for (int r : ((EntryGrid) view.getControl(MAIN_LIST)).getSelectRows()) {
            dbs.add(MCDataCenterDbPlugin.getValidDataBase(view, MAIN_LIST, r));
        }
        for (int r : ((EntryGrid) view.getControl(META_A_LIST)).getSelectRows()) {
            dbs.add(MCDataCenterDbPlugin.getValidDataBase(view, META_A_LIST, r));
        }
        for (int r : ((EntryGrid) view.getControl(META_B_LIST)).getSelectRows()) {
            dbs.add(MCDataCenterDbPlugin.getValidDataBase(view, META_B_LIST, r));
        }
        for (int r : ((EntryGrid) view.getControl(ARCHIVE_DB_LIST)).getSelectRows()) {
            dbs.add(MCDataCenterDbPlugin.getValidArchiveDatabase(view, r));
        }
        if (dbs.isEmpty()) {
            throw new Exception(ResManager.loadKDString("请选择需要执行建库的分库。", "MCDataCenterFormPlugin_54",
                    "bos-mc-formplugin", new Object[0]));
        }
        return dbs;
    }

    /**
     * Reads and validates one shard or metadata row. It checks source, split keys, name and
     * instance in that order and names the grid and 1-based row in each message. Any grid other
     * than main is labelled as metadata.
     */
    static DataBase getValidDataBase(IFormView view, String entry, int i) throws Exception {
        String entryName = ResManager.loadKDString("分库信息", "MCDataCenterDbPlugin_18", "bos-mc-formplugin", new Object[0]);
        if (!MAIN_LIST.equals(entry)) {
            entryName = ResManager.loadKDString("元数据库", "MCDataCenterDbPlugin_19", "bos-mc-formplugin", new Object[0]);
        }

        IPageCache cache = view.getService(IPageCache.class);
        // Once the page cache says the center has been synchronized, instance names are no longer
        // checked against the pattern below.
        boolean hasSync = Boolean.parseBoolean(cache.get("hasynchronized"));

        DataBase dataBase = new DataBase();
        String[] fields = DB_FIELDS.get(entry);
        int seq = i + 1;
        Object dbSouceObject = view.getModel().getValue(fields[2], i);
        if (Objects.isNull(dbSouceObject)) {
            throw new Exception(String.format(
                    ResManager.loadKDString("%1$s第%2$s行，所属数据库不能为空。", "MCDataCenterDbPlugin_20", "bos-mc-formplugin", new Object[0]),
                    entryName, seq));
        }

        DynamicObject dObject = (DynamicObject) dbSouceObject;
        dataBase.setDbId(dObject.getLong("id"));
        Object dbSplits = view.getModel().getValue(fields[5], i);
        if (Objects.isNull(dbSplits)) {
            throw new Exception(String.format(
                    ResManager.loadKDString("%1$s第%2$s行，分库标识不能为空。", "MCDataCenterDbPlugin_21", "bos-mc-formplugin", new Object[0]),
                    entryName, seq));
        }
        DynamicObjectCollection dbKeys = (DynamicObjectCollection) dbSplits;
        if (dbKeys.isEmpty()) {
            throw new Exception(String.format(
                    ResManager.loadKDString("%1$s第%2$s行，分库标识不能为空。", "MCDataCenterDbPlugin_21", "bos-mc-formplugin", new Object[0]),
                    entryName, seq));
        }
        List<String> dbIdList = new ArrayList<>(dbKeys.size());
        List<Long> dbSplitList = new ArrayList<>(dbKeys.size());
        // Duplicate key numbers within the row are kept once, in first-seen order, and the split
        // id list stays parallel to the ids.
        for (DynamicObject dbSplit : dbKeys) {
            if (Objects.isNull(dbSplit.get(1))) {
                continue;
            }

            DynamicObject dbKey = (DynamicObject) dbSplit.get(1);
            String dbKeyNumber = dbKey.getString("number");
            if (!dbIdList.contains(dbKeyNumber)) {
                dbIdList.add(dbKeyNumber);
                dbSplitList.add((Long) dbSplit.get("fbasedataid_id"));
            }
        }
        dataBase.setIds(dbIdList);
        dataBase.setSplitList(dbSplitList);
        String dbName = (String) view.getModel().getValue(fields[7], i);
        if (StringUtils.isEmpty(dbName)) {
            throw new Exception(String.format(
                    ResManager.loadKDString("%1$s第%2$s行，数据库名不能为空。", "MCDataCenterDbPlugin_22", "bos-mc-formplugin", new Object[0]),
                    entryName, seq));
        }

        dataBase.setDbName(dbName.trim());
        String dbInstance = (String) view.getModel().getValue(fields[1], i);
        if (StringUtils.isEmpty(dbInstance)) {
            throw new Exception(String.format(
                    ResManager.loadKDString("%1$s第%2$s行，实例名不能为空。", "MCDataCenterDbPlugin_23", "bos-mc-formplugin", new Object[0]),
                    entryName, seq));
        }
        dbInstance = dbInstance.trim();
        if (!hasSync) {
            // 第一次建库，实例名校验
            Pattern pattern = Pattern.compile("^[A-Za-z_$]+[A-Za-z_$\\d]+$");
            Matcher matcher = pattern.matcher(dbInstance);
            // 使用 matches() 方法检查整个字符串是否与正则表达式匹配
            if (!matcher.matches()) {
                throw new Exception(String.format(ResManager.loadKDString(
                                "%1$s第%2$s行，实例名只能由数字，字母(Aa-Zz)，_（下划线）和$组成，且不能以数字开头。",
                                "MCDataCenterDbPlugin_24", "bos-mc-formplugin", new Object[0]),
                        entryName, seq));
            }
        }

        dataBase.setDbinstance(dbInstance.trim());
        dataBase.setDbschema((String) view.getModel().getValue(fields[9], i));

        Boolean readOnly = (Boolean) view.getModel().getValue(fields[6], i);
        dataBase.setReadOnly(readOnly);
        Integer loadFactor = ((Integer) view.getModel().getValue(fields[8], i));
        dataBase.setLoadfactor(String.valueOf(loadFactor));
        // Rows from grid B are flagged blue-green, and a status of "2" marks the database as
        // already existing.
        dataBase.setBlueGreen(META_B_LIST.equals(entry));
        String dbState = (String) view.getModel().getValue(fields[3], i);
        dataBase.setExist("2".equals(dbState));

        return dataBase;
    }

    /**
     * Validates every archive row and rejects a second row with the same archive key number, for
     * example two rows both numbered arch01.
     */
    static List<DataBase> getArchiveDbList(IFormView view) throws Exception {
        List<DataBase> rs = new ArrayList<>(4);
        int rowCount = view.getModel().getEntryRowCount(ARCHIVE_DB_LIST);
        Set<String> existKeys = new HashSet<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DataBase db = MCDataCenterDbPlugin.getValidArchiveDatabase(view, i);
            String archiveKeyNumber = db.getIds().get(0);
            if (existKeys.contains(archiveKeyNumber)) {
                throw new Exception(
                        ResManager.loadKDString(
                                "归档路由编码[%s]已存在，请检查。", "MCDataCenterDbPlugin_31", "bos-mc-formplugin", new Object[]{archiveKeyNumber}));
            }
            existKeys.add(archiveKeyNumber);
            rs.add(db);
        }

        return rs;
    }

    /**
     * Validates one archive row: label, key number and description, whose messages name the route
     * key number, then instance and source, whose messages name the archive key number. Split list
     * and ids each hold the single route key id and the archive key number.
     */
    private static DataBase getValidArchiveDatabase(IFormView view, int i) throws Exception {
        DynamicObject dbKey = (DynamicObject) view.getModel().getValue(ARCHIVE_DB_ROUTE_KEY, i);
        String dbKeyNumber = dbKey.getString("number");
        String archiveLabel = (String) view.getModel().getValue(ARCHIVE_DB_NAME, i);
        if (StringUtils.isEmpty(archiveLabel)) {
            throw new Exception(
                    String.format(ResManager.loadKDString("归档库[%s]未配置归档路由标签。", "MCDataCenterDbPlugin_26",
                            "bos-mc-formplugin", new Object[0]), dbKeyNumber));
        }
        String archiveKeyNumber = (String) view.getModel().getValue(ARCHIVE_DB_KEY_NUMBER, i);
        if (StringUtils.isEmpty(archiveKeyNumber)) {
            throw new Exception(
                    String.format(ResManager.loadKDString("归档库[%s]未配置归档路由编码。", "MCDataCenterDbPlugin_27",
                            "bos-mc-formplugin", new Object[0]), dbKeyNumber));
        }
        String archiveDesc = (String) view.getModel().getValue(ARCHIVE_DB_DESC, i);
        if (StringUtils.isEmpty(archiveDesc)) {
            throw new Exception(
                    String.format(ResManager.loadKDString("归档库[%s]未配置归档路由描述。", "MCDataCenterDbPlugin_28",
                            "bos-mc-formplugin", new Object[0]), dbKeyNumber));
        }
        String dbInstance = (String) view.getModel().getValue(ARCHIVE_DB_INSTANCE, i);
        if (StringUtils.isEmpty(dbInstance)) {
            throw new Exception(String.format(
                    ResManager.loadKDString("归档库[%s]未配置实例名。", "MCDataCenterDbPlugin_29", "bos-mc-formplugin", new Object[0]),
                    archiveKeyNumber));
        }
        Object dbSource = view.getModel().getValue(ARCHIVE_DB_SOURCE, i);
        if (Objects.isNull(dbSource)) {
            throw new Exception(String.format(
                    ResManager.loadKDString("归档库[%s]未配置数据源。", "MCDataCenterDbPlugin_30", "bos-mc-formplugin", new Object[0]),
                    archiveKeyNumber));
        }
        DataBase db = new DataBase();
        db.setDbName(archiveLabel);
        db.setDbinstance(dbInstance);
        db.setDbschema((String) view.getModel().getValue(ARCHIVE_DB_SCHEMA, i));
        db.setDbId(((DynamicObject) dbSource).getLong("id"));
        db.setArchiveDb(true);
        db.setSplitList(Collections.singletonList(dbKey.getLong("id")));
        db.setIds(Collections.singletonList(archiveKeyNumber));
        String dbState = (String) view.getModel().getValue(ARCHIVE_DB_STATUS, i);
        db.setExist("2".equals(dbState));
        return db;
    }
}
