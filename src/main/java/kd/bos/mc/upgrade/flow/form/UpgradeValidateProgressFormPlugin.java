/*
 * Runs an upgrade validation task and shows its progress. On new data, it reads the task id, the
 * revalidate flag and the job count from the show parameters and starts the progress bar. Under a
 * distributed lock keyed by task id, it then sets a validate marker and dispatches one
 * ValidateActuator per job category on a thread pool. Each progress event polls ValidateDispatcher
 * to refresh the counter and the percentage. The task finishes and releases the marker once
 * progress reaches 100, or stops if the marker is no longer held while progress is below 100.
 * Closing is refused until the dispatcher reports the task complete.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.marker.Markers;
import kd.bos.mc.marker.UpgradeMarker;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.validate.service.ValidateActuator;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;

public class UpgradeValidateProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeValidateProgressFormPlugin.class);

    /**
     * Percentage at which a task counts as done; progress at or above this value takes the
     * finishing path.
     */
    private static final int FINISH_PROGRESS = 100;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The task id, revalidate flag and job count are copied into model fields, because
        // onProgress and beforeClosed read them from the model rather than from the show
        // parameters.
        long taskId = (Long) parameter.getCustomParam("taskId");
        this.getModel().setValue("taskid", taskId);

        boolean isRevalidate = (boolean) parameter.getCustomParam("isRevalidate");
        this.getModel().setValue("is_revalidate", isRevalidate);

        int count = (int) parameter.getCustomParam("jobCount");
        this.getModel().setValue("count", count);
        Label lblDesc = this.getControl("lbl_desc");
        lblDesc.setText(String.format(ResManager.loadKDString("0/%d执行中", "UpgradeValidateProgressFormPlugin_0", "bos-mc-formplugin"), count));
        ProgressBar progressBar = this.getControl("progress_bar");
        progressBar.start();

        try {
            ValidateContext context = this.getContext();
            this.validate(taskId, isRevalidate, context);
        } catch (Exception ex) {
            // On any failure, the bar is stopped, the task state is set to the error code, and the
            // exception is returned to the parent view before this view closes.
            LOG.error(ResManager.loadKDString("校验异常", "UpgradeValidateProgressFormPlugin_1", "bos-mc-formplugin"), ex);
            progressBar.stop();
            ValidateDispatcher.updateValidateState(taskId, ValidateStatus.ERROR.getCode());
            this.getView().returnDataToParent(ex);
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl("progress_bar");
        // Registering here routes the bar's progress events to onProgress.
        progressBar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        long taskId = (long) this.getModel().getValue("taskid");
        int taskProgress = ValidateDispatcher.getTaskProgress(taskId);
        UpgradeMarker marker = Markers.validateMarker();
        // If no marker is held for this task and progress is below 100, the run is treated as
        // interrupted and stopped. A task already at 100 goes on to normal finishing even without
        // the marker.
        if (!marker.holdsLock(String.valueOf(taskId)) && taskProgress < FINISH_PROGRESS) {
            this.stopTask(e, taskId);
            return;
        }
        int count = (int) this.getModel().getValue("count");
        boolean isRevalidate = (boolean) this.getModel().getValue("is_revalidate");
        if (isRevalidate) {
            // 如果是重新校验，只监听需要校验的任务的状态
            List<Long> revalidateJobIds = getRevalidateJobIds();
            this.updateProgress(e, count, taskId, revalidateJobIds);
        } else {
            this.updateProgress(e, count, taskId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        long taskId = (Long) this.getModel().getValue("taskid");
        // Cancelling the close keeps the page open for as long as the dispatcher reports the task
        // as not complete.
        boolean isComplete = ValidateDispatcher.checkTaskStatus(taskId);
        if (!isComplete) {
            this.getView().showTipNotification(ResManager.loadKDString("校验还未完成，暂时无法关闭界面。", "UpgradeValidateProgressFormPlugin_2", "bos-mc-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * 执行校验
     */
    private void validate(long taskId, boolean isRevalidate, ValidateContext context) throws Exception {
        // The lock is keyed by task id and released when the try block ends. If another holder has
        // it, this call dispatches nothing.
        try (DLock lock = DLock.create("UpgradeValidate_" + taskId)) {
            if (!lock.tryLock()) {
                return;
            }
            Map<String, List<ValidateJob>> validateJobs;
            if (isRevalidate) {
                List<Long> revalidateJobIds = getRevalidateJobIds();
                validateJobs = ValidateDispatcher.queryValidateJobs(revalidateJobIds);
            } else {
                validateJobs = ValidateDispatcher.queryValidateJobs(taskId);
            }

            if (validateJobs.isEmpty()) {
                return;
            }
            // 设置校验中的标志，用以判断校验任务是否还在执行中
            UpgradeMarker marker = Markers.validateMarker();
            marker.acquire(String.valueOf(taskId));
            // Jobs come grouped by category, and each category gets its own actuator. Each
            // actuator runs once on the thread pool under the name category_taskId, with the
            // request context carried along.
            for (Map.Entry<String, List<ValidateJob>> entry : validateJobs.entrySet()) {
                String category = entry.getKey();
                List<ValidateJob> jobs = entry.getValue();
                ValidateActuator actuator = new ValidateActuator(context, category, jobs);
                ThreadPools.executeOnceIncludeRequestContext(category + "_" + taskId, actuator);
            }
        }
    }

    /**
     * 更新整体校验进度
     */
    private void updateProgress(ProgressEvent e, int count, long taskId) {
        // 更新任务数量执行情况
        Map<String, String> info = ValidateDispatcher.queryCompleteValidateJobs(taskId);
        this.updateProgress(info, count);
        // 更新整体进度情况
        int progress = ValidateDispatcher.getTaskProgress(taskId);
        // Completion is judged by the dispatcher's overall percentage, not by the completed-job
        // count.
        if (progress >= FINISH_PROGRESS) {
            this.finishTask(e, taskId, count);
        } else {
            this.updateProgress(e, progress);
        }
    }

    /**
     * Works like the task-wide variant but is scoped to the given job ids, so a revalidation
     * measures only the jobs being rerun. Finishing still uses the whole task id.
     */
    private void updateProgress(ProgressEvent e, int count, long taskId, List<Long> jobIds) {
        // 更新任务数量执行情况
        Map<String, String> info = ValidateDispatcher.queryCompleteValidateJobs(jobIds);
        this.updateProgress(info, count);
        // 更新整体进度情况
        int progress = ValidateDispatcher.getTaskProgress(jobIds);
        if (progress >= FINISH_PROGRESS) {
            this.finishTask(e, taskId, count);
        } else {
            this.updateProgress(e, progress);
        }
    }

    /**
     * 更新子任务完成进度
     */
    private void updateProgress(Map<String, String> info, int count) {
        CustomControl control = this.getControl("custom_detail");
        Map<String, Object> data = new HashMap<>(1);
        // The detail control receives the dispatcher's result value together with the current time
        // from TimeServiceHelper.
        data.put("result", info.get("result"));
        data.put("time", TimeServiceHelper.now());
        control.setData(data);
        // The completed count arrives as a string and is parsed to an int. The label changes only
        // while fewer than count jobs are done: for example, 3 of 5 shows "3/5" in progress, while
        // the completed text is written by finishTask.
        int completeCount = Integer.parseInt(info.get("count"));
        Label lblDesc = this.getControl("lbl_desc");
        if (completeCount < count) {
            lblDesc.setText(String.format(ResManager.loadKDString("%1$d/%2$d执行中", "UpgradeValidateProgressFormPlugin_3", "bos-mc-formplugin"), completeCount, count));
        }
    }

    /**
     * 更新整体校验进度控件
     */
    private void updateProgress(ProgressEvent e, int progress) {
        // Sets both the bar position and the percentage label; for example, 45 appears as "45%".
        e.setProgress(progress);
        Label lblProgress = this.getControl("lbl_progress");
        lblProgress.setText(progress + "%");
    }

    /**
     * Shows 100% and writes count/count as done, then tells the dispatcher the task finished. It
     * then stops the bar and releases the marker that validate acquired.
     */
    private void finishTask(ProgressEvent e, long taskId, int count) {
        this.updateProgress(e, FINISH_PROGRESS);
        Label lblDesc = this.getControl("lbl_desc");
        lblDesc.setText(String.format(ResManager.loadKDString("%1$d/%2$d执行完成", "UpgradeValidateProgressFormPlugin_4", "bos-mc-formplugin"), count, count));
        ValidateDispatcher.finishValidateTask(taskId);
        ProgressBar progressBar = this.getControl("progress_bar");
        progressBar.stop();
        // 如果校验完成，则释放校验中的标志
        UpgradeMarker marker = Markers.validateMarker();
        marker.release(String.valueOf(taskId));
    }

    /**
     * Sets the bar to 100 and turns the description red with a prompt to revalidate. It then
     * records the stop with the dispatcher and halts the bar.
     */
    private void stopTask(ProgressEvent e, long taskId) {
        this.updateProgress(e, FINISH_PROGRESS);
        Label lblDesc = this.getControl("lbl_desc");
        lblDesc.setText(ResManager.loadKDString("执行中断，请重新校验...", "UpgradeValidateProgressFormPlugin_5", "bos-mc-formplugin"));
        Map<String, Object> fc = new HashMap<>(1);
        fc.put("fc", "#FB2323");
        this.getView().updateControlMetadata("lbl_desc", fc);
        ValidateDispatcher.stopValidateTask(taskId);
        ProgressBar progressBar = this.getControl("progress_bar");
        progressBar.stop();
    }

    /**
     * Builds the context from the show parameters: envId as the cluster id, upgradeOption parsed
     * as a JSON object, dcIds for the data centers, path and product as JSON string arrays,
     * patchType parsed into PatchType, and cus_options as the custom file names.
     */
    private ValidateContext getContext() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long clusterId = (long) parameter.getCustomParam("envId");
        Map<String, Object> upgradeOptions = JSON.parseObject((String) parameter.getCustomParam("upgradeOption"));
        String dcIds = (String) parameter.getCustomParam("dcIds");
        List<String> paths = JSON.parseArray((String) parameter.getCustomParam("path"), String.class);
        List<String> products = JSON.parseArray((String) parameter.getCustomParam("product"), String.class);
        PatchType patchType = JSON.parseObject((String) parameter.getCustomParam("patchType"), PatchType.class);

        ValidateContext context = new ValidateContext(clusterId, upgradeOptions);
        context.initDataCenter(dcIds);
        context.initPatchInfo(patchType, paths, products);
        context.setCusFileNames((String) parameter.getCustomParam("cus_options"));
        return context;
    }

    /**
     * Both validate and onProgress reread these ids from the show parameter each time rather than
     * storing them in the model.
     */
    private List<Long> getRevalidateJobIds() {
        return (List<Long>) this.getView().getFormShowParameter().getCustomParam("revalidateJob");
    }
}
