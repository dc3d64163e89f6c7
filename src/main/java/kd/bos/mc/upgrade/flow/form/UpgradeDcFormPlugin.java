/*
 * Shows per-data-center progress of one upgrade segment in two views. One is a card entry
 * (dc_entry) paired with custom state and filter controls. The other is a list entry (keys ending
 * in KEY_SUFFIX), which replaces the cards when there are more than 25 data centers.
 * initialize(Map) fills both entries from the dc_info JSON and the segment's dc_info status map.
 * When a state filter is picked, the card rows are rebuilt from a fresh status log that
 * UpdateService returns for updateid and code. Row binding pushes state colors to the client.
 * Double clicks, card state clicks and the detail operation all open a per-data-center log tab,
 * whose page id is kept in the page cache until the close callback removes it.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.entity.UpgradeDcInfo;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 升级数据中心插件
 */
public class UpgradeDcFormPlugin extends UpgradeAbstractFormPlugin implements HyperLinkClickListener,
        EntryGridBindDataListener, RowClickEventListener {

    /**
     * Appended to entry and field keys to address the list view. Card fields use the same names
     * with an empty suffix.
     */
    private static final String KEY_SUFFIX = "_l";
    /**
     * When this value is in the filter list, createCardRow keeps every data center regardless of
     * state.
     */
    private static final String DEFAULT_FILTER_STATE = "ALL";

    @Override
    public void initialize() {
        super.initialize();
        // Both grids need the bind listener so that entryGridBindData can color the state of
        // freshly bound rows.
        this.addDataBindListener("dc_entry", "dc_entry" + KEY_SUFFIX);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化分段状态过滤器
        this.initStateFilter();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String strDcInfo = String.valueOf(customParams.get("dc_info"));
        List<UpgradeDcInfo> dcInfo = JSON.parseArray(strDcInfo, UpgradeDcInfo.class);
        // 数据中心超过25个时显示列表
        this.initDcUpgradeLogView(dcInfo != null && dcInfo.size() > 25);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addOtherClickListeners("dc_entry", "dc_entry" + KEY_SUFFIX);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String key = entryGrid.getKey();
        // Card rows get their styling through the custom_state control, while list rows get cell
        // styles on the grid itself.
        switch (key) {
            case "dc_entry":
                this.setStateStyle(rows);
                break;
            case "dc_entry" + KEY_SUFFIX:
                this.setStateStyle(rows, entryGrid);
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int index = e.getRowIndex();
        // The prefix match catches the web address field in either entry.
        if (fieldName.startsWith("serviceurl")) {
            // web访问地址
            String serviceUrl = String.valueOf(this.getModel().getValue("serviceurl", index));
            this.getView().openUrl(serviceUrl);
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        int index = e.getRow();
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String key = entryGrid.getKey();
        // The suffix passed on tells showDcUpgradeLog which entry to read the row's dcid from.
        switch (key) {
            case "dc_entry":
                this.showDcUpgradeLog(index, "");
                break;
            case "dc_entry" + KEY_SUFFIX:
                this.showDcUpgradeLog(index, KEY_SUFFIX);
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String args = e.getEventArgs();
        // Both custom controls send their payload as a string. custom_state sends a JSON object
        // with the row index, and custom_state_filter sends a JSON array of states.
        switch (key) {
            case "custom_state":
                this.customStateClick(args);
                break;
            case "custom_state_filter":
                this.customStateFilter(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (StringUtils.equals(e.getOperateKey(), "detail")) {
            // The detail operation acts on the list entry's current row, so it always opens the
            // log for the list view.
            int index = this.getModel().getEntryCurrentRowIndex("dc_entry" + KEY_SUFFIX);
            this.showDcUpgradeLog(index, KEY_SUFFIX);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The log form returns its dcId when it closes. Removing the cached page id makes the next
        // open for that data center create a new page id. A blank return leaves the cache as it
        // is.
        if (StringUtils.equals(actionId, "mc_upgrade_dc_log")) {
            String dcId = String.valueOf(e.getReturnData());
            if (StringUtils.isBlank(dcId)) {
                return;
            }
            String pageId = this.getPageCache().get("mc_upgrade_dc_log" + dcId);
            if (StringUtils.isNotBlank(pageId)) {
                this.getPageCache().remove("mc_upgrade_dc_log" + dcId);
            }
        }
    }

    @Override
    public void initialize(Map<String, Object> customParams) {
        // The first fill applies no state filter, so the card entry starts with every data center.
        this.initializeCardEntry(customParams, Collections.singletonList(DEFAULT_FILTER_STATE));
        this.initializeEntry(customParams);
    }

    // 初始化卡片分录
    private void initializeCardEntry(Map<String, Object> customParams, List<String> filterStates) {
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("dc_entry");
        // Clearing first lets this method run again without leaving duplicate rows.
        entryEntities.clear();

        String strDcInfo = String.valueOf(customParams.get("dc_info"));
        List<UpgradeDcInfo> dcInfo = JSON.parseArray(strDcInfo, UpgradeDcInfo.class);
        if (dcInfo == null || dcInfo.isEmpty()) {
            return;
        }
        // The segment's dc_info maps each data center id to its status detail. A missing map still
        // yields rows, in the non-executed state.
        JSONObject segment = (JSONObject) customParams.get("updateInfo");
        JSONObject info = segment.getJSONObject("dc_info");
        // 创建卡片行
        this.createCardRow(entryEntities, dcInfo, info, filterStates);
    }

    // 过滤卡片分录
    private void filterCardEntry(List<String> filterStates) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("dc_entry");
        // The card entry is cleared before the status log is read, so a missing log or segment
        // leaves it empty rather than stale.
        entryEntities.clear();

        String strDcInfo = (String) this.getView().getFormShowParameter().getCustomParam("dc_info");
        List<UpgradeDcInfo> dcInfo = JSON.parseArray(strDcInfo, UpgradeDcInfo.class);
        if (dcInfo == null || dcInfo.isEmpty()) {
            return;
        }
        long updateId = dataEntity.getLong("updateid");
        // States come from a fresh status log rather than the show parameters, so filtering
        // reflects current progress. The segment used is the one whose processCode equals the
        // form's code.
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (statusLog == null) {
            return;
        }
        String code = dataEntity.getString("code");
        JSONArray segments = (JSONArray) statusLog.get("info");
        JSONObject segment = (JSONObject) segments.stream()
                .filter(x -> StringUtils.equals(((JSONObject) x).getString("processCode"), code))
                .findFirst()
                .orElse(null);
        if (segment == null || segment.isEmpty()) {
            return;
        }
        JSONObject info = segment.getJSONObject("dc_info");
        // 创建卡片行
        this.createCardRow(entryEntities, dcInfo, info, filterStates);
    }

    // 初始化列表分录
    private void initializeEntry(Map<String, Object> customParams) {
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("dc_entry" + KEY_SUFFIX);
        entryEntities.clear();
        String strDcInfo = String.valueOf(customParams.get("dc_info"));
        List<UpgradeDcInfo> dcInfo = JSON.parseArray(strDcInfo, UpgradeDcInfo.class);
        if (dcInfo == null || dcInfo.isEmpty()) {
            return;
        }
        JSONObject segment = (JSONObject) customParams.get("updateInfo");
        JSONObject info = segment.getJSONObject("dc_info");
        DataEntityPropertyCollection properties = entryEntities.getDynamicObjectType().getProperties();

        // The list entry gets every data center, unfiltered, numbered from 1 in dc_info order.
        int seq = 1;
        for (UpgradeDcInfo dcItem : dcInfo) {
            DynamicObject entryEntity = entryEntities.addNew();
            String dcId = dcItem.getId();
            Map<String, String> updateInfo = this.getUpdateInfo(info, dcId);
            updateValue(entryEntity, properties, dcItem, updateInfo, seq++, dcId, KEY_SUFFIX);
        }
    }

    // 显示数据中心日志
    private void showDcUpgradeLog(int index, String suffix) {
        long updateId = (long) this.getModel().getValue("updateid");
        String dcId = (String) this.getModel().getValue("dcid" + suffix, index);
        String code = (String) this.getModel().getValue("code");
        // dcId is parsed as a long, so the entry's dcid must hold a numeric string.
        JSONObject dcUpdateStatus = UpdateService.getDataCenterStatus(updateId, Long.parseLong(dcId), code);
        // A data center with no status yet gets a tip shown in the parent view, and no log tab
        // opens.
        if (dcUpdateStatus == null || dcUpdateStatus.isEmpty()) {
            // 数据中心还未开始升级
            FormUtil.showTipInOtherView(this.getView(), this.getView().getParentView(),
                    String.format(ResManager.loadKDString("数据中心“%s”还未开始升级。", "UpgradeDcFormPlugin_0", "bos-mc-formplugin"), dcId));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        //设置标题
        String title = String.format(ResManager.loadKDString("%s日志", "UpgradeDcFormPlugin_1", "bos-mc-formplugin"), ProcessCode.get(code).getDescription());
        parameter.setCaption(title);
        parameter.setFormId("mc_upgrade_dc_log");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // One page id per data center, kept in the page cache: opening the same data center again
        // reuses its id. A new id is a random UUID with its dashes removed.
        String pageId = this.getPageCache().get("mc_upgrade_dc_log" + dcId);
        if (StringUtils.isBlank(pageId)) {
            pageId = UUID.randomUUID().toString().replace("-", "");
            this.getPageCache().put("mc_upgrade_dc_log" + dcId, pageId);
        }
        parameter.setPageId(pageId);
        Map<String, Object> customParams = createCustomParams(index, code, suffix);
        // If updateid is 0 or the row is missing, the form opens without custom parameters.
        if (!customParams.isEmpty()) {
            parameter.setCustomParams(customParams);
        }
        // 设置弹出框回调
        parameter.setCloseCallBack(new CloseCallBack(this, "mc_upgrade_dc_log"));
        this.getView().showForm(parameter);
    }

    // 分录添加数据绑定事件
    private void addDataBindListener(String ... keys) {
        for (String key : keys) {
            EntryGrid entryGrid = this.getControl(key);
            entryGrid.addDataBindListener(this);
        }
    }

    private void addOtherClickListeners(String ... keys) {
        for (String key : keys) {
            EntryGrid entryGrid = this.getControl(key);
            entryGrid.addHyperClickListener(this);
            entryGrid.addRowClickListener(this);
        }
    }

    // 设置流程状态样式(卡片分录显示)
    private void setStateStyle(List<RowDataEntity> rows) {
        // For each bound card row, builds a style holding the state color and a span with id
        // state_<row index> whose text is the state label plus " >". Brightness stays 1.0 for
        // NON_EXECUTION and is 1.5 for every other state.
        List<Map<String, Object>> styles = new ArrayList<>(rows.size());
        for (RowDataEntity row : rows) {
            DynamicObject entryEntity = row.getDataEntity();
            String state = entryEntity.getString("state");
            Map<String, Object> style = new HashMap<>();
            SegmentStatusEnum status = SegmentStatusEnum.getByName(state);
            style.put("color", status.getColor());
            String desc = status.getLabel() + " >";
            String brightness = "brightness(1.0)";
            if (!StringUtils.equals(status.name(), SegmentStatusEnum.NON_EXECUTION.name())) {
                brightness = "brightness(1.5)";
            }
            int index = row.getRowIndex();
            style.put("index", index);
            style.put("state", String.format("<span id=\"state_%d\">%s</span>", index, desc));
            style.put("width", getSpanWidth(desc));
            style.put("brightness", brightness);
            styles.add(style);
        }
        // The batch is sent to the custom_state control as an updateState action, stamped with the
        // current time.
        Map<String, Object> data = new HashMap<>(4);
        data.put("action", "updateState");
        data.put("runTime", TimeServiceHelper.now());
        data.put("info", styles);
        CustomControl customState = this.getControl("custom_state");
        customState.setData(data);
    }

    // 设置流程状态样式(列表分录显示)
    private void setStateStyle(List<RowDataEntity> rows, EntryGrid entryGrid) {
        // In the list view, only the foreground color of the state_l cell is set, row by row.
        List<CellStyle> styles = new ArrayList<>(rows.size());
        for (RowDataEntity row : rows) {
            DynamicObject entryEntity = row.getDataEntity();
            String state = entryEntity.getString("state" + KEY_SUFFIX);
            CellStyle style = new CellStyle();
            style.setForeColor(SegmentStatusEnum.getByName(state).getColor());
            style.setFieldKey("state" + KEY_SUFFIX);
            style.setRow(row.getRowIndex());
            styles.add(style);
        }
        entryGrid.setCellStyle(styles);
    }

    // 初始化升级状态过滤器
    private void initStateFilter() {
        Map<String, Object> data = new HashMap<>(4);
        data.put("action", "initStateFilter");
        data.put("runTime", TimeServiceHelper.now());
        String code = (String) this.getModel().getValue("code");
        // The filter control receives the segment code as prefix, plus six state options in a
        // fixed order, each with its value, caption and color.
        data.put("prefix", code);
        data.put("state_non_execution", createStateFilterItem(SegmentStatusEnum.NON_EXECUTION));
        data.put("state_running", createStateFilterItem(SegmentStatusEnum.RUNNING));
        data.put("state_success", createStateFilterItem(SegmentStatusEnum.SUCCESS));
        data.put("state_warn", createStateFilterItem(SegmentStatusEnum.WARN));
        data.put("state_failure", createStateFilterItem(SegmentStatusEnum.FAILURE));
        data.put("state_terminated", createStateFilterItem(SegmentStatusEnum.TERMINATED));
        // 初始化数据中心状态
        CustomControl customStateFilter = this.getControl("custom_state_filter");
        customStateFilter.setData(data);
    }

    // 初始化数据中心升级日志视图
    private void initDcUpgradeLogView(boolean isShowListView) {
        // 超过25个数据中心显示列表形式
        this.getView().setVisible(!isShowListView, "custom_state_filter", "dc_entry");
        this.getView().setVisible(isShowListView, "dc_entry" + KEY_SUFFIX);
    }

    // 自定义事件-自定义组件状态点击，显示数据中心升级日志
    private void customStateClick(String args) {
        if (StringUtils.isNotBlank(args)) {
            JSONObject params = JSON.parseObject(args);
            // "rk" carries the card row index, which is read from the card entry (empty suffix).
            int index = params.getIntValue("rk");
            this.showDcUpgradeLog(index, "");
        }
    }

    // 自定义事件-自定义组件状态过滤条件选中(参数为json数组字符串)
    private void customStateFilter(String args) {
        List<String> stateFilters;
        if (StringUtils.isNotBlank(args)) {
            // An empty array or blank args both fall back to the "ALL" filter. For example,
            // ["RUNNING","FAILURE"] keeps only data centers in those two states.
            stateFilters = JSON.parseArray(args, String.class);
            if (stateFilters.isEmpty()) {
                stateFilters.add(DEFAULT_FILTER_STATE);
            }
        } else {
            stateFilters = new ArrayList<>(1);
            stateFilters.add(DEFAULT_FILTER_STATE);
        }
        this.filterCardEntry(stateFilters);
        // The entry was rebuilt on the model, so the card grid is refreshed to show the new rows.
        this.getView().updateView("dc_entry");
    }

    // 创建分录行
    private void createCardRow(DynamicObjectCollection entryEntities, List<UpgradeDcInfo> dcInfo,
                               JSONObject info, List<String> filterStates) {
        DataEntityPropertyCollection properties = entryEntities.getDynamicObjectType().getProperties();

        int seq = 1;
        for (UpgradeDcInfo dcItem : dcInfo) {
            String dcId = dcItem.getId();
            Map<String, String> updateInfo = this.getUpdateInfo(info, dcId);
            String state = updateInfo.get("state");
            // A row is skipped only when "ALL" is absent and its state is not selected. seq counts
            // kept rows only, so with three data centers and the middle one filtered out, the
            // numbers are 1 and 2.
            if (!filterStates.contains(DEFAULT_FILTER_STATE) && !filterStates.contains(state)) {
                continue;
            }
            DynamicObject entryEntity = entryEntities.addNew();
            updateValue(entryEntity, properties, dcItem, updateInfo, seq++, dcId, "");
        }
    }

    // 更新值
    private void updateValue(DynamicObject entryEntity, DataEntityPropertyCollection properties,
                             UpgradeDcInfo dcItem, Map<String, String> updateInfo,
                             int seq, String dcId, String suffix) {
        // seq carries no suffix, because both entries use that name. The suffix selects the card
        // or list field set for every other value.
        properties.get("seq").setValueFast(entryEntity, seq);
        // 数据中心id
        properties.get("dcid" + suffix).setValueFast(entryEntity, dcId);
        // 数据中心名称
        properties.get("dc_name" + suffix).setValueFast(entryEntity, dcItem.getName());
        // 租户编码
        properties.get("tenant" + suffix).setValueFast(entryEntity, dcItem.getTenant());
        // web访问地址
        properties.get("serviceurl" + suffix).setValueFast(entryEntity, dcItem.getServiceUrl());
        // 状态
        String state = updateInfo.get("state");
        properties.get("state" + suffix).setValueFast(entryEntity, state);
        // 耗时
        String costTime = updateInfo.get("costtime");
        properties.get("costtime" + suffix).setValueFast(entryEntity, costTime );
    }

    // 获取指定数据中心的升级信息
    private Map<String, String> getUpdateInfo(JSONObject info, String dcId) {
        // These defaults apply when the segment map or this data center's detail is missing: the
        // state is NON_EXECUTION and the elapsed time is 0.
        String state = SegmentStatusEnum.NON_EXECUTION.name();
        long elapsedTime = 0;
        if (Objects.nonNull(info)) {
            JSONObject detail = info.getJSONObject(dcId);
            if (Objects.nonNull(detail)) {
                state = detail.getString("status");
                if (Objects.nonNull(detail.get("startTime"))) {
                    long start = detail.getLongValue("startTime");
                    // A start without a finish time counts up to now. For example, a start of 1000
                    // and a current time of 61000 give 60000 ms, which is passed to
                    // CommonUtils.formatTime.
                    long end = Objects.isNull(detail.get("finishTime")) ?
                            System.currentTimeMillis() : detail.getLongValue("finishTime");
                    elapsedTime = end - start;
                }
            }
        }
        Map<String, String> updateInfo = new HashMap<>(2);
        updateInfo.put("state", state);
        updateInfo.put("costtime", CommonUtils.formatTime(elapsedTime));
        return updateInfo;
    }

    // 创建自定义参数
    private Map<String, Object> createCustomParams(int index, String code, String suffix) {
        long updateId = (long) this.getModel().getValue("updateid");
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("dc_entry" + suffix, index);
        // An empty map tells showDcUpgradeLog to leave the log form's custom parameters unset.
        if (updateId == 0 || entryEntity == null) {
            return new HashMap<>(0);
        }
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("updateId", updateId);
        customParams.put("dcId", entryEntity.getLong("dcid" + suffix));
        customParams.put("dcName", entryEntity.getString("dc_name" + suffix));
        customParams.put("tenantNumber", entryEntity.getString("tenant" + suffix));
        customParams.put("progressCode", code);
        return customParams;
    }

    // 创建升级状态过滤器选项
    private Map<String, Object> createStateFilterItem(SegmentStatusEnum status) {
        Map<String, Object> filterItem = new HashMap<>(2);
        filterItem.put("value", status.name());
        filterItem.put("caption", status.getLabel());
        filterItem.put("color", status.getColor());
        return filterItem;
    }

    // 获取span元素的宽度
    private String getSpanWidth(String desc) {
        String width;
        // desc already includes " >", so a two-character label gives length 4 and a width of
        // 67.38px. Each extra character adds about 13.48px, up to 94.35px for lengths of 6 or
        // more.
        if (desc.length() <= 2) {
            width = "40.43px";
        } else if (desc.length() == 3) {
            width = "53.9px";
        } else if (desc.length() == 4) {
            width = "67.38px";
        } else if (desc.length() == 5) {
            width = "80.86px";
        } else {
            width = "94.35px";
        }
        return width;
    }

}
