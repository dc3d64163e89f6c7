/*
 * Runs and displays one upgrade validation task whose id comes from the form's "taskId" custom
 * parameter. When new data is created, it queries the task's validation jobs grouped by category,
 * starts the "progress_bar" control and submits one actuator per category to a thread pool. The
 * form registers itself as that bar's progress listener, so each progress event reads the task's
 * percentage from ValidateDispatcher; at 100 or more it finishes the task and closes the view.
 * beforeClosed refuses to close while the task is incomplete unless isError was set, so every
 * error path sets isError before errorClose triggers the close.
 */
package kd.bos.mc.upgrade.validate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.validate.service.ValidateActuator;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 升级校验-执行进度动态表单插件
 */
@Deprecated
public class UpgradeValidateProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeValidateProgressFormPlugin.class);
    /**
     * Held per plugin instance, so each form keeps its own value. It is set when
     * no jobs are found or start-up throws, and beforeClosed then lets the form close before the
     * task completes.
     */
    boolean isError = false;

    /**
     * Registering here is what makes the bar deliver progress events to onProgress; without it the
     * form never reaches finish() except through an error.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl("progress_bar");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // The cast unboxes a Long custom parameter, so a missing taskId throws
            // NullPointerException, which the catch below turns into an error close.
            long taskId = getTaskId();
            // 查询校验项
            Map<String, List<ValidateJob>>  validateJobs = ValidateDispatcher.queryValidateJobs(taskId);
            if (validateJobs.isEmpty()) {
                LOG.error(ResManager.loadKDString("升级校验线程异常，原因：未查到升级校验项。", "UpgradeValidateProgressFormPlugin_6", "bos-mc-formplugin"));
                // isError must be set before errorClose, because errorClose closes the view and
                // beforeClosed would otherwise cancel the close of an unfinished task.
                isError = true;
                errorClose();
                return;
            }

            this.start();
            validate(taskId, validateJobs);
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("升级校验线程异常，原因：", "UpgradeValidateProgressFormPlugin_7", "bos-mc-formplugin") +
                    ExceptionUtils.getExceptionStackTraceMessage(ex));
            isError = true;
            errorClose();
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        long taskId = getTaskId();
        // 获取升级进度
        int progress = ValidateDispatcher.getTaskProgress(taskId);
        // Any value of 100 or more counts as done; below that the event carries the dispatcher's
        // value, e.g. 40 shows as 40%.
        if (progress >= 100) {
            // 完成校验，结束校验任务
            ValidateDispatcher.finishValidateTask(taskId);
            this.finish();
        } else {
            e.setProgress(progress);
            this.updateProgressDesc(ResManager.loadKDString("升级中", "UpgradeValidateProgressFormPlugin_8", "bos-mc-formplugin"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        long taskId = this.getTaskId();
        boolean isComplete = ValidateDispatcher.checkTaskStatus(taskId);
        // Closing is cancelled only when no error was recorded and the dispatcher reports the task
        // as not complete; a recorded error always lets the view close.
        if (!isError && !isComplete)  {
            this.getView().showTipNotification(ResManager.loadKDString("校验还未完成，暂时无法关闭界面。", "UpgradeValidateProgressFormPlugin_2", "bos-mc-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * Builds the context shared by every actuator from custom parameters. clusterId is unboxed, so
     * it must be present, and the patch type is deserialized from a JSON string.
     */
    private ValidateContext getValidateContext() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long clusterId = (Long)parameter.getCustomParam("clusterId");
        String path = (String)parameter.getCustomParam("path");
        String products = (String)parameter.getCustomParam("product");
        String strDcId = (String)parameter.getCustomParam("strDcId");
        Map<String, Object> executeSteps = (Map)parameter.getCustomParam("executeSteps");
        List<Long> dcIds = (List)parameter.getCustomParam("dcIds");
        PatchType patchType = SerializationUtils.fromJsonString((String)parameter.getCustomParam("patchType"), PatchType.class);
        ValidateContext context = new ValidateContext(clusterId, executeSteps);
        context.initDataCenter(dcIds, strDcId);
        context.initPatchInfo(patchType, path, products);
        return context;
    }

    /**
     * 执行前初始化
     */
    private void start() {
        // 1.初始化进度条
        ProgressBar progress = this.getControl("progress_bar");
        progress.start();
        progress.setPercent(1);
        this.updateProgressDesc(ResManager.loadKDString("开始升级", "UpgradeValidateProgressFormPlugin_9", "bos-mc-formplugin"));
    }

    /**
     * 执行完成
     */
    private void finish() {
        ProgressBar progress = this.getControl("progress_bar");
        progress.setPercent(100);
        this.updateProgressDesc(ResManager.loadKDString("升级完毕", "UpgradeValidateProgressFormPlugin_10", "bos-mc-formplugin"));
        this.getView().close();
    }

    private void updateProgressDesc(String text) {
        Label label = this.getControl("lbl_desc");
        label.setText(text);
    }

    /**
     * 开启多个线程执行校验逻辑
     * @param taskId 校验任务ID
     * @param validateJobs 按分类分组的校验项
     */
    private void validate(long taskId, Map<String, List<ValidateJob>> validateJobs){
        ValidateContext context = getValidateContext();
        // 异步线程池中执行
        for (Map.Entry<String, List<ValidateJob>> entry : validateJobs.entrySet()) {
            String category = entry.getKey();
            List<ValidateJob> jobs = entry.getValue();
            ValidateActuator actuator = new ValidateActuator(context, category, jobs);
            // 以"分类_任务ID"命名，携带请求上下文执行
            ThreadPools.executeOnceIncludeRequestContext(category + "_" + taskId, actuator);
        }
    }

    /**
     * 校验遇到错误，退出进度条
     */
    private void errorClose(){
        // 通知父页面校验出错
        getView().returnDataToParent("validate error");
        this.finish();
    }

    /**
     * Read from the custom parameters on every call rather than cached; a missing taskId throws
     * NullPointerException on unboxing.
     */
    private long getTaskId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
    }

}
