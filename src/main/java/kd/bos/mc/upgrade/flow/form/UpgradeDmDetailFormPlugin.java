/*
 * Shows the upgrade log list and the stage status of one data center within one upgrade run.
 * initialize reads the run id, data center id and process code from the show parameters and
 * attaches listeners to the dm_logs list and the progress bar. afterCreateNewData then fills the
 * labels and starts or stops the bar. Each bar tick and the refresh operation query UpdateService
 * again, update the labels, reload the list, and stop the bar once the status is final.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.io.FilenameUtils;

/**
 * 数据中心升级详情
 *
 */
public class UpgradeDmDetailFormPlugin extends AbstractFormPlugin implements SetFilterListener {

	private long updateId;
	private long dcId;
	private String processCode;

	@Override
	public void initialize() {
		super.initialize();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();
		// A missing key yields 0, so the list filter then matches run id 0.
		this.updateId = (Long) customParams.getOrDefault("updateId", 0L);
		this.dcId = (Long) customParams.getOrDefault("dcId", 0L);
		// A missing key gives an empty string, which setFilter treats as no process restriction.
		this.processCode = String.valueOf(customParams.getOrDefault("progressCode", ""));

		// Listeners are attached only after the ids are read, because setFilter and the progress
		// callback depend on these fields.
		registerListener();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Labels are filled first, then the status lookup decides whether the progress bar runs.
		initializeDcAndTenant();
		initializeStatus();
	}

	/**
	 * Rows must match both the run and the data center. The process code narrows the list only
	 * when it is non-blank and is not the whole data-center-update code, so that code lists every
	 * process. Rows are ordered by id.
	 */
	public void setFilter(SetFilterEvent e) {
		QFilter filter = new QFilter("excutenumber", "=", updateId);
		filter.and("datacenterid", "=", dcId);
		if (StringUtils.isNotBlank(processCode) && !ProcessCode.DATACNETER_UPDATE.getProcessCode().equals(processCode)) {
			filter.and("processcode", "=", processCode);
		}
		e.getQFilters().add(filter);
		e.setOrderBy("id");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		switch (opKey) {
			case "refresh": this.updateStatus();
					break;
			case "detail": this.showDetail();
					break;
			default:
					break;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 返回数据中心id
		getView().returnDataToParent(dcId);
	}

	/**
	 * Runs for each cell being packaged. Only text columns are handled: costtime and scriptname
	 * get computed display values, and all other columns keep their stored text.
	 */
	private void packageData(PackageDataEvent e) {
		Object source = e.getSource();
		if (source instanceof TextColumnDesc) {
			DynamicObject row = e.getRowData();
			String key = ((TextColumnDesc) source).getKey();
			switch (key) {
				case "costtime": setCostTime(e, row); break;
				case "scriptname": setScriptName(e, row); break;
				default: break;
			}
		}
	}

	/**
	 * Runs after each list binding. Each row on the current list gets its state cell colored by
	 * mapping the row's bill status through DMStatusEnum.
	 */
	private void setCellStyle(EventObject e) {
		// 设置状态的颜色
		BillList list = getControl("dm_logs");
		ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
		if (rows == null || rows.isEmpty()) { return; }
		List<CellStyle> styles = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			String status = row.getBillStatus();
			DMStatusEnum dmStatus = DMStatusEnum.getByName(status);
			CellStyle style = new CellStyle();
			style.setRow(row.getRowKey());
			style.setFieldKey("state");
			style.setForeColor(dmStatus.getColor());
			styles.add(style);
		}
		list.setCellStyle(styles);
	}

	// 设置耗时
	private void setCostTime(PackageDataEvent e, DynamicObject row) {
		// Example: start 10:00:00 with no finish time, and now is 10:01:30, so 90000 ms is passed
		// to formatTime.
		Date startTime = row.getDate("starttime");
		if (startTime == null) {
			// 尚未执行
			e.setFormatValue(ResManager.loadKDString("0时0分0秒", "UpgradeDmDetailFormPlugin_0", "bos-mc-formplugin"));
			return;
		}

		// A task that has started but not finished is measured up to the current server time, so
		// its value grows on each refresh.
		Date finishTime = row.getDate("finishtime");
		if (finishTime == null) {
			// 未完成
			finishTime = TimeServiceHelper.now();
		}
		// 计算耗时并格式化时间
		String costTime = CommonUtils.formatTime(finishTime.getTime() - startTime.getTime());
		e.setFormatValue(costTime);
	}

