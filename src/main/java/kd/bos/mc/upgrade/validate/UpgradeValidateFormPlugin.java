/*
 * Drives an upgrade pre-check page. On creation it builds the list of checks, dispatches them as
 * one validation task and opens a modal progress form for that task. When the progress form
 * closes, results are read from the database by task id and merged into the detail rows by type
 * number, and either retry or next is shown depending on the status. Retry rebuilds and
 * redispatches the task. Next starts the upgrade from the caller's parameters, binds the task to
 * the returned update id and shows the upgrade progress. The taskid field is the state these steps
 * share, and the parent receives "0", "1" or "2".
 */
package kd.bos.mc.upgrade.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.upgrade.entity.validate.Validator;
import kd.bos.mc.utils.NginxUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mc.validate.service.ValidatorHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

@Deprecated
public class UpgradeValidateFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeValidateFormPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Hyperlink clicks and row binding on the detail grid are handled by hyperLinkClick and
        // entryGridBindData below.
        EntryGrid entryGrid = this.getControl("detail");
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("next", "retry");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: fillData dispatches the task and stores its id in taskid, and validate
        // then reads that id to pass it to the progress form.
        fillData();
        validate();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setVisible();
        // The solution column is hidden after every bind, but rows still hold the URL that
        // hyperLinkClick opens.
        this.getView().setVisible(Boolean.FALSE, "solution");
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        Object source = e.getSource();
        if (source instanceof EntryGrid) {
            List<RowDataEntity> rows = e.getRows();
            // Without bound rows, no cell styles are set.
            if (rows == null || rows.isEmpty()) {
                return;
            }

            List<CellStyle> styles = new ArrayList<>(rows.size());
            for (RowDataEntity row : rows) {
                int index = row.getRowIndex();
                DynamicObject entryEntity = row.getDataEntity();
                String state = entryEntity.getString("state");
                CellStyle style = new CellStyle();
                // Each bound row gets one style on its state cell, colored from that row's state
                // code and placed by the row's index.
                style.setForeColor(ValidatorHelper.getColorByState(state));
                style.setFieldKey("state");
                style.setRow(index);
                styles.add(style);
            }
            ((EntryGrid) source).setCellStyle(styles);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case "next":
                try {
                    upgrade();
                    // "0" reaches the parent only if upgrade() returns normally. Any exception is
                    // logged with its stack trace and "1" is returned instead, and the page is not
                    // closed here.
                    this.getView().returnDataToParent("0");
                } catch (Exception ex) {
                    LOG.error(ResManager.loadKDString("升级失败，原因：{}","UpgradeValidateFormPlugin_0", "bos-mc-formplugin", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(ex));
                    this.getView().returnDataToParent("1");
                }
                break;
            case "retry":
                // fillData creates a fresh task with a new bill number and task id, so the
                // progress form reopened by validate tracks new results rather than the earlier
                // run.
                reset();
                validate();
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int index = e.getRowIndex();

        switch (fieldName) {
            case "solution":
                // The URL is the solution value stored in the clicked row.
                String url = (String) this.getModel().getValue("solution", index);
                this.getView().openUrl(url);
                break;
            case "desc":
                showDesc(index);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "UpgradeValidate":
                Object returnData = e.getReturnData();
                // If the progress form returns "validate error", this page passes "2" to its
                // parent and closes without reading results. Any other return value triggers
                // reading the results.
                if ("validate error".equals(returnData)) {
                    this.getView().returnDataToParent("2");
                    this.getView().close();
                    return;
                }
                updateResult();
                break;
            case "upgradeCloseCallback":
                // When a form opened with this action id closes, the page reports "0" and closes
                // itself.
                this.getView().returnDataToParent("0");
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void fillData() {
        List<Validator> validators = ValidatorHelper.getValidators();
        // With no validators, no task is dispatched and the grid is left as it is.
        if (validators.isEmpty()) {
            return;
        }
        // Unboxing needs the clusterId custom parameter to be present.
        long clusterId = (Long) this.getView().getFormShowParameter().getCustomParam("clusterId");
        DynamicObject project = this.getModel().getDataEntity(true);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("mc_validate_task");
        // The bill number is the first 30 characters of a 36-character UUID string. The page
        // entity and the task share it.
        String billNo = new StringBuilder(UUID.randomUUID().toString()).substring(0,30);
        project.set("billno", billNo);
        task.set("billno", billNo);

        project.set("status", ValidateStatus.NOT_RUN.getCode());
        task.set("status", ValidateStatus.NOT_RUN.getCode());

        project.set("envid", clusterId);
        task.set("envid", clusterId);

        DynamicObjectCollection detail = project.getDynamicObjectCollection("detail");
        DynamicObjectCollection entities = task.getDynamicObjectCollection("validate_detail");
        // Both collections are cleared so that a retry replaces the rows instead of appending to
        // them.
        detail.clear();
        entities.clear();

        boolean isNotLightWeightLinux = isNotLightWeightLinux(clusterId);

        // seq runs across all validators. Each call returns the next unused number, which the
        // following validator continues from.
        int seq = 1;
        for (Validator validator : validators) {
            seq = fillData(detail, entities, validator, isNotLightWeightLinux, seq);
        }
        // The returned task id is kept in taskid, where validate, updateResult and upgrade read
        // it.
        long taskId = ValidateDispatcher.dispatchTask(task);
        this.getModel().setValue("taskid", taskId);
    }

    private int fillData(DynamicObjectCollection detail, DynamicObjectCollection entities, Validator validator, boolean isNotLightWeightLinux, int seq) {
        List<ValidateType> validateTypes = validator.getValidateTypes();
        // A validator without types adds no rows and hands seq back unchanged.
        if (validateTypes == null || validateTypes.isEmpty()) {
            return seq;
        }
        ValidateCategory category = validator.getCategory();
        String categoryNumber = category.getNumber();
        String categoryName = category.getName();

        for (ValidateType validateType : validateTypes) {
            String typeNumber = validateType.getNumber();

            // 是否忽略轻量化、非ngnix升级
            if (isIgnoreValidate(isNotLightWeightLinux, typeNumber)) {
                continue;
            }

            // The same row goes into the page grid and into the task entries with the same seq and
            // type number. updateResult later matches results back by that type number.
            fillData(detail, seq, categoryNumber, categoryName, typeNumber, validateType);
            fillData(entities, seq, categoryNumber, categoryName, typeNumber, validateType);

            ++seq;
        }
        // The view is refreshed once for every validator that has types, even when all of them
        // were skipped.
        this.getView().updateView();
        return seq;
    }

    private void fillData(DynamicObjectCollection detail, int seq, String categoryNumber, String categoryName, String typeNumber, ValidateType validateType) {
        // One row is appended to the given collection, and its state starts at the NOT_RUN code.
        DynamicObject item = detail.addNew();
        item.set("seq", seq);
        item.set("categorynumber", categoryNumber);
        item.set("category", categoryName);
        item.set("typenumber", typeNumber);
        item.set("type", validateType.getName());
        item.set("comment", validateType.getDescription());
        item.set("state", ValidateStatus.NOT_RUN.getCode());
    }

    private boolean isIgnoreValidate(boolean isNotLightWeightLinux, String typeNumber) {
        List<String> envCtrlValidateTypes = Arrays.asList(new ValidateType(9).getNumber(), new ValidateType(10).getNumber(), new ValidateType(11).getNumber(), new ValidateType(13).getNumber(), new ValidateType(14).getNumber());
        // The third-party dependency check is dropped whenever the system parameter closes the
        // dependency validator, regardless of deployment.
        boolean ignoreDependencyValidate = SystemParam.isCloseDependencyValidator() && StringUtils.equals(typeNumber,"dependency_third_party_package");
        // The five listed types are dropped only when isNotLightWeightLinux is false, that is on
        // Windows, Nginx or lightweight deployments.
        return ((!isNotLightWeightLinux && envCtrlValidateTypes.contains(typeNumber)) || ignoreDependencyValidate);
    }

    private void updateResult() {
        long taskId = (long) this.getModel().getValue("taskid");
        // queryTask returns an empty object when the task has no rows, and then the page is left
        // unchanged.
        JSONObject task = queryTask(taskId);
        if (task.isEmpty()) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.set("totaltime", task.get("totaltime"));
        dataEntity.set("status", task.get("status"));

        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("detail");

        // Rows whose type number is absent from the results keep their current values.
        for (DynamicObject entryEntity : entryEntities) {
            String typeNumber = entryEntity.getString("typenumber");

            JSONObject item = task.getJSONObject(typeNumber);
            if (item == null) {
                continue;
            }

            String state = item.getString("state");
            entryEntity.set("state", state);

            long costTime = item.getLongValue("costtime");
            entryEntity.set("costtime", costTime);
            // The cost is stored both as the raw number in costtime and as formatted text in time.
            entryEntity.set("time", CommonUtils.formatTime(costTime));

            String desc = item.getString("description");
            entryEntity.set("description", desc);
            // The same text goes to description and to desc. description_tag keeps the full text
            // that showDesc opens.
            entryEntity.set("desc", desc);
            entryEntity.set("description_tag", item.get("description_tag"));

            entryEntity.set("finishtime", item.get("finishtime"));
        }
        this.getView().updateView();
    }

    private void validate() {
        long taskId = (long) this.getModel().getValue("taskid");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_progress");
        parameter.setCaption(ResManager.loadKDString("升级校验进度","UpgradeValidateFormPlugin_1", "bos-mc-formplugin", new Object[0]));
        // A new page id every time means each retry opens a new progress page.
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        parameter.setStatus(OperationStatus.ADDNEW);

        // The progress form gets a copy of this page's custom parameters plus taskId. Its closing
        // returns through closedCallBack with action id UpgradeValidate.
        Map<String, Object> customParams = getCustomParams();
        customParams.put("taskId", taskId);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, "UpgradeValidate"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // The progress behavior comes from this plugin, attached by class name.
        parameter.addCustPlugin("kd.bos.mc.upgrade.validate.UpgradeValidateProgressFormPlugin");
        this.getView().showForm(parameter);
    }

    private void reset() {
        fillData();
    }

    private void setVisible() {
        String status = (String) this.getModel().getValue("status");
        // Status A or E shows next and hides retry. Any other status, including an empty one, does
        // the reverse.
        if (StringUtils.equals(status, "A") || StringUtils.equals(status, "E")) {
            this.getView().setVisible(Boolean.FALSE, "retry");
            this.getView().setVisible(Boolean.TRUE, "next");
        } else {
            this.getView().setVisible(Boolean.TRUE, "retry");
            this.getView().setVisible(Boolean.FALSE, "next");
        }
    }

    private void upgrade() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // clusterId and restartEnv are unboxed, so both custom parameters must be present.
        // patchType arrives as a JSON string and is deserialized below.
        long clusterId = (long) parameter.getCustomParam("clusterId");
        String path = (String) parameter.getCustomParam("path");
        String products = (String) parameter.getCustomParam("product");
        String strDcId = (String) parameter.getCustomParam("strDcId");
        String upgradeType = (String) parameter.getCustomParam("upgradeType");
        @SuppressWarnings("unchecked")
        Map<String, Object> executeSteps = (Map<String, Object>) parameter.getCustomParam("executeSteps");
        PatchType patchType = SerializationUtils.fromJsonString((String) parameter.getCustomParam("patchType"), PatchType.class);
        boolean isRestartEnv = (boolean) parameter.getCustomParam("restartEnv");
        UpgradeModel upgradeModel = UpgradeModel.getInstance((Integer) parameter.getCustomParam("upgradeMode"));

        UpgradeParam upgradeParam = new UpgradeParam(clusterId, strDcId, path, products, executeSteps);

        PatchInfo patchInfo = null;
        // Patch info is built only when the patch type code differs from that of PatchType(0).
        // Otherwise null is passed on with the upgrade parameters.
        if (patchType.getCode() != new PatchType(0).getCode()) {
            Environment environment = EnvironmentService.getEnvironment(clusterId);
            List<DataCenter> dataCenters = DataCenterService.getDataCenters(clusterId, strDcId, true);
            List<String> selectedPatches = patchType.getSelectPatches();
            String rootSign = patchType.getRootSign();

            patchInfo = UpgradeUtil.createSepPatchInfo(selectedPatches, environment, dataCenters, rootSign, true);
        }
        upgradeParam.setRestartEnv(isRestartEnv);
        upgradeParam.setUpgradeModel(upgradeModel);
        upgradeParam.setPatchInfo(patchInfo);
        upgradeParam.setUpgradeType(upgradeType);
        // The returned status carries the updateId that rebinds the validation task. The same
        // object is passed on to the progress display.
        JSONObject status = FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
        // 校验任务绑定新的updateId
        long taskId = (long) this.getModel().getValue("taskid");
        ValidateDispatcher.updateUpdateId(taskId, status.getLong("updateId"));
        UpgradeUtil.showUpgradeProgress(this, clusterId, status);
    }

    private void showDesc(int index) {
        // The popup uses description_tag, not description. If it is blank, nothing opens.
        String desc = (String) this.getModel().getValue("description_tag", index);

        if (StringUtils.isBlank(desc)) {
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_largertextedit");
        parameter.setCaption(ResManager.loadKDString("详细描述","UpgradeValidateFormPlugin_2", "bos-mc-formplugin", new Object[0]));
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // The full text goes to the large-text editor together with the lock flag, and the editor
        // is opened as a modal dialog.
        parameter.setCustomParam("largeTextValue", desc);
        parameter.setCustomParam("lock", true);

        this.getView().showForm(parameter);
    }

    //判断非windows、非ngnix、非轻量化部署
    private boolean isNotLightWeightLinux(long clusterId) {
        boolean isNginxServer = NginxUtils.isDeployNginxServer(clusterId);
        boolean isLightWeightDeploy = CommonUtils.isLightWeightDeploy();
        JSONObject config = SelfConfService.getMcSelfConf("patchwarehousepath");
        String patchPath = Tools.getPathString(config.getString("patchwarehousepath"));
        boolean isWindows = patchPath.startsWith("file://");
        return (!isWindows && !isNginxServer && !isLightWeightDeploy);
    }

    private Map<String, Object> getCustomParams() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Copying keeps the taskId added by validate out of this form's own parameter map. A
        // capacity of 2 is only the starting size.
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.putAll(parameter.getCustomParams());
        return customParams;
    }

    private JSONObject queryTask(long taskId) {
        // The query joins the task header with its detail rows, giving one result row per detail.
        String sql = "select t1.fstatus, t1.ftotaltime, t2.ftypenumber, t2.fstate, t2.fcosttime, t2.fdescription, t2.fdescription_tag, t2.ffinishtime from t_mc_validate_record t1  inner join t_mc_validate_detail t2 on t2.fid = t1.FId where t1.fid = ?";
        Object[] params = {taskId};
        DataSet data = DB.queryDataSet("queryTask", DBRoute.base, sql, params);
        try {
            JSONObject task = new JSONObject();
            if (data == null || data.isEmpty()) {
                return task;
            }
            int i = 0;
            for (Row datum : data) {
                // Status and total time come from the header, so they are taken from the first row
                // only.
                if (i == 0) {
                    task.put("status", datum.get("fstatus"));
                    task.put("totaltime", datum.get("ftotaltime"));
                }

                JSONObject item = new JSONObject();
                item.put("state", datum.get("fstate"));
                item.put("costtime", datum.get("fcosttime"));
                item.put("description", datum.get("fdescription"));
                item.put("description_tag", datum.get("fdescription_tag"));
                item.put("finishtime", datum.get("ffinishtime"));

                // Each detail row is keyed by its type number, so a repeated type number
                // overwrites the earlier item.
                task.put(datum.getString("ftypenumber"), item);

                ++i;
            }
            return task;
        } finally {
            // The data set is closed here on every path, including the early return for an empty
            // result.
            if (data != null) {
                data.close();
            }
        }
    }

}
