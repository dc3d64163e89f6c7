/*
 * Drives a three-tab pre-upgrade wizard for one cluster: big-table scan, upgrade-package selection
 * and execution-time estimate. Each tab hosts a child form opened inside a container panel, and
 * that child's page id is kept in the page cache under the tab key so later handlers can read its
 * data. Toolbar operations pass through afterDoOperation, which copies values from the child form
 * into the shared PreUpgradeContext, has the tab's AbstractPreUpgrade service validate conditions
 * read from the child and then execute, and finally switches tabs, starts a background job or
 * exports. Scan jobs report back through close callbacks that re-enable the toolbar buttons and
 * reload the finished bill.
 */
package kd.bos.mc.upgrade.pre;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.upgrade.flow.impl.UpgradePatchStep;
import kd.bos.mc.upgrade.pre.helper.PreUpgradeServiceHelper;
import kd.bos.mc.upgrade.pre.helper.ScanBigTableServiceHelper;
import kd.bos.mc.upgrade.pre.impl.AbstractPreUpgrade;
import kd.bos.mc.upgrade.pre.impl.EstimateTime;
import kd.bos.mc.upgrade.pre.impl.ScanBigTable;
import kd.bos.mc.upgrade.pre.impl.SelectPatch;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeEstimateTimeTask;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeScanTask;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeSteps;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Listens to its own tab control so that each tab selection opens the child form for that step.
 */