	// 只显示脚本名称, 隐藏脚本路径
	private void setScriptName(PackageDataEvent e, DynamicObject row) {
		String originalValue = row.getString("scriptname");
		// Keeps the text after the last slash or backslash, for example "a/b/c.sql" becomes
		// "c.sql".
		String newValue = FilenameUtils.getName(originalValue);
		e.setFormatValue(newValue);
	}

	private void refresh() {
		BillList list = getControl("dm_logs");
		list.refresh();
	}

	// 展示详情
	private void showDetail() {
		BillList list = getControl("dm_logs");
		// When no row is selected this is null and nothing opens. Otherwise the row's primary key
		// is passed as the taskid query value.
		ListSelectedRow row = list.getCurrentSelectedRowInfo();
		Optional.ofNullable(row)
				.ifPresent(x -> {
					String url = String.format("mcLogDetail.html?taskid=%s", x.getPrimaryKeyValue());
					this.getView().openUrl(url);
		});
	}

	private void registerListener() {
		BillList list = getControl("dm_logs");
		list.addSetFilterListener(this);
		list.addPackageDataListener(this::packageData);
		list.addAfterBindDataListener(this::setCellStyle);

		ProgressBar progressBar = getControl("dc_progress_bar");
		// Every progress tick re-queries the status, which also reloads the list.
		progressBar.addProgressListener(x -> updateStatus());
	}

	// 初始化数据中心和租户
	private void initializeDcAndTenant() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String dcName = String.valueOf(customParams.getOrDefault("dcName", ""));
		if (StringUtils.isNotBlank(dcName)) {
			Label lblDcName = this.getControl("lbl_dc_name");
			lblDcName.setText(dcName);
		}
		String tenant = String.valueOf(customParams.getOrDefault("tenantNumber", ""));
		if (StringUtils.isNotBlank(tenant)) {
			Label lblTenant = this.getControl("lbl_tenant");
			lblTenant.setText(tenant);
		}
		Label lblUpdateId = getControl("lbl_update_id");
		lblUpdateId.setText(String.valueOf(this.updateId));
	}

	// 初始化数据中心环节状态和进度条
	private void initializeStatus() {
		// A null or empty result falls back to NON_EXECUTION with 0 elapsed time, which leaves the
		// bar running if that status is not final.
		JSONObject log = UpdateService.getDataCenterStatus(this.updateId, this.dcId, this.processCode);
		String status = SegmentStatusEnum.NON_EXECUTION.name();
		long elapsedTime = 0L;
		if (log != null && !log.isEmpty()) {
			status = log.getString("status");
			elapsedTime = log.getLongValue("elapsedTime");
		}
		// 初始化进度条
		initializeProgressBar(status);
		// 设置状态
		updateStatus(status, CommonUtils.formatTime(elapsedTime));
	}

	// 更新环节状态
	private void updateStatus() {
		JSONObject log = UpdateService.getDataCenterStatus(this.updateId, this.dcId, this.processCode);
		// With no status record there is nothing to poll, so the bar stops and the labels and list
		// are left unchanged.
		if (log == null) {
			this.stop();
			return;
		}
		String status = log.getString("status");
		boolean ultimate = DMStatusEnum.getByName(status).getUltimate();
		// A final status stops polling, but the labels and list are still updated once more so the
		// last state is shown.
		if (ultimate) {
			this.stop();
		}
		String elapsedTime = CommonUtils.formatTime(log.getLongValue("elapsedTime"));
		updateStatus(status, elapsedTime);
		// 更新列表
		this.refresh();
	}

	private void updateStatus(String status, String elapsedTime) {
		// The label text and its color both come from SegmentStatusEnum. The color is applied
		// through the control metadata "fc" entry.
		SegmentStatusEnum segmentStatus = SegmentStatusEnum.getByName(status);
		// 设置状态
		Label lblStatus = this.getControl("lbl_status");
		lblStatus.setText(segmentStatus.getLabel());
		Map<String, Object> style = new HashMap<>(1);
		style.put("fc", segmentStatus.getColor());
		getView().updateControlMetadata("lbl_status", style);
		// 设置耗时
		Label lblTotalTime = this.getControl("lbl_total_time");
		lblTotalTime.setText(elapsedTime);
	}

	private void initializeProgressBar(String status) {
		// 初始化进度条状态
		boolean ultimate = DMStatusEnum.getByName(status).getUltimate();
		if (ultimate) {
			this.stop();
		} else {
			this.start();
		}
	}

	private void start() {
		ProgressBar progressBar = getControl("dc_progress_bar");
		progressBar.start();
	}

	private void stop() {
		ProgressBar progressBar = getControl("dc_progress_bar");
		progressBar.stop();
	}


}
