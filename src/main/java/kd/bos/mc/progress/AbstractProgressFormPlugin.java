/*
 * Drives a progress-bar form whose work runs in run() and reports its progress through the page
 * cache. After data binding it shows the start text, starts the bar and calls run(). Each bar tick
 * then reads the cached progress and text, and once the cached value reaches 100 it stops the bar,
 * marks the task finished and closes the form, passing any cached return data to the parent.
 * Closing is refused until the cache shows the task both started and finished. Subclasses supply
 * run() and may replace the description setters.
 */
package kd.bos.mc.progress;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.cache.TaskCache;
import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 异步处理表单基类
 **/
public class AbstractProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Logger LOG = LoggerBuilder.getLogger(AbstractProgressFormPlugin.class);

    protected String                  startDesc;
    protected String                  finishedDesc;
    protected String                  stopConfirmTip;

    private static final String       BAR_PROGRESS      = "progress_bar";
    private static final String       LBL_DESC          = "lbl_desc";
    /**
     * Progress value treated as complete; any cached value at or above it ends the task.
     */
    private static final int          KEY_WHOLE_PROGRESS      = 100;

    @Override
    public void initialize() {
        super.initialize();
        // Descriptions are filled here so they are set before afterBindData and onProgress use
        // them.
        setStartDesc();
        setFinishedDesc();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(BAR_PROGRESS);
        // Registering here routes the bar's ticks to onProgress.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateProgressDesc(startDesc);
        startBar();
        // run() is empty here, so the work comes from a subclass; the bar is already started when
        // it is called.
        run();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        IPageCache cache = getPageCache();
        // On the first tick the cache is not yet marked started, so the bar is reset to 0 and the
        // start flag is set; later ticks show the cached progress.
        boolean isStart = TaskCache.isStart(cache);
        if (!isStart) {
            e.setProgress(0);
            updateProgressDesc(startDesc);

            TaskCache.setStart(cache);
        } else {
            int progress = TaskCache.getProgress(cache);
            // A cached 100 or 120 pins the bar at 100 and finishes; 40 shows 40, and the cached
            // text only if it is not blank, otherwise the label keeps its last text.
            if(progress >= KEY_WHOLE_PROGRESS) {
                e.setProgress(KEY_WHOLE_PROGRESS);
                updateProgressDesc(finishedDesc);
                finish();
            } else {
                e.setProgress(progress);
                String desc = TaskCache.getProgressDesc(cache);
                if (StringUtils.isNotBlank(desc)) {
                    updateProgressDesc(desc);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IPageCache cache = getPageCache();
        // A close is cancelled until the first tick has marked the task started and while it is
        // not finished; finish() sets the finished flag before calling close(), so that close goes
        // through.
        if(!TaskCache.isStart(cache)) {
            e.setCancel(true);
            return;
        }

        if(!TaskCache.isFinished(cache)) {
            e.setCancel(true);
            return;
        }
        // The cache is cleared only on a close that is allowed.
        TaskCache.clearCache(cache);
    }

    protected void run() {

    }

    protected void setStartDesc() {
        this.startDesc = ResManager.loadKDString("开始执行", "AbstractProgressFormPlugin_0",
            "bos-mc-formplugin", new Object[] {});
    }

    protected void setFinishedDesc() {
        this.finishedDesc = ResManager.loadKDString("执行完毕", "AbstractProgressFormPlugin_1",
            "bos-mc-formplugin", new Object[] {});
    }

    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // An interrupt is only logged, not rethrown, and the interrupt flag is not restored;
            // the sleep simply ends early.
            LOG.error("{}:{}", AbstractProgressFormPlugin.class.getName(), ex.getMessage());
        }
    }

    private void finish() {
        stopBar();
        // This must come before close(), or beforeClosed would cancel the close.
        TaskCache.setFinished(getPageCache());
        // Pauses 250 ms between showing the finished state and closing.
        sleep(250);
        close();
    }

    private void startBar() {
        ProgressBar progressBar = this.getControl(BAR_PROGRESS);
        progressBar.start();
    }

    private void stopBar() {
        ProgressBar progressBar = this.getControl(BAR_PROGRESS);
        progressBar.stop();
    }

    private void updateProgressDesc(String desc) {
        Label lblDesc = this.getControl(LBL_DESC);
        lblDesc.setText(desc);
    }

    private void returnToParent() {
        // Return data is held as a JSON string; it is parsed into a map and sent to the parent
        // only when not blank.
        String returnData = TaskCache.getReturnData(getPageCache());
        if(StringUtils.isNotBlank(returnData)) {
            Map<String, Object> result = SerializationUtils.fromJsonString(returnData, Map.class);
            this.getView().returnDataToParent(result);
        }
    }

    protected void close() {
        // Data goes to the parent before the view closes.
        returnToParent();
        getView().close();
    }

}