public class UpgradePreFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * The context of this form's cluster, made by afterCreateNewData for the envId being opened.
     * Every step, service and close callback below then reads and writes it.
     */
    private PreUpgradeContext context;
    /**
     * Built once when the class loads and shared by every instance of this form. activeTab reads
     * it to find the step before or after the current tab.
     */
    private static final PreUpgradeSteps steps = PreUpgradeServiceHelper.createPreUpgradeSteps();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // tabSelected is reached through this listener, so without it selecting a tab would open
        // no child form.
        Tab tab = this.getControl("tab");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long clusterId = (Long) showParameter.getCustomParam("envId");
        // The context is keyed by the envId custom parameter. The step setters, the services from
        // getService and the close callbacks all read or write this same object.
        context = new PreUpgradeContext(clusterId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 选中默认标签页
        Tab tab = this.getControl("tab");
        tab.selectTab("step_scan");
        tab.activeTab("step_scan");
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        // Every selection reopens the step's child form from scratch, and the new page id replaces
        // the cached one. Unknown tab keys are ignored.
        switch (tabKey) {
            case "step_scan":
                this.stepScan();
                break;
            case "step_patch":
                this.stepPatch();
                break;
            case "step_estimate_time":
                this.stepEstimateTime();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        // Close skips parameter copying, validation and execution entirely.
        if (StringUtils.equals(key, "close")) {
            return;
        }

        Tab tab = this.getControl("tab");
        String currentTab = tab.getCurrentTab();

        // 前置参数设置
        beforeSetParams(key, currentTab);

        // beforeSetParams only acts on the patch tab for the next operation. It writes the
        // selected paths, products and patch type into the context before validation runs, and the
        // service built here wraps that same context.
        AbstractPreUpgrade service = getService(currentTab);

        // Conditions are read fresh from the current child form. When validation fails, the
        // message is shown and the method returns, so afterSetParams, execute and any tab switch,
        // scan or export are all skipped.
        PreUpgradeResult validateResult = service.validate(key, this.getConditions(currentTab));
        if (!validateResult.isSuccess()) {
            this.getView().showErrorNotification(validateResult.getMessage());
            return;
        }

        // 后置参数设置
        this.afterSetParams(key, currentTab);

        // 业务逻辑执行
        service.execute(key);

        // 切换标签/导出/扫描，跳转到其他标签需要变更标签选择
        if (StringUtils.equals(key, "previous") || StringUtils.equals(key, "next")) {
            // The tab move happens after execute, so the service runs while the old tab is still
            // current.
            activeTab(key);
        } else {
            if (StringUtils.equals(key, "scan")) {
                // By this point afterSetParams has stored the scan or estimate task in the
                // context, which the dispatch methods read their job info from.
                this.scan(currentTab);
            } else if (StringUtils.equals(key, "export")) {
                this.export(currentTab);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Null return data means the job form was closed without a result. All three buttons that
        // scan() may have disabled are re-enabled.
        if (returnData == null) {
            // 关闭
            this.getView().setEnable(true, "btn_previous", "btn_next", "btn_export");
            return;
        }
        String actionId = e.getActionId();
        // Action ids other than the two scan callbacks are ignored.
        switch (actionId) {
            case "sqlScanCloseCallBack":
                bigTableScanClosed(returnData);
                break;
            case "estimateTimeScanCloseCallBack":
                estimateTimeScanClosed(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Buttons are re-enabled whenever the return data is a map, even when the task info is blank
     * or the task has not ended. The success message and the reload happen only for an ended task
     * whose data is non-blank.
     */
    private void bigTableScanClosed(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            String taskInfoStr = (String)result.get("taskinfo");
            this.getView().setEnable(true, "btn_previous", "btn_next", "btn_export");
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    if (StringUtils.isNotBlank(data)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("大表任务扫描成功。", "UpgradePreFormPlugin_3", "bos-mc-formplugin"));

                        Tab tab = this.getView().getControl("tab");
                        String currentTab = tab.getCurrentTab();
                        // When step_scan is already current, tabSelected is called directly so
                        // that stepScan looks up the cluster's scan task id again and opens that
                        // bill in edit mode if an id exists. Otherwise the step_scan tab is
                        // activated.
                        if (currentTab.equals("step_scan")) {
                            this.tabSelected(new TabSelectEvent(tab, "step_scan"));
                        } else {
                            tab.activeTab("step_scan");
                        }

                        getView().sendFormAction(this.getView());
                    }
                }
            }
        }
    }

    /**
     * Handles the close of the estimate-time job form that estimateTimeScan dispatched.
     */
    private void estimateTimeScanClosed(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            String taskInfoStr = (String)result.get("taskinfo");
            // Only previous and export are re-enabled here, which matches what scan() disables on
            // this tab. updateView keeps btn_next hidden on this step.
            this.getView().setEnable(true, "btn_previous", "btn_export");
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    if (StringUtils.isNotBlank(data)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("执行时间预估任务执行成功。", "UpgradePreFormPlugin_4", "bos-mc-formplugin"));

                        // 刷新单据
                        this.stepEstimateTime(context.getEstimateTimeTask().getPkId());
                    }
                }
            }
        }
    }

    /**
     * 导出
     */
    private void export(String tabKey) {
        // Runs the child form's exportentry operation. On the patch tab, and on any other tab key,
        // nothing is exported.
        if ("step_scan".equals(tabKey)) {
            IFormView scanView = getScanView();
            scanView.invokeOperation("exportentry");
            getView().sendFormAction(scanView);
        } else if ("step_estimate_time".equals(tabKey)) {
            IFormView estimateTimeView = getEstimateTimeView();
            estimateTimeView.invokeOperation("exportentry");
            getView().sendFormAction(estimateTimeView);
        }
    }

    /**
     * 大表任务扫描/执行时间预估任务扫描
     */
    private void scan(String tabKey) {
        // Disables buttons while the job runs. Only the close callbacks turn them back on.
        if ("step_scan".equals(tabKey)) {
            this.getView().setEnable(false, "btn_next", "btn_export");
            bigTableScan();
        } else if ("step_estimate_time".equals(tabKey)) {
            this.getView().setEnable(false, "btn_previous", "btn_export");
            estimateTimeScan();
        }
    }

    /**
     * The callback id sqlScanCloseCallBack brings the job form's close back through closedCallBack
     * to bigTableScanClosed.
     */
    private void bigTableScan() {
        // 设置回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "sqlScanCloseCallBack");

        // 任务调度
        JobFormInfo jobFormInfo = context.getScanBigTableTaskInfo();
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * Same pattern as bigTableScan, except that the callback id routes the close to
     * estimateTimeScanClosed.
     */
    private void estimateTimeScan() {
        // 设置回调
        CloseCallBack closeCallBack = new CloseCallBack(this,"estimateTimeScanCloseCallBack");

        // 任务调度
        JobFormInfo jobFormInfo = context.getEstimateTimeTaskInfo();
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * 步骤1：大表扫描
     */
    private void stepScan() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long clusterId = (Long) showParameter.getCustomParam("envId");
        // envId is read again from the show parameters rather than from the context. A null scan
        // id sends the form down the ADDNEW path, and any other value opens that bill in edit
        // mode.
        Long scanId = ScanBigTableServiceHelper.getScanTaskId(clusterId);

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_scan_big_table");
        if (Objects.isNull(scanId)) {
            // 需要创建单据
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
            parameter.setStatus(OperationStatus.ADDNEW);
        } else {
            // 已经存在单据
            parameter.setPkId(scanId);
            parameter.setBillStatus(BillOperationStatus.EDIT);
            parameter.setStatus(OperationStatus.EDIT);
        }

        // 设置容器
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_scan");

        // 设置自定义参数
        parameter.getCustomParams().putAll(showParameter.getCustomParams());

        // 打开单据
        this.getPageCache().put("step_scan", parameter.getPageId());
        // The page id is cached before the form is shown so that getScanView can later find this
        // child view. Each reopening overwrites the cached id.
        this.getView().showForm(parameter);

        // 更新按钮显示状态
        updateView("step_scan");
    }

    /**
     * 步骤2：升级包选择
     */
    private void stepPatch() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade_patch");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_patch");

        // 设置自定义参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The patch form receives the wizard's own custom parameter map, which includes envId.
        parameter.setCustomParams(showParameter.getCustomParams());

        this.getPageCache().put("step_patch", parameter.getPageId());
        this.getView().showForm(parameter);

        // 更新按钮显示状态
        updateView("step_patch");
    }

    /**
     * 步骤3：执行时间预估（新增）
     */
    private void stepEstimateTime() {
        // This overload always opens a blank estimate bill. The overload that takes a task id
        // opens an existing bill once a job has finished.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_estimate_time");

        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.setStatus(OperationStatus.ADDNEW);

        // 设置容器
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_estimate_time");

        // 设置自定义参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        parameter.getCustomParams().putAll(showParameter.getCustomParams());

        // 打开单据
        this.getPageCache().put("step_estimate_time", parameter.getPageId());
        this.getView().showForm(parameter);

        // 更新按钮显示状态
        updateView("step_estimate_time");
    }

    /**
     * 步骤3：执行时间预估（查看）
     */
    private void stepEstimateTime(long taskId) {
        // Opens the given estimate task in edit mode. Called only after the estimate job reports
        // success.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_estimate_time");

        parameter.setPkId(taskId);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.setStatus(OperationStatus.EDIT);

        // 设置容器
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_estimate_time");

        // 设置自定义参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        parameter.getCustomParams().putAll(showParameter.getCustomParams());

        // 打开单据
        this.getPageCache().put("step_estimate_time", parameter.getPageId());
        this.getView().showForm(parameter);

        // 更新按钮显示状态
        updateView("step_estimate_time");
    }

    /**
     * Each case sets only the buttons it lists, and any other button keeps its last visibility.
     * For example, step_scan leaves btn_next and btn_export as they were.
     */
    private void updateView(String currentTab) {
        switch (currentTab) {
            case "step_scan":
                this.getView().setVisible(false, "btn_previous");
                this.getView().setVisible(true, "btn_exit", "btn_scan");
                break;
            case "step_patch":
                this.getView().setVisible(false, "btn_scan", "btn_export");
                this.getView().setVisible(true, "btn_exit", "btn_previous", "btn_next");
                break;
            case "step_estimate_time":
                this.getView().setVisible(false, "btn_next");
                this.getView().setVisible(true, "btn_exit", "btn_previous", "btn_export", "btn_scan");
                break;
            default:
                break;
        }
    }

    /**
     * 切换标签
     */
    private void activeTab(String op) {
        Tab tab = this.getControl("tab");
        String currentTab = tab.getCurrentTab();
        // Neighbours come from the shared step chain. At either end of the chain, getPrevious or
        // getNext returns null and the tab stays where it is.
        PreUpgradeSteps.PreUpgradeStep currentStep = steps.findStep(currentTab);

        switch (op) {
            case "previous":
                PreUpgradeSteps.PreUpgradeStep previous = currentStep.getPrevious();
                if (Objects.nonNull(previous)) {
                    tab.activeTab(previous.getStepName());
                }
                break;
            case "next":
                PreUpgradeSteps.PreUpgradeStep next = currentStep.getNext();
                if (Objects.nonNull(next)) {
                    tab.activeTab(next.getStepName());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes the selected data centers and the scan bill's status to the scan service's validate
     * under the keys select_dc and scan_status.
     */
    private void setScanCondition(Map<String, Object> conditions) {
        IFormView scanView = getScanView();
        DynamicObject scanEntity = scanView.getModel().getDataEntity(true);

        // 选择的数据中心
        DynamicObjectCollection datacenters = scanEntity.getDynamicObjectCollection("datacenters");
        conditions.put("select_dc", datacenters);

        // 扫描任务状态
        String status = scanEntity.getString("status");
        conditions.put("scan_status", status);
    }

    private void setPatchCondition(Map<String, Object> conditions) {
        IFormView patchView = getPatchView();
        String prefix = getPatchPrefix(patchView);
        // The count is the number of selected grid rows in the patch form's active sub-tab.
        // Selecting rows 0 and 3, for example, gives patch_select_count 2.
        int[] rows = getSelectPatchRows(patchView, prefix);

        // 已选升级包数量
        conditions.put("patch_select_count", rows.length);
    }

    private void setEstimateTimeCondition(Map<String, Object> conditions) {
        IFormView estimateTimeView = getEstimateTimeView();
        DynamicObject estimateTimeEntity = estimateTimeView.getModel().getDataEntity(true);

        // 执行时间预估任务状态
        String status = estimateTimeEntity.getString("status");
        conditions.put("estimate_time_status", status);
    }

    /**
     * 设置升级包信息
     */
    private void setPatchInfo(String op) {
        // Going back clears the patch info in the context. Going forward keeps it, because
        // setPatchParams has already filled in paths, products and type.
        switch (op) {
            case "previous":
                context.setPatchInfo(null);
                break;
            case "next":
                break;
            default:
                break;
        }
    }

    /**
     * 设置升级包参数
     */
    private void setPatchParams(String op) {
        // Only the next operation copies the patch selection. For example, prefix v_ with selected
        // rows [0, 2] reads v_path and v_products from rows 0 and 2 of v_entity, and the type
        // becomes PatchType(2) with root sign v.
        switch (op) {
            case "next":
                IFormView patchView = getPatchView();
                DynamicObject patchEntity = patchView.getModel().getDataEntity(true);

                String prefix = getPatchPrefix(patchView);
                PatchType patchType = getPatchType(prefix);
                int[] rows = getSelectPatchRows(patchView, prefix);
                int length = rows.length;
                List<String> paths = new ArrayList<>(length);
                List<String> products = new ArrayList<>(length);
                DynamicObjectCollection entities = patchEntity.getDynamicObjectCollection(prefix + "entity");
                // paths and products are filled in the same order as the selected rows, so the
                // same index in each list refers to the same package.
                for (int row : rows) {
                    DynamicObject entity = entities.get(row);
                    paths.add(entity.getString(prefix + "path"));

                    String product = entity.getString(prefix + "products");
                    products.add(product);
                }
                context.setPatchType(patchType);
                context.setPaths(paths);
                context.setProducts(products);
                break;
            default:
                break;
        }
    }

    /**
     * 设置扫描任务
     */
    private void setScanTask(String op) {
        // The scan bill's data entity is fetched for every operation, but only scan and next
        // change the context.
        IFormView scanView = getScanView();
        DynamicObject taskEntity = scanView.getModel().getDataEntity(true);
        if (StringUtils.equals(op, "scan")) {
            setScanTask(taskEntity);
        } else if (StringUtils.equals(op, "next")) {
            setScanTaskForNext(taskEntity);
        }
    }

    private void setScanTask(DynamicObject taskEntity) {
        long taskId = taskEntity.getLong("id");
        // 生成大表扫描任务ID到上下文中
        if (taskId >= 0L) {
            // 生成任务ID
            taskId = ScanBigTableServiceHelper.genScanTaskId();
            taskEntity.set("id", taskId);
        }

        DynamicObjectCollection dcList = taskEntity.getDynamicObjectCollection("datacenters");
        int size = dcList.size();
        List<Long> dcIds = new ArrayList<>(size);
        List<DataCenter> dataCenters = new ArrayList<>(size);
        for (DynamicObject item : dcList) {
            // Each row of the datacenters collection points to a data center record through
            // fbasedataId. dcIds and dataCenters are filled in the same order.
            long dcId = item.getDynamicObject("fbasedataId").getLong("id");
            dcIds.add(dcId);
            DataCenter dataCenter = DataCenterService.getDataCenterById(dcId);
            dataCenters.add(dataCenter);
        }

        PreUpgradeScanTask scanTask = new PreUpgradeScanTask();
        scanTask.setPkId(taskId);
        // A UUID string is 36 characters long, so taking the first 30 cannot go out of range and
        // always gives a 30-character bill number.
        scanTask.setBillNo(UUID.randomUUID().toString().substring(0, 30));
        scanTask.setClusterId(taskEntity.getDynamicObject("cluster").getLong("id"));
        // A new scan records the current user and the current time. setScanTaskForNext instead
        // reuses the operator and time saved on the bill.
        scanTask.setOperatorId(RequestContext.get().getCurrUserId());
        scanTask.setDate(TimeServiceHelper.now());
        scanTask.setDcIds(dcIds);

        context.setScanTask(scanTask);
        context.setDataCenters(dataCenters);
    }

    /**
     * Rebuilds the scan task from the saved bill instead of making a new one. It keeps the bill's
     * id and number, and turns each result row into a BigTable.
     */
    private void setScanTaskForNext(DynamicObject taskEntity) {
        DynamicObjectCollection dcList = taskEntity.getDynamicObjectCollection("datacenters");
        int size = dcList.size();
        List<Long> dcIds = new ArrayList<>(size);
        List<DataCenter> dataCenters = new ArrayList<>(size);
        for (DynamicObject item : dcList) {
            long dcId = item.getDynamicObject("fbasedataId").getLong("id");
            dcIds.add(dcId);
            DataCenter dataCenter = DataCenterService.getDataCenterById(dcId);
            dataCenters.add(dataCenter);
        }

        DynamicObjectCollection details = taskEntity.getDynamicObjectCollection("entryentity");
        List<BigTable> bigTables = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            BigTable bigTable = new BigTable();
            long dcId = detail.getDynamicObject("dc").getLong("id");
            // A result row is matched to a data center by center id, looking only among the data
            // centers currently selected. A row whose data center is not selected gets null.
            bigTable.setDataCenter(dataCenters.stream().filter(x -> x.getCenterId() == dcId).findFirst().orElse(null));
            bigTable.setTableName(detail.getString("tablename"));
            // The count is truncated to a whole BigInteger. A value of 12.7 becomes 12.
            bigTable.setRows(detail.getBigDecimal("count").toBigInteger());
            // The size stays in the bill's decimal form as a string, whereas the row count is
            // converted to a whole number.
            bigTable.setSize(detail.getBigDecimal("size").toString());
            bigTable.setDataBaseName(detail.getString("db"));
            bigTable.setDataBaseType(detail.getString("dbtype"));
            bigTables.add(bigTable);
        }

        PreUpgradeScanTask scanTask = new PreUpgradeScanTask();
        scanTask.setPkId(taskEntity.getLong("id"));
        scanTask.setBillNo(taskEntity.getString("billno"));
        scanTask.setClusterId(taskEntity.getDynamicObject("cluster").getLong("id"));
        scanTask.setOperatorId(taskEntity.getDynamicObject("operator").getLong("id"));
        scanTask.setDate(taskEntity.getDate("operatetime"));
        scanTask.setDcIds(dcIds);
        scanTask.setScanResults(bigTables);

        context.setScanTask(scanTask);
        context.setDataCenters(dataCenters);
    }

    /**
     * 设置执行时间预估任务
     */
    private void setEstimateTimeTask(String op) {
        // Only the scan operation changes the estimate task, so previous and export leave the
        // context unchanged.
        if (!StringUtils.equals(op, "scan")) {
            return;
        }

        IFormView estimateTimeView = getEstimateTimeView();
        DynamicObject taskEntity = estimateTimeView.getModel().getDataEntity(true);
        // Uses the same id rule as the scan task: a non-negative id is replaced with a newly
        // generated one and written back into the bill.
        long taskId = taskEntity.getLong("id");
        // 生成执行时间预估任务ID到上下文中
        if (taskId >= 0L) {
            // 生成任务ID
            taskId = PreUpgradeServiceHelper.genEstimateTimeTaskId();
            taskEntity.set("id", taskId);
        }

        PreUpgradeEstimateTimeTask estimateTimeTask = new PreUpgradeEstimateTimeTask();
        estimateTimeTask.setPkId(taskId);
        estimateTimeTask.setBillNo(UUID.randomUUID().toString().substring(0, 30));
        // Unlike a new scan task, the date and operator come from the estimate bill's own fields.
        estimateTimeTask.setDate(taskEntity.getDate("operatetime"));
        estimateTimeTask.setClusterId(taskEntity.getDynamicObject("cluster").getLong("id"));
        estimateTimeTask.setOperatorId(taskEntity.getDynamicObject("operator").getLong("id"));
        context.setEstimateTimeTask(estimateTimeTask);
    }

    /**
     * 设置进入条件
     */
    private void beforeSetParams(String op, String currentTab) {
        // Only the patch tab has anything to copy before validation. The other tabs do their
        // copying after validation, in afterSetParams.
        switch (currentTab) {
            case "step_patch":
                setPatchParams(op);
                break;
            default:
                break;
        }
    }

    /**
     * 设置返回条件
     */
    private void afterSetParams(String op, String currentTab) {
        // Runs only after validation passes, so the context changes only for operations that were
        // accepted.
        switch (currentTab) {
            case "step_scan":
                setScanTask(op);
                break;
            case "step_patch":
                setPatchInfo(op);
                break;
            case "step_estimate_time":
                setEstimateTimeTask(op);
                break;
            default:
                break;
        }
    }

    /**
     * 获取服务
     *
     * @param tab 页签标识
     * @return 服务
     */
    private AbstractPreUpgrade getService(String tab) {
        // A new service is built on every call around the form's context. An unknown tab raises a
        // KDException before any conditions are read.
        switch (tab) {
            case "step_scan":
                return new ScanBigTable(context);
            case "step_patch":
                return new SelectPatch(context);
            case "step_estimate_time":
                return new EstimateTime(context);
            default:
                ErrorCode errorCode = new ErrorCode(String.valueOf(629), ResManager.loadKDString("非法步骤。", "UpgradePreFormPlugin_2", "bos-mc-formplugin"));
                throw new KDException(errorCode);
        }
    }

    /**
     * 从缓存中获取大表扫描页面
     */
    private IFormView getScanView() {
        // Depends on stepScan having run first, since the page id is cached only when that child
        // form is opened.
        String pageId = this.getPageCache().get("step_scan");
        return this.getView().getView(pageId);
    }

    /**
     * 从缓存中获取升级包页面
     */
    private IFormView getPatchView() {
        String patchPageId = this.getPageCache().get("step_patch");
        return this.getView().getView(patchPageId);
    }

    /**
     * 从缓存中获取执行时间预估
     */
    private IFormView getEstimateTimeView() {
        String pageId = this.getPageCache().get("step_estimate_time");
        return this.getView().getView(pageId);
    }

    /**
     * 获取升级包前缀
     */
    private String getPatchPrefix(IFormView patchView) {
        // The prefix depends on which inner tab is active in the patch form itself. It selects
        // both the grid and the field names to read.
        Tab patchTab = patchView.getControl("tab");
        String currentTab = patchTab.getCurrentTab();
        return UpgradePatchStep.getPatchPrefix(currentTab);
    }

    /**
     * 获取选择的升级包行
     */
    private int[] getSelectPatchRows(IFormView patchView, String prefix) {
        EntryGrid entryGrid = (EntryGrid)patchView.getControl(prefix + "entity");
        return entryGrid.getSelectRows();
    }

    /**
     * 获取升级包类型
     */
    private PatchType getPatchType(String prefix) {
        // Maps a grid prefix to a numeric patch type and a root sign. For example, cp_ gives
        // PatchType(5) with root sign cp. A prefix not listed here gives type 0.
        PatchType patchType;
        switch (prefix) {
            case "v_":
                patchType = new PatchType(2);
                patchType.setRootSign("v");
                break;
            case "r_":
                patchType = new PatchType(7);
                patchType.setRootSign("r");
                break;
            case "eme_":
                patchType = new PatchType(3);
                patchType.setRootSign("eme");
                break;
            case "lang_":
                patchType = new PatchType(4);
                patchType.setRootSign("lang");
                break;
            case "cp_":
                patchType = new PatchType(5);
                patchType.setRootSign("cp");
                break;
            case "ptc_":
                patchType = new PatchType(6);
                patchType.setRootSign("ptc");
                break;
            default:
                patchType = new PatchType(0);
                patchType.setRootSign("");
                break;
        }
        return patchType;
    }

    /**
     * 获取提交条件
     *
     * @param currentTab 当前页签
     */
    private Map<String, Object> getConditions(String currentTab) {
        // A new map is built on each call. An unknown tab returns an empty map, though getService
        // has already thrown for such a tab before this method is reached.
        Map<String, Object> conditions = new HashMap<>();
        switch (currentTab) {
            case "step_scan":
                setScanCondition(conditions);
                break;
            case "step_patch":
                setPatchCondition(conditions);
                break;
            case "step_estimate_time":
                setEstimateTimeCondition(conditions);
                break;
            default:
                break;
        }
        return conditions;
    }
}
