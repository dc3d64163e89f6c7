/*
 * Renders the detail page of one upgrade run and, while that run is RUNNING, keeps it live by
 * polling. On creation the status log is taken from the show parameters or loaded by update id.
 * Each of its segments is embedded as a child form in a numbered panel, either a data-center card
 * or a step table. Every progress-bar tick re-reads the log, refreshes those child forms and the
 * state label, and stops the bar once the run reaches a terminal state. Two kinds of page-cache
 * entries tie this together: "code_updateId" keys hold each child's page id, and a flag keeps the
 * restart prompt from showing twice.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.marker.Markers;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeApiUtils;
import kd.bos.mc.upgrade.entity.UpgradeDcInfo;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.flow.service.UpgradeExecution;

import org.slf4j.Logger;

public class UpgradeDetailFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Upper bound on embedded segments, matching panels pnl_content1 through pnl_content11; any
     * segment after the eleventh is not embedded.
     */
    private static final int MAX_INDEX = 11;
    /**
     * Callback id prefix; the environment id is appended, e.g. "CallbackTipRestart42", and
     * confirmCallBack strips the prefix to recover 42.
     */
    private static final String CALLBACK_TIP_RESTART = "CallbackTipRestart";
    /**
     * Page-cache key whose value is the string "true" once the restart confirm has been shown; it
     * is removed when the restart step succeeds.
     */
    private static final String HAS_SHOWED_TIP_BOX = "hasShowedTipBox";
    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeDetailFormPlugin.class);

    /**
     * Fails with error code 626 when no status log can be found, so the page never opens without
     * data. The casts to long require both ids to be present as Long custom parameters. The ids
     * are copied into model fields because later callbacks such as onProgress and refresh read
     * them from the model. envid must be set before showUpgradeContent runs, since the data-center
     * card lookup reads it from the model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        JSONObject statusLog = getStatusLog(parameter);
        if (statusLog == null) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(626),
                    ResManager.loadKDString("升级状态信息无法获取，可能相关日志已删除。", "UpgradeDetailFormPlugin_0", "bos-mc-formplugin"));
            throw new KDException(errorCode);
        }
        long updateId = (long)parameter.getCustomParam("updateId");
        long envId = (long) parameter.getCustomParam("envId");

        getModel().setValue("updateid", updateId);
        getModel().setValue("envid", envId);

        String stat = statusLog.getString("stat");
        showUpgradeContent(statusLog, updateId, envId, stat);
        setTitle(envId, statusLog);

        ProgressBar progressBar = (ProgressBar) this.getControl("progress_bar");
        // A running upgrade starts the bar, which drives onProgress polling; any other state pins
        // the bar at 100 with the finished text and never polls.
        if (isUpdating(stat)) {
            progressBar.start();
            updateProgressDesc(ResManager.loadKDString("开始升级", "UpgradeDetailFormPlugin_1", "bos-mc-formplugin"));
        } else {
            progressBar.setPercent(100);
            updateProgressDesc(ResManager.loadKDString("升级完毕", "UpgradeDetailFormPlugin_2", "bos-mc-formplugin"));
        }
        setPanelVisible(stat);
    }

    /**
     * Subscribes this plugin to the bar, so each tick started by progressBar.start() calls
     * onProgress.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) this.getControl("progress_bar");
        progressBar.addProgressListener(this);
    }

    /**
     * If the log has vanished, the bar is completed and stopped. Otherwise the child forms are
     * refreshed before the percentage is mapped. Example: process 100 with a non-terminal stat
     * gives 99, which keeps polling alive until the state becomes terminal. On a terminal state a
     * second refresh captures the final segment states, the bar goes to 100 and is stopped, and
     * tipsReUpgrade may raise an error notification. A failure in that last refresh is only
     * logged, so stop() still runs.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        long updateId = (long) getModel().getValue("updateid");
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (statusLog == null) {
            e.setProgress(100);
            stop();
            return;
        }
        refresh();

        int percent = statusLog.getInteger("process");
        String state = statusLog.getString("stat");


        // 升级专用的状态枚举
        UpgradeStatusEnum upgradeStatus = UpgradeStatusEnum.getByName(state);
        boolean isUltimate = upgradeStatus.getUltimate();

        // 进度已达100但状态尚未终结时，进度保持在99
        if (percent >= 100 && !isUltimate) {
            e.setProgress(99);
        } else {
            e.setProgress(percent);
        }

        if (isUltimate) {
            try {
                refresh();
                e.setProgress(100);
            } catch (Exception ex) {
                LOG.error("Upgrade Detail Refresh Error", ex);
            }
            stop();
            tipsReUpgrade(ResManager.loadKDString("数据中心升级存在脚本错误请尝试重新升级。",
                    "UpgradeDetailFormPlugin_6", "bos-mc-formplugin"));
        }
    }

    /**
     * Acts only on callbacks from the restart prompt; the environment id parsed from the id suffix
     * selects which restart marker is force-released.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (callBackId.startsWith(CALLBACK_TIP_RESTART)) {
            String envId = callBackId.replace(CALLBACK_TIP_RESTART, "");
            Markers.restartMarker(Long.parseLong(envId)).forceRelease();
        }
    }

    /**
     * Walks the "info" segments in order, placing the n-th one (1-based) in panel "pnl_content" +
     * n, up to MAX_INDEX. The arrow class is "kdfont-bottom" when a finished run is viewed from
     * history or the segment status equals the RUNNING name; otherwise it is "kdfont-right". Steps
     * listed in UPGRADE_DC_STEPS get a data-center card fed from the top-level "dcIds" array. All
     * other steps get a step table fed from the segment's own "steps" object. The page key
     * "processCode_updateId" is what refresh uses to find the child again.
     */
    private void showUpgradeContent(JSONObject statusLog, long updateId, long envId, String state) {
        if (statusLog == null) {
            return;
        }

        JSONArray allSegment =  statusLog.getJSONArray("info");
        if (allSegment == null || allSegment.isEmpty()) {
            return;
        }

        int index = 1;
        for (Object item : allSegment) {
            if (index > MAX_INDEX) {
                break;
            }

            JSONObject segment = (JSONObject) item;
            String code = segment.getString("processCode");
            String status = segment.getString("status");
            String kdFont = "kdfont kdfont-right";
            if (isFromHistoryAndFinishUpgrade(state) || isUpdating(status)) {
                kdFont = "kdfont kdfont-bottom";
            }
            String panelKey = "pnl_content" + index;

            String stat = statusLog.getString("stat");
            Map<String, Object> customParams = createCommonParams(stat, segment, kdFont, updateId, envId);
            if (UpgradeExecution.UPGRADE_DC_STEPS.contains(code)) {
                JSONArray dcIdArray = statusLog.getJSONArray("dcIds");
                List<String> dcIds = dcIdArray == null ? null : dcIdArray.toJavaList(String.class);
                showUpgradeContent(dcIds, customParams, code + "_" + updateId, panelKey);
            } else {
                JSONObject steps = segment.getJSONObject("steps");
                customParams.put("updateSteps", steps);
                showUpgradeContent(customParams, code + "_" + updateId, panelKey);
            }
            index++;
        }
    }

    /**
     * With no data-center ids (null or empty), the card receives the JSON of an empty list.
     * Otherwise the ids are joined with commas and looked up for the environment stored in the
     * model.
     */
    private void showUpgradeContent(List<String> dcIds, Map<String, Object> customParams, String pageKey, String panelKey) {
        List<UpgradeDcInfo> dcInfo = new ArrayList<>();
        if (dcIds != null && !dcIds.isEmpty()) {
            long envId = (long) getModel().getValue("envid");
            dcInfo = DataCenterService.getUpgradeDcInfo(String.join(",", dcIds), envId);
        }
        customParams.put("dc_info", JSON.toJSONString(dcInfo));

        showUpgradeContent("mc_upgrade_dc_card", panelKey,
                pageKey, customParams);
    }
    private void showUpgradeContent(Map<String, Object> customParams, String pageKey, String panelKey) {
        showUpgradeContent("mc_upgrade_step_table", panelKey,
                pageKey, customParams);
    }

    /**
     * The child's page id is cached under pageKey before the form is shown. refresh resolves each
     * segment's child view through that cache entry.
     */
    private void showUpgradeContent(String formId, String panelKey, String pageKey, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(panelKey);
        parameter.setCustomParams(customParams);

        getPageCache().put(pageKey, parameter.getPageId());
        getView().showForm(parameter);
    }

    /**
     * hasShowedTipBox is read once before the loop, so every segment in one pass sees the same
     * value. For each segment the child view is found by "processCode_updateId". A running segment
     * updates the caption and its arrow. Next come the restart prompt check, the grid contents and
     * the progress widgets. sendFormAction then pushes the child's changes to the client. The
     * state label is refreshed last, from the same log.
     */
    private void refresh() {
        long updateId = (long) getModel().getValue("updateid");
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (statusLog == null) {
            return;
        }

        boolean hasShowedTipBox = Boolean.parseBoolean(getPageCache().get(HAS_SHOWED_TIP_BOX));
        JSONArray segments = (JSONArray) statusLog.get("info");
        for (Object object : segments) {
            JSONObject segment = (JSONObject) object;

            String state = statusLog.getString("stat");
            String status = segment.getString("status");
            String processCode = segment.getString("processCode");
            String pageId = getPageCache().get(processCode + "_" + updateId);
            IFormView stepView = this.getView().getView(pageId);


            if (this.isUpdating(status)){
                String description = ProcessCode.getDescription(processCode);
                updateProgressDesc(String.format(ResManager.loadKDString("正在进行%s",
                        "UpgradeDetailFormPlugin_3", "bos-mc-formplugin"), description)
                );

                // 执行中的步骤折叠面板并切换箭头方向
                vectorSwitch(stepView, status);
            }

            // 重启提示利用页面缓存保证只弹出一次
            tipRestart(hasShowedTipBox, processCode, status, state);
            updateContent(stepView, segment, processCode);
            updateView(stepView, segment, status, updateId);

            this.getView().sendFormAction(stepView);
        }

        setStat(statusLog);
    }


    /**
     * Halts polling and sets the finished caption. It is reached when the log disappears and when
     * the run becomes terminal.
     */
    private void stop() {
        ProgressBar progressBar = (ProgressBar) this.getControl("progress_bar");
        progressBar.stop();

        updateProgressDesc(ResManager.loadKDString("升级完毕", "UpgradeDetailFormPlugin_2", "bos-mc-formplugin"));
    }

    /**
     * Shows the message only when the update's data-center upgrade log reports an SQL error;
     * otherwise nothing is shown.
     */
    private void tipsReUpgrade(String msg) {
        long updateId = (long) getModel().getValue("updateid");
        if (UpgradeApiUtils.hasSqlErrorInDCUpgreadeLog(updateId)) {
            getView().showErrorNotification(msg);
        }
    }

    /**
     * Delegates to an UpgradeExecution bound to the child view, which derives the progress text
     * and elapsed time from the segment and applies them together with the status.
     */
    private void updateView(IFormView view, JSONObject segment, String status, long updateId) {
        UpgradeExecution execution = new UpgradeExecution(view);
        String progress = execution.getProgress(segment, updateId);
        long consumingTime = execution.getConsumingTime(segment);
        execution.refreshProgress(status, consumingTime, progress);
    }

    private void updateProgressDesc(String text) {
        Label label = this.getControl("lbl_desc");
        label.setText(text);
    }
    /**
     * Uses the same UPGRADE_DC_STEPS test as the embedding code, so each segment's data goes to
     * the kind of child form it was given.
     */
    private void updateContent(IFormView view, JSONObject segment, String code) {
        if (UpgradeExecution.UPGRADE_DC_STEPS.contains(code)) {
            updateDcContent(view, segment);
        } else {
            updateStepsContent(view, segment);
        }
    }

    /**
     * For data-center steps, "dc_info" is an object keyed by data-center id. Both grids,
     * "dc_entry" and "dc_entry_l", are updated, with the suffix also applied to every field name.
     */
    private void updateDcContent(IFormView view, JSONObject segment) {
        if (segment == null || segment.isEmpty()) {
            return;
        }
        JSONObject dcInfo = segment.getJSONObject("dc_info");
        if (dcInfo == null || dcInfo.isEmpty()) {
            return;
        }

        updateContent(view, "", dcInfo);
        updateContent(view, "_l", dcInfo);
    }

    /**
     * Rows whose dcid is not a key of dcInfo keep their old values. Elapsed time is 0 without a
     * startTime. Without a finishTime it runs up to now, so a running data center's time grows on
     * each poll. Example: startTime 1000 and finishTime 4000 give 3000 ms, formatted by
     * CommonUtils.formatTime.
     */
    private void updateContent(IFormView view, String suffix, JSONObject dcInfo) {
        DynamicObjectCollection entryEntities = view.getModel().getEntryEntity("dc_entry" + suffix);
        if (entryEntities == null || entryEntities.isEmpty()) {
            return;
        }

        for (DynamicObject entryEntity : entryEntities) {
            String dcId = entryEntity.getString("dcid" + suffix);
            if (!dcInfo.containsKey(dcId)) {
                continue;
            }
            JSONObject dcItem = dcInfo.getJSONObject(dcId);
            String status = dcItem.getString("status");
            entryEntity.set("state" + suffix, status);
            long elapsedTime = 0;
            if (Objects.nonNull(dcItem.get("startTime"))) {
                long start = dcItem.getLongValue("startTime");
                long end = Objects.isNull(dcItem.get("finishTime")) ? System.currentTimeMillis() : dcItem.getLongValue("finishTime");
                elapsedTime = end - start;
            }
            String costTime = CommonUtils.formatTime(elapsedTime);
            entryEntity.set("costtime" + suffix, costTime);
        }

        view.updateView("dc_entry" + suffix);
    }
    /**
     * Step details are keyed by each row's "number", and rows without a detail are left unchanged.
     * A missing costTime reads as 0. The result column shows the label of the SegmentStatusEnum
     * named by "state".
     */
    private void updateStepsContent(IFormView view, JSONObject segment) {
        JSONObject steps = segment.getJSONObject("steps");
        if (steps == null || steps.isEmpty()) {
            return;
        }

        DynamicObjectCollection entryEntities = view.getModel().getEntryEntity("entry");
        if (entryEntities == null || entryEntities.isEmpty()) {
            return;
        }

        for (DynamicObject entryEntity : entryEntities) {
            String number = entryEntity.getString("number");
            JSONObject detail = steps.getJSONObject(number);
            if (detail == null || detail.isEmpty()) {
                continue;
            }
            long costTime = detail.getLongValue("costTime");
            entryEntity.set("costtime", CommonUtils.formatTime(costTime));
            entryEntity.set("result", SegmentStatusEnum.getByName(detail.getString("state")).getLabel());
        }

        view.updateView("entry");
    }

    /**
     * Only called for segments that pass isUpdating. A status equal to SegmentStatusEnum.RUNNING
     * folds the panel and turns the arrow from right to bottom; anything else turns it back from
     * bottom to right.
     */
    private void vectorSwitch(IFormView view, String status) {
        UpgradeExecution execution = new UpgradeExecution(view);
        Vector vector = (Vector) view.getControl("vector");
        if (StringUtils.equals(status, SegmentStatusEnum.RUNNING.name())) {
            execution.foldPanel();
            execution.rightToBottom(vector);
        } else {
            execution.bottomToRight(vector);
        }
    }

    /**
     * Does nothing unless the whole run is RUNNING. The confirm appears when the restart step is
     * running and the flag is unset. The flag is written to the page cache before the dialog
     * opens, so the next poll does not show it again. The button map relabels the Cancel result.
     * The callback id carries the environment id for confirmCallBack. Once the restart step
     * reports SUCCESS the flag is cleared, so a later restart step on this page would prompt
     * again.
     */
    private void tipRestart(boolean hasShowedTipBox, String processCode, String status, String state) {
        if (!isUpdating(state)) {
            return;
        }
        if (!hasShowedTipBox && isExecutingTipRestart(processCode, status)) {
            getPageCache().put(HAS_SHOWED_TIP_BOX, Boolean.TRUE.toString());
            long envId = (long) getModel().getValue("envid");

            String message = String.format(ResManager.loadKDString("请手动重启苍穹服务[%s](mservice、web及mservice-qing)后点击'确定'。", "UpgradeDetailFormPlugin_4", "bos-mc-formplugin"), EnvironmentService.getEnvName(envId));
            Map<Integer, String> btnStyle = new HashMap<>(1);
            btnStyle.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("确定", "UpgradeDetailFormPlugin_5", "bos-mc-formplugin"));
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACK_TIP_RESTART + envId, this);
            this.getView().showConfirm(message, "", MessageBoxOptions.OK, ConfirmTypes.Default, listener, btnStyle);
        }

        if (isFinishTipRestart(processCode, status)) {
            getPageCache().remove(HAS_SHOWED_TIP_BOX);
        }
    }


    /**
     * The title and the 10px border appear only when the page was opened from history; the
     * progress panel is visible only while the run is RUNNING.
     */
    private void setPanelVisible(String state) {
        // 从历史记录中点进来看，才需要展示 标题 和 边框
        if (isFromHistory()) {
            this.getView().setVisible(Boolean.TRUE, "pnl_title");
            setBorder();
        } else {
            this.getView().setVisible(Boolean.FALSE, "pnl_title");
        }
        this.getView().setVisible(isUpdating(state), "pnl_progress");
    }

    /**
     * Prefers the environment number and name stored in the log and falls back to
     * EnvironmentService when they are blank. setLabelText leaves a label untouched if the text is
     * still blank.
     */
    private void setTitle(long envId, JSONObject statusLog) {
        String envNumber = statusLog.getString("envNum");
        if (StringUtils.isBlank(envNumber)) {
            envNumber = EnvironmentService.getEnvNumber(envId);
        }
        setLabelText("lbl_env_number", envNumber);

        String envName = statusLog.getString("envName");
        if (StringUtils.isBlank(envName)) {
            envName = EnvironmentService.getEnvName(envId);
        }
        setLabelText("lbl_env_name", envName);

        setStat(statusLog);
    }

    /**
     * The enum's colour is used twice, for a 1px border around the state label and for its font
     * colour.
     */
    private void setStat(JSONObject statusLog) {
        String stat = statusLog.getString("stat");
        UpgradeStatusEnum state = UpgradeStatusEnum.getByName(stat);
        setLabelText("lbl_state", state.getDesc());
        setStatStyle(state.getColor());
    }

    private void setLabelText(String key, String text) {
        Label label = this.getControl(key);
        if (StringUtils.isNotBlank(text)) {
            label.setText(text);
        }
    }

    /**
     * Applies the history-view frame to pnl_detail through control style metadata: key "s" holds
     * the border map built by createBorderStyle.
     */
    private void setBorder() {
        Map<String, Object> style = new HashMap<>(1);
        Map<String, Object> borderStyle = createBorderStyle("10px_solid_#eaebef");
        style.put("s", borderStyle);
        this.getView().updateControlMetadata("pnl_detail", style);
    }
    private void setStatStyle(String color) {
        Map<String, Object> style = new HashMap<>(2);
        Map<String, Object> borderStyle = createBorderStyle("1px_solid_" + color);
        style.put("s", borderStyle);
        style.put("fc", color);
        this.getView().updateControlMetadata("lbl_state", style);
    }

    /**
     * A log object passed as "updateLog" takes priority. Otherwise the log is loaded by
     * "updateId", which defaults to 0 when that parameter is absent.
     */
    private JSONObject getStatusLog(FormShowParameter parameter) {
        Map<String, Object> customParams = parameter.getCustomParams();

        JSONObject statusLog = (JSONObject) customParams.getOrDefault("updateLog", null);
        if (statusLog == null) {
            long updateId = (long) customParams.getOrDefault("updateId", 0L);
            statusLog = UpdateService.getStatusLog(updateId);
        }
        return statusLog;
    }

    /**
     * Builds the custom parameters each embedded child form receives. "updateInfo" carries the
     * whole segment and "updateStatus" the overall run state. The code sits under the key
     * "progressCode", alongside its description in "updateStep".
     */
    private Map<String, Object> createCommonParams(String stat, JSONObject segment, String kdFont, long updateId, long envId) {
        Map<String, Object> customParams = new HashMap<>(4);
        String code = segment.getString("processCode");
        customParams.put("progressCode", code);

        String execute = ProcessCode.getDescription(code);
        customParams.put("updateStep", execute);
        customParams.put("fontClass", kdFont);
        customParams.put("updateId", updateId);
        customParams.put("envId", envId);
        customParams.put("updateInfo", segment);
        customParams.put("updateStatus", stat);
        return customParams;
    }

    /**
     * Builds {"b": {t, r, b, l}} with the same value on all four sides, e.g. "1px_solid_" + colour
     * for the state label.
     */
    private Map<String, Object> createBorderStyle(String value) {
        Map<String, Object> border = new HashMap<>(4);
        border.put("t", value);
        border.put("r", value);
        border.put("b", value);
        border.put("l", value);

        Map<String, Object> borderStyle = new HashMap<>(1);
        borderStyle.put("b", border);
        return borderStyle;
    }

    /**
     * Used both for the overall "stat" and for a segment's "status"; either way it compares
     * against the name of UpgradeStatusEnum.RUNNING.
     */
    private boolean isUpdating(String state) {
        return StringUtils.equals(state, UpgradeStatusEnum.RUNNING.name());
    }

    private boolean isExecutingTipRestart(String processCode, String status) {
        return StringUtils.equals(processCode, ProcessCode.TIPS_RESTART.getProcessCode()) && StringUtils.equals(status, SegmentStatusEnum.RUNNING.name());
    }

    private boolean isFinishTipRestart(String processCode, String status) {
        return StringUtils.equals(processCode, ProcessCode.TIPS_RESTART.getProcessCode()) && StringUtils.equals(status, SegmentStatusEnum.SUCCESS.name());
    }

    /**
     * True only for a page opened from history whose run state is terminal. In that case every
     * segment is drawn with the expanded bottom arrow.
     */
    private boolean isFromHistoryAndFinishUpgrade(String state) {
        boolean isFromHistory = isFromHistory();
        return  isFromHistory && UpgradeStatusEnum.getByName(state).getUltimate();
    }


    /**
     * A page opened without an "isFromHistory" parameter counts as not from history.
     */
    private boolean isFromHistory() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        return (boolean) customParams.getOrDefault("isFromHistory", false);
    }
}
