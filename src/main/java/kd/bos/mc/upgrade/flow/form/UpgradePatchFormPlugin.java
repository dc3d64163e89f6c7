/*
 * Fetches and shows lists of upgrade patches, one tab per patch kind, and lets the user pick
 * patches, open a patch's detail form or open an upload form. Each tab reload fetches its list
 * again through UpgradeUtil, clears the tab's entry grid and refills it. The last shown tab is
 * kept in the page cache under "previous_tab", so that leaving a tab clears the selection made on
 * it. The PTC tab builds a two-level tree: a root row per patch, plus child rows parsed from the
 * "ptcList" of "ptcm" patches and linked to the root by pid. Clicking a row in that tree toggles
 * the related rows together.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.upgrade.DocPathValue;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.pojo.PatchDetail;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.seppkg.ptc.Ptc;
import kd.bos.mc.xml.seppkg.ptc.PtcList;
import kd.bos.orm.ORM;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * Registers itself as the tab listener and as the PTC grid's row-click listener in
 * registerListener.
 */
public class UpgradePatchFormPlugin extends AbstractFormPlugin implements TabSelectListener, RowClickEventListener {
    private static final Logger LOG = LoggerBuilder.getLogger(UpgradePatchFormPlugin.class);
    /**
     * Replaced by each whole-tab load; it is reset to an empty list when fetching fails.
     */
    private List<JSONObject> WHOLE_PATCHES = new ArrayList<>();
    /**
     * Like the other per-tab lists below, it keeps its previous contents when fetching fails, so a
     * failed refresh redraws the last list that was fetched.
     */
    private List<JSONObject> V_PATCHES = new ArrayList<>();
    private List<JSONObject> R_PATCHES = new ArrayList<>();
    private List<JSONObject> EME_PATCHES = new ArrayList<>();
    private List<JSONObject> LANG_PATCHES = new ArrayList<>();
    private List<JSONObject> CP_PATCHES = new ArrayList<>();
    private List<JSONObject> EXCLUSIVE_PATCHES = new ArrayList<>();
    /**
     * Version data passed to every fetch except the whole-patch one.
     */
    private JSONObject dcVersions;

