/*
 * Runs a long data-center job in the background while this dialog polls it and shows its progress;
 * the job is either creating the center's databases or synchronizing organizations, languages,
 * time zones, the super admin and the licence encryption scheme. The background task and the
 * dialog share a distributed cache, keyed by center id and operation, that holds an appended log,
 * a percentage and a final result. afterCreateNewData stores the operation and center id, clears
 * old keys, starts the progress bar and launches the task. Each onProgress tick reads the cache
 * into the label and bar, and stops the bar once a result exists. beforeClosed refuses to close
 * until that result has been written.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.license.LicenceSchemeInit;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class MessageBoxDialogPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String BAR_PROGRESS = "progressbarap";
	private static final String LABEL_MESSAGE = "message";
	private static final String CACHE_OPERATION = "CACHE_OPERATION";
	private static final String CACHE_START = "CACHE_START";
	private static final String CACHE_PROGRESS = "CACHE_PROGRESS";
	/**
	 * Shared across servers, so every key built below includes the center id to keep dialogs for
	 * different centers apart.
	 */
	private static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(MessageBoxDialogPlugin.class.getSimpleName());
	private static final String CENTER_ID = "centerid";
    private static final Logger LOGGER = LoggerBuilder.getLogger(MessageBoxDialogPlugin.class);

    @Override
    public void registerListener(EventObject e) {
    	// Registering here makes the bar call onProgress on each tick once start() is called in
    	// afterCreateNewData.
    	ProgressBar progressBar = this.getControl(BAR_PROGRESS);
    	progressBar.addProgressListener(this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // An absent result means the background task has not finished; a result of "false" still
        // counts as finished, so a failed run can be closed.
        String result = CACHE.get(this.getResultCacheKey());
        if (StringUtils.isEmpty(result)) {
        	this.getView().showTipNotification(ResManager.loadKDString("当前操作进行中，无法关闭！", "MessageBoxDialogPlugin_0", "bos-mc-formplugin", new Object[0]), 3000);
            e.setCancel(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> map = new HashMap<>();
		map.put("scrollBottom", Boolean.TRUE);
        this.getView().updateControlMetadata("flexpanelap1", map);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String operation = (String) fsp.getCustomParam("operation");
        String json = (String) fsp.getCustomParam("datacenter");
        // The operation and center id must be stored before the key helpers below run, since every
        // cache key is built from them.
        this.getPageCache().put(CACHE_OPERATION, operation);
        DataCenter dc = SerializationUtils.fromJsonString(json, DataCenter.class);
        this.getModel().setValue(CENTER_ID, dc.getCenterId());

        // Clears keys left by an earlier run on the same center, so the first tick does not see an
        // old result and close the dialog too early.
        CACHE.remove(getMessageCacheKey());
        CACHE.remove(getResultCacheKey());
        CACHE.remove(getProgressCacheKey());
        ProgressBar progressBar = this.getControl(BAR_PROGRESS);
        progressBar.start();
        Label label = this.getControl(LABEL_MESSAGE);
        label.setText(this.getWaitingMessage());
        // Each value is checked on its own; any other operation starts no task, so no result is
        // written and beforeClosed keeps refusing to close.
        if ("exeDataCenter".equals(operation)) {
            ThreadPools.executeOnceIncludeRequestContext(operation, () -> this.executeDataCenter(dc));
        }
        if ("exeSynchronizationAuto".equals(operation)) {
            // The automatic variant is the only one that also resets the licence key;
            // exeOnlyAdminPhone synchronizes just the super admin.
            ThreadPools.executeOnceIncludeRequestContext(operation, () -> this.synchronizeDataCenter(dc, true, true, true, true, true));
        }
        if ("exeSynchronization".equals(operation)) {
            ThreadPools.executeOnceIncludeRequestContext(operation, () -> this.synchronizeDataCenter(dc, true, true, true, true, false));
        }
		if ("exeOnlyAdminPhone".equals(operation)) {
            ThreadPools.executeOnceIncludeRequestContext(operation, () -> this.synchronizeDataCenter(dc, false, false, false, true, false));
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        String centerId = (String) this.getModel().getValue(CENTER_ID);
        String operation = this.getPageCache().get(CACHE_OPERATION);
        ProgressBar progressBar = this.getControl(BAR_PROGRESS);
        // The label is rebuilt on every tick from the whole cached log plus one status line, and
        // that status line is never stored.
        String messageCache = CACHE.get(this.getMessageCacheKey());
        if (StringUtils.isEmpty(messageCache)) {
            messageCache = StringUtils.getEmpty();
        }
        StringBuilder message = new StringBuilder(messageCache);
        String result = CACHE.get(this.getResultCacheKey());
        if (StringUtils.isNotEmpty(result)) {
            progressBar.stop();
            // Writes 100 before the percentage is read below, so the final tick shows 100%
            // whatever the last step stored.
            this.setProgressPercentage(100);
            boolean success = Boolean.parseBoolean(result);
            // Both "exeSynchronizationAuto" and "exeSynchronization" match this prefix, so only a
            // successful synchronization marks the center as synchronized.
            if (success && operation.startsWith("exeSynchronization")) {
                DataCenterService.updateHasSynchronized(Long.parseLong(centerId), "1");
            }
            message.append('\n');
            message.append(getProgressLog(success ? ResManager.loadKDString("执行成功！", "MessageBoxDialogPlugin_1", "bos-mc-formplugin", new Object[0]) : ResManager.loadKDString("执行失败，请查看对应日志！", "MessageBoxDialogPlugin_2", "bos-mc-formplugin", new Object[0])));
            if (!success) {
            	this.getView().showMessage(ResManager.loadKDString("执行过程出现错误，请查看日志！", "MessageBoxDialogPlugin_3", "bos-mc-formplugin", new Object[0]));
            } else {
            	this.getView().showSuccessNotification(ResManager.loadKDString("执行成功！", "MessageBoxDialogPlugin_1", "bos-mc-formplugin", new Object[0]), 5000);
            }
        } else {
            message.append('\n');
            // The waiting line carries the elapsed seconds and is replaced on each tick instead of
            // piling up.
            message.append(this.getWaitingMessage());
        }

        String percentCache = CACHE.get(getProgressCacheKey());
        // Before any step has stored a percentage the bar shows 5% rather than 0%.
        int percent = StringUtils.isEmpty(percentCache) ? 5 : Integer.parseInt(percentCache);
        evt.setProgress(percent);
        evt.setText(percent + "%");

        Label label = this.getControl(LABEL_MESSAGE);
        label.setText(message.toString());

		this.getView().executeClientCommand("panelScrollBottom", new Object[] { "flexpanelap1" });
    }

    private void synchronizeDataCenter(DataCenter dc, boolean syncOrg, boolean syncLang, boolean syncTimezone,
			boolean syncAdmin, boolean resetLicenceKey) {
        // A missing system database is reported as a failure and returns without throwing, so the
        // catch block and its operation log entry are skipped.
        DataBase db = DbSourceService.getSysDbSource(dc.getDataBaseList());
        if (Objects.isNull(db)) {
            this.setProgressMessage(getProgressLog(ResManager.loadKDString("未配置系统库(sys)，请先配置完整再重试", "MessageBoxDialogPlugin_4", "bos-mc-formplugin", new Object[0])));
            this.setProgressResult(false);
            return;
        }
        try {
            this.setProgressMessage(getProgressLog(ResManager.loadKDString("开始数据中心同步数据......", "MessageBoxDialogPlugin_5", "bos-mc-formplugin", new Object[0])));
            Tenant tenant = TenantService.getTenantByTenantID(dc.getTenantId());
            // Throwing sends this case through the catch block, which writes the error log, the
            // operation log entry and a false result.
            if (Objects.isNull(tenant)) {
            	// 所属租户信息不存在
                throw new Exception(ResManager.loadKDString("所属租户信息不存在", "MessageBoxDialogPlugin_6", "bos-mc-formplugin", new Object[0]));
            }

			// An exception from any step stops the steps after it and ends in the catch block
			// below.
			synchronizeDataCenter(tenant, dc, db, syncOrg, syncLang, syncTimezone, syncAdmin, resetLicenceKey);
            this.setProgressMessage(getProgressLog(ResManager.loadKDString("数据中心同步数据完成！", "MessageBoxDialogPlugin_7", "bos-mc-formplugin", new Object[0])));
            Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("同步数据中心", "MessageBoxDialogPlugin_8", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("数据中心[%s]同步成功。", "MessageBoxDialogPlugin_9", "bos-mc-formplugin", new Object[0]), dc.getDcName()));
            this.setProgressResult(true);
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            this.setProgressMessage(getProgressLog(String.format(ResManager.loadKDString("同步失败：%s", "MessageBoxDialogPlugin_10", "bos-mc-formplugin", new Object[0]), ex.getMessage())));
            Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("同步数据中心", "MessageBoxDialogPlugin_8", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("数据中心[%1$s]同步失败：%2$s", "MessageBoxDialogPlugin_11", "bos-mc-formplugin", new Object[0]), dc.getDcName(), ex.getMessage()));
            this.setProgressResult(false);
        }
    }

	/**
	 * 每次同步任务（如同步组织）进度提升到当前任务最后一刻，那么下次任务则从当前任务最后一刻开始同步。
	 * 当前同步器，进度提升步长分别为：30, 45, 60, 75, 90, 100。
	 *
	 * @param tenant 租户信息
	 * @param dataCenter 数据中心
	 * @param db 数据库
	 * @param syncOrg 是否同步组织
	 * @param syncLang 是否同步语种
	 * @param syncTimezone 是否同步时区
	 * @param syncAdmin 是否同步管理员
	 * @param resetLicenceKey 是否重置激活码加密方案
	 */
	public void synchronizeDataCenter(Tenant tenant, DataCenter dataCenter, DataBase db,
			boolean syncOrg, boolean syncLang, boolean syncTimezone, boolean syncAdmin, boolean resetLicenceKey) {
		// 构造后续同步需要使用的信息
		Map<String, String> baseMap = SyncDataCenterUpdater.createBaseInfo(tenant, dataCenter, db);
		// 该字段值不为false时需要同步云之家
		String isyzjenable = baseMap.get("isyzjenable");
		// Cloud sync is turned off only when the base info value equals the string CommonUtils
		// gives for false; any other value turns it on.
		boolean needYZJ = !CommonUtils.getBooleanValue(false).equals(isyzjenable);

		if (syncOrg) {
			String msg = SyncDataCenterUpdater.synchronizeYzjAndOrg(baseMap, needYZJ, dataCenter.isSynchronize());
			updateProgress(msg, 30);
		}

		if (syncLang) {
			String msg = SyncDataCenterUpdater.synchronizeLanguage(baseMap, tenant);
			updateProgress(msg, 45);
		}

		if (syncTimezone) {
			String msg = SyncDataCenterUpdater.synchronizeTimezone(baseMap, tenant);
			updateProgress(msg, 60);
		}

		if (syncAdmin) {
			String msg = SyncDataCenterUpdater.synchronizeSuperAdmin(baseMap, dataCenter);
			updateProgress(msg, 75);
		}

		if (resetLicenceKey) {
			// 重置激活码加密方案
			DynamicObject cluster = tenant.getCluster();
			// The cluster's primary key selects the microservice URL that LicenceSchemeInit calls
			// with the tenant's bill number and the center id.
			long clusterId = DynamicObjectUtils.getPkValue(cluster);
			String serviceUrl = EnvironmentService.getMserviceUrl(clusterId);
			LicenceSchemeInit init = new LicenceSchemeInit(serviceUrl, tenant.getBillNo(), dataCenter.getCenterId());
			JSONObject result = init.initializeLicenceEncryptionScheme();
			updateProgress(result.getString("msg"), 90);
		}
	}

	private void updateProgress(String msg, int progress) {
		// A step that returns an empty message neither logs nor moves the bar, so onProgress keeps
		// showing the previous percentage.
		if (StringUtils.isNotEmpty(msg)) {
			this.setProgressMessage(getProgressLog(msg));
			this.setProgressPercentage(progress);
		}
	}

    private void executeDataCenter(DataCenter dc) {
        try {
            // The two method references let createDataBases append log lines and set the
            // percentage through the same cache keys that onProgress reads.
            DbExecHelper.createDataBases(dc.getDataBaseList(), this::setProgressMessage, this::setProgressPercentage);
            Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("提交建库", "MessageBoxDialogPlugin_12", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("数据中心[%s]提交建库成功。", "MessageBoxDialogPlugin_13", "bos-mc-formplugin", new Object[0]), dc.getDcName()));
            this.setProgressResult(true);
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            this.setProgressMessage(getProgressLog(String.format(ResManager.loadKDString("执行过程出现异常：%s", "MessageBoxDialogPlugin_14", "bos-mc-formplugin", new Object[0]), ex.getMessage())));
            Tools.addLog("mc_datacenter_entity", ResManager.loadKDString("提交建库", "MessageBoxDialogPlugin_12", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("数据中心[%1$s]建库失败：%2$s", "MessageBoxDialogPlugin_15", "bos-mc-formplugin", new Object[0]), dc.getDcName(), ex.getMessage()));
            this.setProgressResult(false);
        }
    }

    /**
     * The percentage key is kept per operation and center.
     */
    private void setProgressPercentage(int percent) {
        CACHE.put(getProgressCacheKey(), String.valueOf(percent));
    }

    private String getProgressCacheKey() {
        // For example, the operation "exeDataCenter" gives
        // "CACHE_PROGRESS_<centerid>_exeDataCenter".
        return String.format("%s_%s_%s", CACHE_PROGRESS, this.getModel().getValue(CENTER_ID), this.getPageCache().get(CACHE_OPERATION));
    }

    /**
     * Reading, appending and writing back is done under this instance's lock, so two calls on the
     * same plugin cannot drop each other's line.
     */
    private synchronized void setProgressMessage(String log) {
        LOGGER.info(log);
        String cacheKey = getMessageCacheKey();
        String message = CACHE.get(cacheKey);
        // The first line is stored without a leading newline.
        if (StringUtils.isEmpty(message)) {
            message = log;
        } else {
            message = message + "\n" + log;
        }
        CACHE.put(cacheKey, message);
    }

    private String getMessageCacheKey() {
        // Unlike the progress and result keys this one leaves out the operation, so all operations
        // on one center write to the same log.
        return String.format("CACHE_MESSAGE_%s", this.getModel().getValue(CENTER_ID));
    }

    private String getWaitingMessage() {
        String msg = getProgressLog(ResManager.loadKDString("正在执行，请稍候......", "MessageBoxDialogPlugin_16", "bos-mc-formplugin", new Object[0]));
        // The first call, made from afterCreateNewData, stores the start time; later ticks measure
        // from it. For example, 12,500 ms elapsed gives "(12s)" because of integer division.
        String startTime = this.getPageCache().get(CACHE_START);
        if (StringUtils.isEmpty(startTime)) {
            startTime = String.valueOf(System.currentTimeMillis());
            this.getPageCache().put(CACHE_START, startTime);
        }
        long elapsed = System.currentTimeMillis() - Long.parseLong(startTime);
        return msg + String.format("(%ss)", elapsed / 1000);
    }

    private static String getProgressLog(String msg) {
        // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
        // shared between the background task and the UI ticks; the time uses the server's default
        // zone.
        return String.format("%s: %s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis()), msg);
    }

    private void setProgressResult(boolean success) {
        // Stored as "true" or "false"; any non-empty value ends the polling in onProgress and
        // allows the dialog to close.
        CACHE.put(this.getResultCacheKey(), String.valueOf(success));
    }

    private String getResultCacheKey() {
        String operation = this.getPageCache().get(CACHE_OPERATION);
        // The result key comes from the upper-cased operation and the center id, e.g.
        // "exeDataCenter" gives "CACHE_RESULT_EXEDATACENTER_<centerid>". The operation must
        // already be in the page cache, or toUpperCase throws.
        return String.format("CACHE_RESULT_%s_%s", operation.toUpperCase(), this.getModel().getValue(CENTER_ID));
    }
}
