/*
 * Drives a form that lists the segments of one upgrade run as grid rows, with a progress bar and a
 * status and elapsed time for each segment. On creation it builds the rows, plus a list of log
 * page URLs in the same order, from the status log passed in the show parameters, and caches the
 * URLs as JSON. While the upgrade is running, the progress bar's listener re-fetches the status
 * log through UpdateService and refreshes the rows. When a restart segment starts running, a
 * confirm box asks for a manual restart, and a page cache flag stops it from being shown again.
 * Each form operation opens the log URL of the first selected row.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.marker.Markers;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@Deprecated
public class UpgradePlugin extends AbstractFormPlugin {
    private static final org.slf4j.Logger LOGGER = LoggerBuilder.getLogger(UpgradePlugin.class);
    private static final String PAGE_LOG_DETAIL = "mcLogDetail.html";
    private static final String PAGE_LOG_TABLE = "mcLogTable.html";
    private static final String HAS_SHOWED_TIP_BOX = "hasShowedTipBox";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String PROGRESS_BAR = "progressbarap";
    private static final String CALLBACK_TIP_RESTART = "change_confirm";
    private static final String CALLBACK_SELF_RESTART = "selfrestart_confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The status log, update id and env id all come from the show parameters. The env id is
        // checked before the status log is read, so a missing or unparseable env id leaves the
        // form empty.
        JSONObject statusLog = (JSONObject) getView().getFormShowParameter().getCustomParam("status");
        Long updateId = (Long) getView().getFormShowParameter().getCustomParam("updateId");
        Long envId = parseEnvId(getView().getFormShowParameter().getCustomParam("envId"));
        if (Objects.isNull(envId)) {
            return;
        }
        // Example: process 60 with stat RUNNING sets the bar to 60 and starts it, so the listener
        // begins polling. Process 100, or any stat other than RUNNING, shows a full bar and does
        // not start it.
        int process = statusLog.getInteger("process");
        String stat = statusLog.getString("stat");
        JSONArray allSegment = (JSONArray) statusLog.get("info");
        List<String> logUrls = new ArrayList<>();
        initSegView(envId, updateId, allSegment, logUrls, stat);
        // beforeDoOperation reads the URLs back from this cache key. Index i in the list belongs
        // to grid row i.
        getPageCache().put("mc-logs-url", SerializationUtils.toJsonString(logUrls));
        ProgressBar progressBar = (ProgressBar) getControl("progressbarap");
        if (process < 100 && UpgradeStatusEnum.RUNNING.name().equals(stat)) {
            progressBar.setPercent(process);
            progressBar.start();
        } else {
            progressBar.setPercent(100);
        }
    }

    /**
     * Creates one grid row per segment and appends that segment's log URL, so rows and URLs keep
     * the same order. An empty segment array creates no rows and caches an empty list.
     */
    private void initSegView(long envId, long updateId, JSONArray allSegment, List<String> logUrls, String stat) {
        for (Object o : allSegment) {
            JSONObject segment = (JSONObject) o;
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("execute", segment.getString("description"), row);
            // The stored status name is shown as its enum label, not as the raw name.
            getModel().setValue("status", SegmentStatusEnum.getByName(segment.getString("status")).getLabel(), row);
            setConsumeTime(segment, row, isUpdating(stat));
            String processCode = segment.getString("processCode");
            String urlPage = "mcLogDetail.html";
            if (UpgradeUtil.isDatacenterUpgradeSegment(processCode)) {
                urlPage = "mcLogTable.html";
            }
            // Example: for update id 7 and a segment with process code P, the URL is
            // mcLogDetail.html?updateId=7&processCode=P. A datacenter segment uses mcLogTable.html
            // instead and gets &envId= with the environment id appended.
            String url = String.format("%s?updateId=%s&processCode=%s", new Object[]{urlPage, Long.valueOf(updateId), processCode});
            if (UpgradeUtil.isDatacenterUpgradeSegment(processCode)) {
                url = url + String.format("&envId=%s", new Object[]{Long.valueOf(envId)});
            }
            logUrls.add(url);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) getControl("progressbarap");
        // Runs on each progress request from the bar. It re-reads the env id and update id from
        // the show parameters and loads a fresh status log. If either the env id or the log is
        // missing, it returns without moving the bar.
        progressBar.addProgressListener(progress -> {
            Long envId = parseEnvId(getView().getFormShowParameter().getCustomParam("envId"));
            if (Objects.isNull(envId)) {
                return;
            }
            Long updateId = (Long) getView().getFormShowParameter().getCustomParam("updateId");
            JSONObject statusLog = UpdateService.getStatusLog(updateId);
            if (Objects.isNull(statusLog)) {
                return;
            }
            int percent = statusLog.getInteger("process");
            updateSegView(envId, updateId, statusLog);
            progress.setProgress(percent);
            // The bar is stopped once the reported percentage reaches 100, so polling ends when
            // the upgrade completes.
            if (percent >= 100) {
                ((ProgressBar) getControl("progressbarap")).stop();
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs for every operation on the form without checking its key. It relies on
        // afterCreateNewData having cached the URL list.
        String cache = getPageCache().get("mc-logs-url");
        if (StringUtil.isEmpty(cache)) {
            getView().showMessage(ResManager.loadKDString("页面缓存中无相关url信息。", "UpgradePlugin_0", "bos-mc-formplugin", new Object[0]));
            return;
        }
        // The cached JSON is read back as a plain list of URL strings.
        List<String> urls = (List) SerializationUtils.fromJsonString(cache, ArrayList.class);
        // Only the first selected row is used, and its index must match the URL order built in
        // initSegView, where rows and URLs are added in the same order. With no row selected the
        // user is asked to select one.
        int[] selectRows = ((EntryGrid) getControl("entryentity")).getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            getView().showMessage(ResManager.loadKDString("请选择一行。", "UpgradePlugin_5", "bos-mc-formplugin", new Object[0]));
            return;
        }
        int currentRow = selectRows[0];
        getView().openUrl(urls.get(currentRow));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (callBackId.startsWith("change_confirm")) {
            // the callback id carries the environment id after the prefix
            long envId = Long.parseLong(callBackId.replace("change_confirm", StringUtils.getEmpty()));
            // Closing the manual-restart box force-releases the restart marker of the environment
            // parsed from the callback id.
            Markers.restartMarker(envId).forceRelease();
        }
    }

    /**
     * Accepts an Integer, Long or String show parameter. Example: "15" becomes 15L. A null or any
     * other type gives null. A non-numeric string makes Long.valueOf throw NumberFormatException.
     */
    private Long parseEnvId(Object envId) {
        if (Objects.isNull(envId)) {
            return null;
        }
        if (envId instanceof Integer) {
            return ((Integer) envId).longValue();
        }
        if (envId instanceof Long) {
            return (Long) envId;
        }
        if (envId instanceof String) {
            return Long.valueOf((String) envId);
        }
        return null;
    }

    /**
     * Clears the tip flag only while the upgrade is RUNNING, and only when this segment is a
     * self-restart or tip-restart that reports SUCCESS.
     */
    private void removeShowTipBoxCache(String stat, String processCode, String status) {
        if (!isUpdating(stat)) {
            return;
        }
        if (isFinishSelfRestart(processCode, status) || isFinishTipRestart(processCode, status)) {
            getPageCache().remove("hasShowedTipBox");
        }
    }

    private boolean isFinishSelfRestart(String processCode, String status) {
        return (ProcessCode.SELF_RESTART.getProcessCode().equals(processCode) && SegmentStatusEnum.SUCCESS.name().equals(status));
    }

    private boolean isFinishTipRestart(String processCode, String status) {
        return (ProcessCode.TIPS_RESTART.getProcessCode().equals(processCode) && SegmentStatusEnum.SUCCESS.name().equals(status));
    }

    private boolean isExecutingTipRestart(String processCode, String status) {
        return (ProcessCode.TIPS_RESTART.getProcessCode().equals(processCode) && SegmentStatusEnum.RUNNING.name().equals(status));
    }

    private boolean isExecutingSelfRestart(String processCode, String status) {
        return (ProcessCode.SELF_RESTART.getProcessCode().equals(processCode) && SegmentStatusEnum.RUNNING.name().equals(status));
    }

    private boolean isUpdating(String stat) {
        return UpgradeStatusEnum.RUNNING.name().equals(stat);
    }

    /**
     * A missing cache entry parses as false, so the box counts as not yet shown.
     */
    private boolean hasShowedTipBox() {
        return Boolean.parseBoolean(getPageCache().get("hasShowedTipBox"));
    }

    private void updateSegView(long envId, long updateId, JSONObject statusLog) {
        // The flag is read once before the loop, so every segment in this pass is checked against
        // that snapshot.
        boolean hasShowedTipBox = hasShowedTipBox();
        JSONArray segments = (JSONArray) statusLog.get("info");
        // Checked across all segments first, so the flag is not cleared while any restart segment
        // is still running.
        boolean restartRunning = hasExecutingRestart(segments);
        for (Object o : segments) {
            JSONObject segment = (JSONObject) o;
            // Stat is read per segment but comes from the shared status log, so it has the same
            // value for every segment in one pass.
            String stat = statusLog.getString("stat");
            String status = segment.getString("status");
            String processCode = segment.getString("processCode");
            String description = segment.getString("description");
            // The flag is stored before the box opens, so later polls skip it. The callback id is
            // change_confirm followed by the env id, which confirmCallBack parses back.
            if (!hasShowedTipBox && isExecutingTipRestart(processCode, status) && isUpdating(stat)) {
                getPageCache().put("hasShowedTipBox", Boolean.TRUE.toString());
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("确定", "UpgradePlugin_1", "bos-mc-formplugin", new Object[0]));
                getView().showConfirm(String.format(ResManager.loadKDString("请手动重启苍穹服务[%s](mservice、web及mservice-qing)后点击'确定'。", "UpgradePlugin_2", "bos-mc-formplugin", new Object[0]), new Object[]{EnvironmentService.getEnvName(envId)}), "", MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("change_confirm" + envId, this), btnNameMaps);
            }
            // The message queue notice is published before the box opens. confirmCallBack acts
            // only on the change_confirm prefix, so closing this box releases no marker.
            if (!hasShowedTipBox && isExecutingSelfRestart(processCode, status) && isUpdating(stat)) {
                sendSelfUpgradeInfoToMQ(updateId, statusLog);
                getPageCache().put("hasShowedTipBox", Boolean.TRUE.toString());
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("确定", "UpgradePlugin_1", "bos-mc-formplugin", new Object[0]));
                getView().showConfirm(ResManager.loadKDString("请手动重启管理中心后点击'确定'。", "UpgradePlugin_3", "bos-mc-formplugin", new Object[0]), "", MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("selfrestart_confirm", this), btnNameMaps);
            }
            // Clears the flag once a restart segment has succeeded during a running upgrade and no
            // restart segment is running, so a later restart segment can prompt again.
            if (!restartRunning) {
                removeShowTipBoxCache(stat, processCode, status);
            }
            // Rows are matched by description text and the first match wins. A segment with no
            // matching row updates nothing.
            int count = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
                if (description.equals(getModel().getValue("execute", i))) {
                    getModel().setValue("status", SegmentStatusEnum.getByName(status).getLabel(), i);
                    setConsumeTime(segment, i, isUpdating(stat));
                    break;
                }
            }
        }
    }

    /**
     * Returns true if any segment is a tip-restart or self-restart whose status is RUNNING. An
     * empty array returns false.
     */
    private boolean hasExecutingRestart(JSONArray segments) {
        for (Object o : segments) {
            JSONObject segment = (JSONObject) o;
            String processCode = segment.getString("processCode");
            String status = segment.getString("status");
            if (isExecutingTipRestart(processCode, status) || isExecutingSelfRestart(processCode, status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Publishes a map to the upgrade_service queue naming the management center's own environment,
     * the mc-self-upgrade path, the update id and the full status log, with null appIds and
     * datacenterIds. The publisher is closed in finally on both success and failure. A failure is
     * only logged, so the caller still shows the box.
     */
    private void sendSelfUpgradeInfoToMQ(long updateId, JSONObject statusLog) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("mc", "upgrade_service");
        try {
            Map<String, Object> upgradeInfo = new HashMap<>();
            upgradeInfo.put("envId", Constants.MC_SELF_ENV_ID);
            upgradeInfo.put("appIds", null);
            upgradeInfo.put("isRestartEnv", Boolean.FALSE);
            upgradeInfo.put("path", "mc-self-upgrade");
            upgradeInfo.put("datacenterIds", null);
            upgradeInfo.put("updateId", updateId);
            upgradeInfo.put("statusLogs", statusLog);
            pub.publish(upgradeInfo);
            LOGGER.info("publish success");
        } catch (Exception exception) {
            LOGGER.error(ResManager.loadKDString("发送失败：", "UpgradePlugin_4", "bos-mc-formplugin", new Object[0]), exception);
            return;
        } finally {
            pub.close();
        }
    }

    private boolean isSegmentExecuting(JSONObject segment) {
        return SegmentStatusEnum.RUNNING.name().equals(segment.getString("status"));
    }

    /**
     * Elapsed time is computed live only when the upgrade is running, the segment is RUNNING and a
     * start time is present. Example: a start value 90000 below the current epoch milliseconds
     * passes 90000 to formatTime. Otherwise the stored consumingTime is shown, or 0 when it is
     * absent. A non-numeric value throws, and the cell is left as it was.
     */
    private void setConsumeTime(JSONObject segment, int row, boolean isUpdating) {
        String defaultConsumeTime = "0";
        try {
            String processStartTime = Optional.ofNullable(segment.getString("processStartTime")).orElseGet(StringUtils::getEmpty);
            long consumingTime;
            if (StringUtils.isNotEmpty(processStartTime) && isUpdating && isSegmentExecuting(segment)) {
                consumingTime = (new Date()).getTime() - Long.parseLong(processStartTime);
            } else {
                consumingTime = Long.parseLong(Optional.ofNullable(segment.getString("consumingTime")).orElse("0"));
            }
            getModel().setValue("segconsumtime", CommonUtils.formatTime(consumingTime), row);
        } catch (Exception exception) {
            // the consuming time is left unchanged when it cannot be determined
        }
    }
}