    @Override
    public void initialize() {
        super.initialize();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing "dcVersions" parameter gives an empty object; a present value must be a
        // JSONObject or the cast throws.
        this.dcVersions = (JSONObject)customParams.getOrDefault("dcVersions", new JSONObject());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tab");
        tab.addTabSelectListener(this);
        EntryGrid entryGrid = this.getControl("ptc_entity");
        // Runs as the grid formats its cells; setOpVisible uses it to hide the detail button on
        // child rows.
        entryGrid.addPackageDataListener(this::setOpVisible);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Header fields are set first, and then the whole-patch tab, which is shown on open, is
        // filled.
        initializeData();
        loadWholePatch();
        // Seeding the cache means the first switch away clears any selection made on the
        // whole-patch tab.
        this.getPageCache().put("previous_tab", "tab_whole_patch");
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        String key = e.getTabKey();
        String previousTab = this.getPageCache().get("previous_tab");
        // Selection is cleared only on a real change of tab; if the cache holds no previous tab,
        // nothing is cleared.
        if (StringUtils.isNotBlank(previousTab) && !StringUtils.equals(previousTab, key)) {
            // 清除选择的行
            resetPatchSelect(previousTab);
        }
        // Every case fetches its list again, so reselecting a tab shows fresh data. An unknown key
        // loads nothing and leaves "previous_tab" unchanged.
        switch (key) {
            case "tab_whole_patch":
                loadWholePatch();
                this.getPageCache().put("previous_tab", "tab_whole_patch");
                break;
            case "tab_v_patch":
                loadVPatch();
                this.getPageCache().put("previous_tab", "tab_v_patch");
                break;
            case "tab_r_patch":
                loadRPatch();
                this.getPageCache().put("previous_tab", "tab_r_patch");
                break;
            case "tab_eme_patch":
                loadEmePatch();
                this.getPageCache().put("previous_tab", "tab_eme_patch");
                break;
            case "tab_lang_patch":
                loadLangPatch();
                this.getPageCache().put("previous_tab", "tab_lang_patch");
                break;
            case "tab_cp_patch":
                loadCpPatch();
                this.getPageCache().put("previous_tab", "tab_cp_patch");
                break;
            case "tab_ptc_patch":
                loadPtcPatch();
                this.getPageCache().put("previous_tab", "tab_ptc_patch");
                break;
            default:
                break;
        }

    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        EntryGrid entryGrid = (EntryGrid)e.getSource();
        String entityName = "ptc_entity";
        if (StringUtils.equals(entityName, entryGrid.getKey())) {
            // Reads the rows from the model, because "ptc_select" is a field of each row and not
            // the grid's own selection.
            DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
            int row = e.getRow();
            // A row index of -1 points at no data row, so nothing is toggled.
            if (row == -1) {
                return;
            }
            DynamicObject entity = entryEntities.get(row);
            boolean isSelect = entity.getBoolean("ptc_select");
            // 切换当前行的选择状态，并同步切换其父行、子行及兄弟行
            entity.set("ptc_select", ! isSelect);
            // Example: root R (id 10, pid 0) has children A (id 11, pid 10) and B (id 12, pid 10).
            // Clicking A flips A, then matches R (id equals A's pid) and B (same nonzero pid), so
            // all three get the new value. Clicking R matches A and B through pid equal to R's id.
            // Other roots share pid 0 with R but are excluded. Every matched row gets the clicked
            // row's new value rather than its own inverse, so a mixed group becomes uniform.
            long currentId = entity.getLong("id");
            long currentPId = entity.getLong("pid");
            for (DynamicObject entryEntity : entryEntities) {
                long id = entryEntity.getLong("id");
                long pid = entryEntity.getLong("pid");
                if (id == currentPId || pid == currentId || (pid == currentPId && pid != 0)) { // 父id为0的根行之间不算兄弟
                    entryEntity.set("ptc_select", !isSelect);
                }
            }
            // Pushes the changed checkboxes to the grid.
            this.getView().updateView(entityName);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (StringUtils.equals(operateKey, "detail")) {
            // The detail button acts on the current row of whichever tab is active.
            String currentTab = getCurrentTab();
            showDetail(currentTab);
        } else if ("upload".equals(operateKey)) {
            showPatchUpload();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Reacts only to the upload form's callback id, and only when that form returned "reload".
        if ("determine_reload".equals(evt.getActionId()) && "reload".equals(returnData)) {
            // 刷新全量补丁下的列表
            Tab tab = getControl("tab");
            String currentTab = tab.getCurrentTab();
            // If the whole-patch tab is already active it is reloaded here; otherwise that tab is
            // activated instead of loading it directly.
            if (StringUtils.equals(currentTab, "tab_whole_patch")) {
                loadWholePatch();
            } else {
                tab.activeTab("tab_whole_patch");
            }
        }
    }

    private void initializeData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Copies the upgrade type and mode from the show parameters into the header fields.
        getModel().setValue("upgradetype", parameter.getCustomParam("upgradeType"));
        getModel().setValue("upgrademode", parameter.getCustomParam("upgradeMode"));
    }

    private void initializeWholePatch() {
        // The "envId" parameter must be present and must be a Long; otherwise the unboxing cast
        // throws before the try block.
        long envId = (long)this.getView().getFormShowParameter().getCustomParam("envId");
        try {
            // If loading fails, the list is emptied, so the grid shows no patches.
            WHOLE_PATCHES = UpgradeUtil.getUpgradeAllVersion(envId);
        } catch (Exception ex) {
            WHOLE_PATCHES = new ArrayList<>();
            LOG.error(ResManager.loadKDString("获取全量补丁列表失败", "UpgradePatchFormPlugin_1", "bos-mc-formplugin", new Object[0]), ex);
        }
    }

    /**
     * The field starts as an empty list, so a first failed fetch shows an empty grid.
     */
    private void initializeVPatch() {
        try {
            V_PATCHES = UpgradeUtil.getVPatchInfo(this.dcVersions);
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取大版本补丁列表失败", "UpgradePatchFormPlugin_2", "bos-mc-formplugin", new Object[0]), ex);
        }
    }

    private void initializeRPatch() {
        try {
            R_PATCHES = UpgradeUtil.getRPatchInfo(this.dcVersions);
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取季度版本列表失败", "UpgradePatchFormPlugin_3", "bos-mc-formplugin", new Object[0]), ex);
        }
    }

    private void initializeEmePatch() {
        try {
            EME_PATCHES = UpgradeUtil.getEmePatchInfo(this.dcVersions);
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取紧急补丁列表失败", "UpgradePatchFormPlugin_5", "bos-mc-formplugin", new Object[0]), ex);
        }
    }

    private void initializeLangPatch() {
        try {
            LANG_PATCHES = UpgradeUtil.getLangPatchInfo(this.dcVersions);
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取多语言补丁列表失败", "UpgradePatchFormPlugin_6", "bos-mc-formplugin", new Object[0]), ex);
        }
    }

    private void initializeCpPatch() {
        try {
            CP_PATCHES = UpgradeUtil.getCpPatchInfo(this.dcVersions);
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取CP补丁列表失败", "UpgradePatchFormPlugin_7", "bos-mc-formplugin", new Object[0]), ex);
        }
    }

    private void initializeExclusivePatch() {
        try {
            EXCLUSIVE_PATCHES = UpgradeUtil.getPtcPatchInfo(this.dcVersions);
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取PTC补丁列表失败", "UpgradePatchFormPlugin_8", "bos-mc-formplugin", new Object[0]), ex);
        }
    }

    private void loadWholePatch() {
        initializeWholePatch();
        String entityName = "whole_entity";
        // Passing true asks for the data entity together with its entry rows.
        DynamicObjectCollection entryEntities = getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        entryEntities.clear();
        DataEntityPropertyCollection properties = entryEntities.getDynamicObjectType().getProperties();
        // A null or empty list leaves the grid cleared.
        if (WHOLE_PATCHES != null && !WHOLE_PATCHES.isEmpty()) {
            int seq = 1;
            for (JSONObject wholePatch : WHOLE_PATCHES) {
                DynamicObject entryEntity = entryEntities.addNew();
                // Sequence numbers start at 1 and follow the order of the fetched list.
                properties.get("seq").setValueFast(entryEntity, seq);
                properties.get("whole_name").setValueFast(entryEntity, wholePatch.getString("name"));
                properties.get("whole_isv").setValueFast(entryEntity, wholePatch.getString("isv"));
                properties.get("whole_type").setValueFast(entryEntity, wholePatch.getString("type"));
                properties.get("whole_time").setValueFast(entryEntity, wholePatch.getDate("modifyTime"));
                properties.get("whole_version").setValueFast(entryEntity, wholePatch.getString("ver"));
                // "needUpgrade" must be a non-null Boolean, or this cast throws and stops the
                // load.
                boolean needUpgrade = (boolean)wholePatch.get("needUpgrade");
                // This tab stores localized text as the state, while the other tabs store "1" or
                // "0".
                String state = needUpgrade ? ResManager.loadKDString("可升级", "UpgradePatchFormPlugin_9", "bos-mc-formplugin", new Object[0]) : ResManager.loadKDString("无需升级", "UpgradePatchFormPlugin_10", "bos-mc-formplugin", new Object[0]);
                properties.get("whole_state").setValueFast(entryEntity, state);
                properties.get("whole_path").setValueFast(entryEntity, wholePatch.getString("path"));
                properties.get("whole_products").setValueFast(entryEntity, wholePatch.getString("products"));
                // Once the twentieth row is added, the rows so far are pushed to the view; lists
                // of fewer than 20 rows are pushed only by the final refresh below.
                if (seq == 20) {
                    getView().updateView(entityName); // 加载到第20条时先刷新一次视图
                }
                seq++;
            }
        }
        this.getView().updateView(entityName);
    }

    private void loadVPatch() {
        initializeVPatch();
        loadPatch("v_", V_PATCHES);
    }

    private void loadRPatch() {
        initializeRPatch();
        loadPatch("r_", R_PATCHES);
    }

    private void loadEmePatch() {
        initializeEmePatch();
        loadPatch("eme_", EME_PATCHES);
    }

    private void loadLangPatch() {
        initializeLangPatch();
        loadPatch("lang_", LANG_PATCHES);
    }

    private void loadCpPatch() {
        initializeCpPatch();
        loadPatch("cp_", CP_PATCHES);
    }

    private void loadPtcPatch() {
        initializeExclusivePatch();
        loadExclusivePatch(EXCLUSIVE_PATCHES);
    }

    /**
     * Derives the entry name and every field key from the prefix; for example, "v_" gives
     * "v_entity", "v_number" and "v_state". The form must define each of these fields for each
     * prefix used.
     */
    private void loadPatch(String prefix, List<JSONObject> patches) {
        String entityName = prefix + "entity";
        DynamicObjectCollection entryEntities = getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        entryEntities.clear();
        DataEntityPropertyCollection properties = entryEntities.getDynamicObjectType().getProperties();
        if (patches != null && !patches.isEmpty()) {
            int seq = 1;
            for (JSONObject patch : patches) {
                DynamicObject entryEntity = entryEntities.addNew();
                // The post-increment gives the first row 1.
                properties.get("seq").setValueFast(entryEntity, seq++);
                properties.get(prefix + "number").setValueFast(entryEntity, patch.getString("number"));
                properties.get(prefix + "name").setValueFast(entryEntity, patch.getString("name"));
                properties.get(prefix + "product_name").setValueFast(entryEntity, patch.getString("productName"));
                properties.get(prefix + "isv").setValueFast(entryEntity, patch.getString("isv"));
                properties.get(prefix + "time").setValueFast(entryEntity, patch.getDate("modifyTime"));
                properties.get(prefix + "version").setValueFast(entryEntity, patch.getString("ver"));
                properties.get(prefix + "increment").setValueFast(entryEntity, patch.getString("increment"));
                entryEntity.set(prefix + "type", patch.getString("type"));
                properties.get(prefix + "depend").setValueFast(entryEntity, patch.getString("dependOn"));
                properties.get(prefix + "depends").setValueFast(entryEntity, patch.getString("depends"));
                properties.get(prefix + "path").setValueFast(entryEntity, patch.getString("path"));
                properties.get(prefix + "products").setValueFast(entryEntity, patch.getString("products"));
                boolean needUpgrade = (boolean)patch.get("needUpgrade");
                // "1" marks a patch that can be upgraded and "0" one that needs no upgrade.
                properties.get(prefix + "state").setValueFast(entryEntity, needUpgrade ? "1" : "0");
            }
        }
        this.getView().updateView(entityName);
    }

    /**
     * Builds the rows as new objects with generated ids, because child rows need their root's id
     * as their pid. Root rows get no pid, and both the click logic and setOpVisible treat pid 0 as
     * a root.
     */
    private void loadExclusivePatch(List<JSONObject> patches) {
        String entityName = "ptc_entity";
        DynamicObjectCollection entryEntities = getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        entryEntities.clear();
        DynamicObjectType entityType = entryEntities.getDynamicObjectType();
        if (patches != null && !patches.isEmpty()) {
            for (JSONObject patch : patches) {
                DynamicObject entryEntity = new DynamicObject(entityType);
                // A fresh id is generated for every row on every load, so ids do not survive a
                // reload.
                long rootId = ORM.create().genLongId(entityType);
                entryEntity.set("id",  rootId);
                entryEntity.set("ptc_number", patch.getString("number"));
                entryEntity.set("ptc_name", patch.getString("name"));
                entryEntity.set("ptc_product_name", patch.getString("productName"));
                entryEntity.set("ptc_isv", patch.getString("isv"));
                entryEntity.set("ptc_time", patch.getDate("modifyTime"));
                entryEntity.set("ptc_version", patch.getString("ver"));
                String type = patch.getString("type");
                entryEntity.set("ptc_type", type);
                entryEntity.set("ptc_depend", patch.getString("dependOn"));
                entryEntity.set("ptc_depends", patch.getString("depends"));
                entryEntity.set("ptc_increment", patch.getString("increment"));
                entryEntity.set("ptc_path", patch.getString("path"));
                entryEntity.set("ptc_products", patch.getString("products"));
                boolean needUpgrade = (boolean)patch.get("needUpgrade");
                entryEntity.set("ptc_state", needUpgrade ? "1" : "0");
                // Each root is added before its children, so the children follow their root in the
                // grid.
                entryEntities.add(entryEntity);
                // Only "ptcm" patches get child rows.
                if (StringUtils.equals(type, "ptcm")) {
                    // 解析ptcList, 并设置子entry
                    loadPtcList(entryEntities, entityType, patch, rootId);
                }
            }
        }
        // The rows were added with add rather than addNew, so the entry cache is updated before
        // the view is refreshed.
        this.getModel().updateEntryCache(entryEntities);
        this.getView().updateView(entityName);
    }

    private void loadPtcList(DynamicObjectCollection entryEntities, DynamicObjectType entityType, JSONObject patch, long rootId) {
        // A missing or empty "ptcList" yields no child rows.
        PtcList ptcList = JSON.parseObject(patch.getString("ptcList"), PtcList.class);
        if(ptcList == null || ptcList.getItems() == null || ptcList.getItems().isEmpty()) return;
        // The children are added in the TreeSet's order, not in the order of the JSON text.
        TreeSet<Ptc> items = ptcList.getItems();
        for (Ptc item : items) {
            DynamicObject entryEntity = new DynamicObject(entityType);
            long id = ORM.create().genLongId(entityType);
            entryEntity.set("id", id);
            entryEntity.set("pid", rootId);
            String productNumber = item.getName();
            entryEntity.set("ptc_number", productNumber);
            // Example: nameCN "X" with a blank display name and version "1.0" gives "X_1.0"; with
            // display name "Y" it gives "X_Y".
            String displayName = item.getNameCN() + "_" + (StringUtils.isBlank(item.getDisplayName()) ? item.getVersion() :item.getDisplayName()) ;
            entryEntity.set("ptc_name", displayName);
            // The product name is looked up from the item's name, which is stored as the row's
            // number.
            entryEntity.set("ptc_product_name", PatchXmlUtil.getProductOwn(productNumber));
            // The ISV and time come from the parent patch. Path, state and dependency fields are
            // left unset on child rows.
            entryEntity.set("ptc_isv", patch.getString("isv"));
            entryEntity.set("ptc_time", patch.getDate("modifyTime"));
            entryEntity.set("ptc_version", item.getVersion());
            entryEntity.set("ptc_type", "ptc"); // 子补丁一律按ptc处理
            entryEntities.add(entryEntity);
        }
    }


    /**
     * 根据补丁类型展示补丁详情
     *
     * @param currentTab 补丁类型
     */
    private void showDetail(String currentTab) {
        // The PTC tab shares the prefix-based detail path. An unknown tab opens nothing.
        switch (currentTab) {
            case "tab_whole_patch":
                showWholePatchDetail();
                break;
            case "tab_v_patch":
                showPatchDetail("v_");
                break;
            case "tab_r_patch":
                showPatchDetail("r_");
                break;
            case "tab_eme_patch":
                showPatchDetail("eme_");
                break;
            case "tab_lang_patch":
                showPatchDetail("lang_");
                break;
            case "tab_cp_patch":
                showPatchDetail("cp_");
                break;
            case "tab_ptc_patch":
                showPatchDetail("ptc_");
                break;
            default:
                break;
        }
    }

    /**
     * 展示全量补丁详情
     */
    private void showWholePatchDetail() {
        int index = getModel().getEntryCurrentRowIndex("whole_entity");
        // String.valueOf turns a missing path into the text "null".
        String path = String.valueOf(getModel().getValue("whole_path", index));
        // The file is loaded outside the try block, so failures while loading it propagate.
        // Failures while parsing or building the detail are only logged, and no form opens.
        DocPathValue docPathValue = PatchXmlUtil.loadFileByPath(path);
        try {
            Kdpkgs kdpkgs = JaxbUtils.xml2Bean(docPathValue.getDoc(), Kdpkgs.class);
            PatchDetail detail = PatchXmlUtil.createWholePatchDetail(kdpkgs);
            showPatchDetail(detail);
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 根据不同类型补丁获取指定xml文件并展示详情
     * @param prefix 补丁类型
     */
    private void showPatchDetail(String prefix) {
        // Uses the path of the current row of the tab's entry. Child PTC rows have no path, and
        // their detail button is hidden by setOpVisible.
        int index = getModel().getEntryCurrentRowIndex(prefix + "entity");
        String path = String.valueOf(getModel().getValue(prefix + "path", index));
        PatchDetail detail = PatchXmlUtil.createSepPatchDetail(path);
        showPatchDetail(detail);
    }

    /**
     * 打开补丁展示详情
     * @param detail 补丁详情
     */
    private void showPatchDetail(PatchDetail detail) {
        // The form to show, including the detail, is built by PatchXmlUtil.
        FormShowParameter parameter = PatchXmlUtil.createPatchDetailFp(detail);
        this.getView().showForm(parameter);
    }

    /**
     * 打开上传补丁页面
     */
    private void showPatchUpload() {
        // Like initializeWholePatch, this needs a Long "envId" parameter. The upload form receives
        // it as a string under "env_id".
        long envId = (long)this.getView().getFormShowParameter().getCustomParam("envId");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upload_form");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // This callback id is the one closedCallBack checks before it reloads the whole-patch
        // list.
        parameter.setCloseCallBack(new CloseCallBack(this, "determine_reload"));
        parameter.setCustomParam("env_id", String.valueOf(envId));
        this.getView().showForm(parameter);
    }

    /**
     * 切换标签时清除上一标签中的选择, 不同类型的补丁不能同时选择
     *
     * @param previousTab 切换前的标签
     */
    private void resetPatchSelect(String previousTab) {
        // Unknown or whole-patch tab keys map to "whole_entity".
        String entityName = getEntityName(previousTab);
        boolean hasSelected = false;
        // The PTC tab tracks selection in its "ptc_select" field, while the other tabs use the
        // grid's own row selection.
        if (StringUtils.equals(previousTab, "tab_ptc_patch")) {
            DynamicObjectCollection entryEntities = getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
            // Whether anything was selected is checked before the flags are cleared; otherwise the
            // tip could never show.
            hasSelected = entryEntities.stream().anyMatch(x -> x.getBoolean("ptc_select"));
            entryEntities.forEach(x -> x.set("ptc_select", false));
            getView().updateView(entityName);
        } else {
            EntryGrid entryGrid = getControl(entityName);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                // Selecting an empty array of rows clears the grid's selection.
                entryGrid.selectRows(new int[0], 0);
                hasSelected = true;
            }
        }
        // The tip is shown only when a selection was actually cleared, and it appears in the
        // parent view.
        if (hasSelected) {
            FormUtil.showTipInOtherView(getView(), getView().getParentView(), ResManager.loadKDString("不同类型的包无法同时选择。", "UpgradePatchFormPlugin_0", "bos-mc-formplugin", new Object[0]));
        }
    }

    /**
     * 控制补丁的操作列, 子级补丁隐藏详情按钮
     * @param e 事件
     */
    private void setOpVisible(PackageDataEvent e) {
        // Acts only on the PTC grid's "ptc_detail" operation column; other columns keep their
        // formatting.
        if (e.getSource() instanceof OperationColumn) {
            if (StringUtils.equalsIgnoreCase(((OperationColumn)e.getSource()).getKey(), "ptc_detail")) {
                long pid = e.getRowData().getLong("pid");
                List<OperationColItem> colItems = (List<OperationColItem>)e.getFormatValue();
                for (OperationColItem colItem : colItems) {
                    // The detail item is hidden and locked only on rows with a nonzero pid, so
                    // root rows keep their detail button.
                    if (StringUtils.equalsIgnoreCase(colItem.getOperationKey(), "detail") && pid != 0) {
                        colItem.setVisible(false);
                        colItem.setLocked(true);
                    }
                }
            }
        }
    }

    /**
     * Returns the key of the active tab, which showDetail uses to choose the entry to read.
     */
    private String getCurrentTab(){
        Tab tab = this.getControl("tab");
        return tab.getCurrentTab();
    }

    /**
     * Maps a tab key to its entry name; any key not listed, including the whole-patch tab, maps to
     * "whole_entity".
     */
    private String getEntityName(String tab) {
        String entityName;
        switch (tab) {
            case "tab_v_patch":
                entityName = "v_entity";
                break;
            case "tab_r_patch":
                entityName = "r_entity";
                break;
            case "tab_eme_patch":
                entityName = "eme_entity";
                break;
            case "tab_lang_patch":
                entityName = "lang_entity";
                break;
            case "tab_cp_patch":
                entityName = "cp_entity";
                break;
            case "tab_ptc_patch":
                entityName = "ptc_entity";
                break;
            default:
                entityName = "whole_entity";
        }
        return entityName;
    }

}
