/*
 * Runs the upgrade validation step form. On a new record it builds one detail row for each
 * validation type that applies, then starts or re-runs the validation task through
 * ValidateDispatcher. Progress is shown in a modal form, and that form's close callback reloads
 * the task and refreshes both this view and its parent. The two views stay in step through the
 * parent's page cache (ValidateTag and the upgrade settings forwarded by addCustomParams) and
 * through its buttons, which validate disables and updateParentView restores. Finished results
 * appear as an HTML banner and colored state cells, and they can be exported to Excel, with a text
 * view used when that export fails.
 */
package kd.bos.mc.upgrade.flow.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.export.ExcelFont;
import kd.bos.mc.common.entity.export.ExcelStyle;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.tool.export.ExcelExporter;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.FileDownloadUtil;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.upgrade.entity.validate.Validator;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mc.validate.service.ValidatorHelper;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.slf4j.Logger;

/**
 * 升级校验任务编辑界面
 */
public class UpgradeValidateTaskEdit extends AbstractFormPlugin implements EntryGridBindDataListener,
        HyperLinkClickListener {

    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeValidateTaskEdit.class);
    /**
     * 校验完成时各个控件的默认状态
     */
    private static final List<String> CTRL_COMPLETE =
            Arrays.asList("pnl_result", "costtime", "state", "description", "solution", "desc", "time");
    /**
     * 环境轻量化部署需要忽略的项目
     */
    private static final List<String> ENV_CTRL_VALIDATE_TYPES = Arrays.asList(
            new ValidateType(9).getNumber(),
            new ValidateType(10).getNumber(),
            new ValidateType(11).getNumber(),
            new ValidateType(13).getNumber(),
            new ValidateType(14).getNumber());

    /**
     * Registering this plugin on the validate_detail grid routes its bind events to
     * entryGridBindData and its hyperlink clicks to hyperLinkClick. Without these two
     * registrations neither callback would fire.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = getControl("validate_detail");
        entryGrid.addDataBindListener(this);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Runs only when a new task is created. The envId custom parameter must be present, because a
     * null value cannot be cast to the primitive long. The header and rows are then seeded from
     * the full validator list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Validator> validators = ValidatorHelper.getValidators();
        long envId = (long) getView().getFormShowParameter().getCustomParam("envId");
        fillData(validators, envId);
    }

    /**
     * Visibility, the total time label and the banner are recomputed after every bind. This lets
     * the reload in closedCallBack repaint them from the saved status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setProperties();
    }

    /**
     * Only bind events raised by an EntryGrid are styled, and empty batches are skipped before any
     * style list is built.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        Object source = e.getSource();
        if (source instanceof EntryGrid) {
            List<RowDataEntity> rows = e.getRows();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            // One CellStyle is built per bound row, keyed by that row's own index, so rows bound
            // in a partial batch are still colored at their correct positions.
            List<CellStyle> styles = new ArrayList<>(rows.size());
            for (RowDataEntity row : rows) {
                int index = row.getRowIndex();
                DynamicObject entryEntity = row.getDataEntity();
                String state = entryEntity.getString("state");
                CellStyle style = createCellStyle(state, index);
                styles.add(style);
            }
            ((EntryGrid) source).setCellStyle(styles);
        }
    }

    /**
     * The solution cell holds a URL that is opened as it is stored. The desc cell opens the full
     * description_tag text of that row. Clicks on any other field do nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int index = e.getRowIndex();
        switch (fieldName) {
            case "solution": {
                String url = (String) getModel().getValue("solution", index);
                getView().openUrl(url);
                break;
            }
            case "desc": {
                showDesc(index);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Both operation keys are handled after the framework has run the operation, so validate and
     * export work on the model as it stands at that point.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "validate":
                validate();
                break;
            case "export":
                export();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "UpgradeValidateCloseCallback")) {
            // A progress form that closes with an exception skips the reload but still updates
            // the parent. Error code 601 is shown with the exception's own message; every other
            // failure gets the generic text.
            if (e.getReturnData() instanceof Exception) {
                Object returnData = e.getReturnData();
                String message = ResManager.loadKDString("启动升级校验任务异常，详情请查看日志。", "UpgradeValidateTaskEdit_0", "bos-mc-formplugin");
                if (returnData instanceof KDException) {
                    String errorCode = ((KDException) returnData).getErrorCode().getCode();
                    if (StringUtils.equals(errorCode, String.valueOf(601))) {
                        message = ResManager.loadKDString("启动升级校验任务异常：%s。", "UpgradeValidateTaskEdit_28", "bos-mc-formplugin",
                                ((KDException) returnData).getMessage());
                    }
                }
                getView().showErrorNotification(message);
                updateParentView();
                return;
            }
            // The order matters here. Reloading first brings in the results saved by the
            // validation jobs. updateData then derives its display columns from those values, and
            // updateParentView reads the reloaded status to decide which parent buttons to show.
            FormUtil.reload(getView(), getModel().getDataEntity(true).getPkValue(), true);
            updateData();
            updateParentView();
        }
    }

    /**
     * Returns without touching the model when there are no validators, which leaves the header
     * fields unset. Otherwise it stamps a new bill number, the NOT_RUN status and the environment
     * id, clears any existing rows, and numbers the new rows from 1 across all validators.
     */
    private void fillData(List<Validator> validators, long envId) {
        if (validators.isEmpty()) {
            return;
        }
        DynamicObject validateTask = getModel().getDataEntity(true);
        // A UUID string is 36 characters long. Keeping the first 30 gives a 30-character bill
        // number, which is the canonical form with its last six hex digits dropped.
        validateTask.set("billno", UUID.randomUUID().toString().substring(0, 30));
        validateTask.set("status", ValidateStatus.NOT_RUN.getCode());
        validateTask.set("envid", envId);

        DynamicObjectCollection detail = validateTask.getDynamicObjectCollection("validate_detail");
        detail.clear();

        // Both system flags are read once and passed down, so every row is filtered against the
        // same values.
        boolean isLightWeightLinux = SystemParam.isLightWeightDeploy();
        boolean isCloseDependencyValidator = SystemParam.isCloseDependencyValidator();

        int seq = 1;
        for (Validator validator : validators) {
            // The sequence counter is passed through each call and returned updated. For example,
            // a 2-row validator uses 1 and 2 and returns 3, and a following 3-row validator uses 3
            // to 5 and returns 6. Numbering therefore stays gapless even when types are skipped.
            seq = fillData(detail, validator, isLightWeightLinux, isCloseDependencyValidator, seq);
        }
    }

    /**
     * Appends one NOT_RUN row for each kept type, copying the category, the type's number and
     * name, and the type description. It returns the next free sequence number. A validator with a
     * null or empty type list leaves seq unchanged.
     */
    private int fillData(DynamicObjectCollection detail, Validator validator, boolean isLightWeightLinux,
                         boolean isCloseDependencyValidator, int seq) {
        List<ValidateType> validateTypes = validator.getValidateTypes();
        if (validateTypes == null || validateTypes.isEmpty()) {
            return seq;
        }

        ValidateCategory category = validator.getCategory();
        String categoryNumber = category.getNumber();
        String categoryName = category.getName();
        for (ValidateType validateType : validateTypes) {
            String typeNumber = validateType.getNumber();
            if (isIgnoreValidate(isLightWeightLinux, isCloseDependencyValidator, typeNumber)) {
                continue;
            }

            DynamicObject item = detail.addNew();
            item.set("seq", seq++);
            item.set("categorynumber", categoryNumber);
            item.set("category", categoryName);
            item.set("typenumber", typeNumber);
            item.set("type", validateType.getName());
            item.set("comment", validateType.getDescription());
            item.set("state", ValidateStatus.NOT_RUN.getCode());
        }

        return seq;
    }

    /**
     * The parent is marked and its Previous button disabled before anything else. sendFormAction
     * then pushes both changes to the client right away, before the task is dispatched.
     */
    private void validate() {
        IFormView parentView = getView().getParentView();
        setValidateTag(parentView);
        parentView.setEnable(Boolean.FALSE, "btn_previous");
        getView().sendFormAction(parentView);

        DynamicObject validateTask = getModel().getDataEntity(true);
        DynamicObjectCollection detail = validateTask.getDynamicObjectCollection("validate_detail");
        if (detail == null || detail.isEmpty()) {
            return;
        }

        Map<String, Object> customParams = new HashMap<>(10);
        long taskId = validateTask.getLong("id");
        String caption = ResManager.loadKDString("升级校验进度", "UpgradeValidateTaskEdit_1", "bos-mc-formplugin");
        // A first run reports every detail row as the job count. A re-run replaces both the count
        // and the caption below.
        int count = detail.size();
        // A non-zero id means the task was dispatched before, so this is a re-run. Only the jobs
        // reported back by the reset calls are rerun. The parent's btn_previous and ValidateTag,
        // set above, are restored only by updateParentView, which runs from the progress form's
        // close callback, or from the failed re-run reset below. The empty-detail return leaves
        // them as set.
        if (taskId != 0) {
            // resetValidateJobs is tried first, and every job is reset only when it returns
            // nothing. For example, if 2 of 10 jobs are reported, the progress form receives
            // revalidateJob with those two ids and a jobCount of 2.
            List<Long> abnormalJobIds = ValidateDispatcher.resetValidateJobs(taskId);
            if (abnormalJobIds.isEmpty()) {
                abnormalJobIds = ValidateDispatcher.resetAllValidateJobs(taskId);
            }
            // If both resets come back empty, the start is treated as failed. The generic error is
            // shown and the parent is restored without opening the progress form.
            if (abnormalJobIds.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("启动升级校验任务异常，详情请查看日志。", "UpgradeValidateTaskEdit_0",
                        "bos-mc-formplugin"));
                updateParentView();
                return;
            }
            customParams.put("isRevalidate", true);
            customParams.put("revalidateJob", abnormalJobIds);
            caption = ResManager.loadKDString("重新校验进度。", "UpgradeValidateTaskEdit_2", "bos-mc-formplugin");
            count = abnormalJobIds.size();
        } else {
            // A first run dispatches the task and uses the returned id for the progress form. The
            // local entity is not re-read here; the close callback reloads it.
            taskId = ValidateDispatcher.dispatchTask(validateTask);
            customParams.put("isRevalidate", false);
        }

        customParams.put("taskId", taskId);
        // envId comes from the saved task rather than from the form parameter, so a re-run uses
        // the environment stored on the record.
        customParams.put("envId", validateTask.getLong("envid"));
        customParams.put("jobCount", count);
        // Copies the upgrade settings from the parent page cache into the progress parameters, so
        // the parent must still be open at this point.
        addCustomParams(customParams);

        showValidateProgress(caption, customParams);
    }

    /**
     * Opens the progress form modally in ADDNEW status. The action id registered here is the one
     * closedCallBack compares against, so renaming either side breaks the refresh that follows
     * validation.
     */
    private void showValidateProgress(String caption, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_validate_progress");
        parameter.setCaption(caption);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, "UpgradeValidateCloseCallback"));
        getView().showForm(parameter);
    }

    /**
     * The loading mask and notifications are set on the parent view. The finally block therefore
     * hides the mask on every path and pushes the parent's changes with sendFormAction. exportData
     * handles Excel failures itself by falling back to text, so this catch only sees errors raised
     * outside that block, such as while building the text content or in the fallback itself.
     */
    private void export() {
        IFormView parentView = getView().getParentView();
        parentView.showLoading(new LocaleString(ResManager.loadKDString("正在导出...", "UpgradeValidateTaskEdit_3", "bos-mc-formplugin")));

        try {
            exportData();
            parentView.showSuccessNotification(ResManager.loadKDString("导出成功。", "UpgradeValidateTaskEdit_4", "bos-mc-formplugin"));
        } catch (Exception ex) {
            LOG.error("export Validate data failed", ex);
            parentView.showErrorNotification(ResManager.loadKDString("升级校验结果导出失败。", "UpgradeValidateTaskEdit_5", "bos-mc-formplugin"));
        } finally {
            parentView.hideLoading();
            getView().sendFormAction(parentView);
        }
    }

    /**
     * The file name embeds the task primary key: key 123 gives the localized report prefix
     * followed by _123, with .xlsx or .txt appended. The text content is built before the exporter
     * opens, so the same string serves both the download and the fallback.
     */
    private void exportData() {
        DynamicObject task = getModel().getDataEntity(true);
        Object taskId = task.getPkValue();
        String fileName = String.format(ResManager.loadKDString("升级校验报告_%s", "UpgradeValidateTaskEdit_27", "bos-mc-formplugin"), taskId);
        String content = getValidateContent(task);
        // try-with-resources closes the exporter whether or not writing succeeds. Catching
        // Throwable means even errors thrown inside the Excel library lead to the text view
        // instead of the Excel download.
        try (ExcelExporter exporter = new ExcelExporter(fileName + ".xlsx")) {
            createHeader(exporter, task);
            createEntity(exporter, task);
            exporter.exportExcel();
            FileDownloadUtil.download(getView(), exporter.getTempFile(), content);
        } catch (Throwable ex) {
            // Excel export failed, fall back to showing the report as text
            FileDownloadUtil.showDetail(getView(), fileName + ".txt", content);
        }
    }

    /**
     * Lays out the first two rows. The title goes in row 0, column 0, with the centered header
     * style and a height of 20. The total time goes in row 1, column 0, and the overall status in
     * row 1, column 4.
     */
    private void createHeader(ExcelExporter exporter, DynamicObject task) {
        exporter.createCell(ResManager.loadKDString("升级校验报告", "UpgradeValidateTaskEdit_8", "bos-mc-formplugin"), 0, 0);
        exporter.setCellStyle(0, 0, createExportStyle(HorizontalAlignment.CENTER));
        Map<Integer, Float> numbers = new HashMap<>();
        numbers.put(0, 20F);
        exporter.setRowHeight(Collections.unmodifiableMap(numbers));

        long totalTime = task.getLong("totaltime");
        exporter.createCell(String.format(ResManager.loadKDString("校验总耗时：%s", "UpgradeValidateTaskEdit_9", "bos-mc-formplugin"),
                CommonUtils.formatTime(totalTime)), 1, 0);


        String status = getStatus(task.getString("status"));
        exporter.createCell(String.format(ResManager.loadKDString("校验结果：%s", "UpgradeValidateTaskEdit_10", "bos-mc-formplugin"),
                status), 1, 4);

        // The merged ranges are applied after the cells are written, so each merge covers cells
        // that already hold their text.
        exporter.setCellRange(createRanges());
    }

    /**
     * Writes nothing, not even the header row, when there are no detail rows. Otherwise it sets
     * the widths of the seven columns, puts the header row at row 2 with the header style and no
     * horizontal alignment, and fills one row per detail item from row 3 onward, in collection
     * order.
     */
    private void createEntity(ExcelExporter exporter, DynamicObject task) {
        DynamicObjectCollection detail = task.getDynamicObjectCollection("validate_detail");
        if (detail == null || detail.isEmpty()) {
            return;
        }

        exporter.setCellWidth(getCellWidth());
        List<String> headers = Arrays.asList(ResManager.loadKDString("检查类", "UpgradeValidateTaskEdit_11", "bos-mc-formplugin"),
                ResManager.loadKDString("检查项", "UpgradeValidateTaskEdit_12", "bos-mc-formplugin"),
                ResManager.loadKDString("备注", "UpgradeValidateTaskEdit_13", "bos-mc-formplugin"),
                ResManager.loadKDString("状态", "UpgradeValidateTaskEdit_14", "bos-mc-formplugin"),
                ResManager.loadKDString("耗时", "UpgradeValidateTaskEdit_15", "bos-mc-formplugin"),
                ResManager.loadKDString("详细描述", "UpgradeValidateTaskEdit_16", "bos-mc-formplugin"),
                ResManager.loadKDString("解决方案", "UpgradeValidateTaskEdit_17", "bos-mc-formplugin"));
        exporter.createCells(headers, 2);
        exporter.setRowStyle(2, createExportStyle(null));
        Map<Integer, Float> numbers = new HashMap<>();
        numbers.put(2, 20F);
        exporter.setRowHeight(Collections.unmodifiableMap(numbers));

        int rowIndex = 3;
        for (DynamicObject item : detail) {
            int cellIndex = 0;
            exporter.createCell(item.getString("category"), rowIndex, cellIndex++);
            exporter.createCell(item.getString("type"), rowIndex, cellIndex++);
            exporter.createCell(item.getString("comment"), rowIndex, cellIndex++);
            // The state code is converted to its display text here, as in the header and the text
            // report, rather than written as the raw code.
            exporter.createCell(getStatus(item.getString("state")), rowIndex, cellIndex++);
            exporter.createCell(CommonUtils.formatTime(item.getLong("costtime")), rowIndex, cellIndex++);
            // The report uses description_tag, the full text behind the desc link, not the desc
            // display column.
            exporter.createCell(item.getString("description_tag"), rowIndex, cellIndex++);
            exporter.createCell(item.getString("solution"), rowIndex, cellIndex);
            // Wrapping is set per written row, so long descriptions and solutions grow the row
            // height instead of spilling into the next cell.
            exporter.setRowWrapText(rowIndex);
            rowIndex++;
        }
    }

    /**
     * Builds a text version of the report. The first line holds the total time and the status
     * separated by a space. Each detail row then gets one line with its seven values, each
     * followed by a space, and every line ends with <br/>. An empty or null detail collection
     * yields only the summary line.
     */
    private String getValidateContent(DynamicObject task) {
        StringBuilder builder = new StringBuilder();
        long totalTime = task.getLong("totaltime");
        builder.append(String.format(ResManager.loadKDString("校验总耗时：%s", "UpgradeValidateTaskEdit_9", "bos-mc-formplugin"),
                        CommonUtils.formatTime(totalTime)))
                .append(" ");

        String status = getStatus(task.getString("status"));
        builder.append(String.format(ResManager.loadKDString("校验结果：%s", "UpgradeValidateTaskEdit_10", "bos-mc-formplugin"),
                        status))
                .append("<br/>");

        DynamicObjectCollection detail = task.getDynamicObjectCollection("validate_detail");
        if (detail == null || detail.isEmpty()) {
            return builder.toString();
        }

        for (DynamicObject item : detail) {
            builder.append(item.getString("category")).append(" ");
            builder.append(item.getString("type")).append(" ");
            builder.append(item.getString("comment")).append(" ");
            builder.append(getStatus(item.getString("state"))).append(" ");
            builder.append(CommonUtils.formatTime(item.getLong("costtime"))).append(" ");
            builder.append(item.getString("description_tag")).append(" ");
            builder.append(item.getString("solution")).append(" ");
            builder.append("<br/>");
        }
        return builder.toString();
    }

    /**
     * The row is looked up in the data entity by its grid index, so that index must match the
     * collection order. A row with a blank description_tag opens nothing.
     */
    private void showDesc(int index) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("validate_detail");
        DynamicObject entryEntity = entryEntities.get(index);
        String desc = entryEntity.getString("description_tag");
        if (StringUtils.isBlank(desc)) {
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_largertextedit");
        parameter.setCaption(ResManager.loadKDString("详细描述", "UpgradeValidateTaskEdit_16", "bos-mc-formplugin"));
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("largeTextValue", desc);
        parameter.setCustomParam("lock", true);
        // The envId custom parameter is read again here and must still be present for the long
        // cast to succeed.
        long envId = (long) getView().getFormShowParameter().getCustomParam("envId");
        parameter.setCustomParam("envId", envId);

        // only record-type checks offer an export button in the detail view
        String typeNumber = entryEntity.getString("typenumber");
        boolean isShowExport = StringUtils.equals(typeNumber, "upgrade_app_records")
                || StringUtils.equals(typeNumber, "upgrade_rs_records")
                || StringUtils.equals(typeNumber, "upgrade_dc_records");
        parameter.setCustomParam("isShowExport", isShowExport);
        String type = entryEntity.getString("type");
        // The type parameter joins the row's type name and the task id with an underscore: a type
        // named X on task 42 becomes X_42.
        parameter.setCustomParam("type", type + "_" + dataEntity.getLong("id"));
        getView().showForm(parameter);
    }

    /**
     * Copies seven upgrade settings from the parent page cache into the progress parameters under
     * the same keys. Each value is forwarded exactly as the cache returns it, with no checks.
     */
    private void addCustomParams(Map<String, Object> customParams) {
        IPageCache parentPageCache = getView().getParentView().getService(IPageCache.class);
        customParams.put("upgradeType", parentPageCache.get("upgradeType"));
        customParams.put("path", parentPageCache.get("path"));
        customParams.put("product", parentPageCache.get("product"));
        customParams.put("dcIds", parentPageCache.get("dcIds"));
        customParams.put("upgradeOption", parentPageCache.get("upgradeOption"));
        customParams.put("patchType", parentPageCache.get("patchType"));
        customParams.put("cus_options", parentPageCache.get("cus_options"));
    }

    /**
     * Visibility follows whether the status is in COMPLETE_STATUS. The total time label is
     * refreshed on every call. The result banner is filled only when detail rows exist; otherwise
     * pnl_desc is hidden.
     */
    private void setProperties() {
        DynamicObject task = getModel().getDataEntity(true);
        String status = task.getString("status");

        boolean isComplete = ValidateStatus.COMPLETE_STATUS.contains(status);
        setVisible(isComplete);

        long totalTime = task.getLong("totaltime");
        updateTotalTime(totalTime);

        DynamicObjectCollection detail = task.getDynamicObjectCollection("validate_detail");
        if (detail != null && !detail.isEmpty()) {
            updateResultContent(status, detail);
        } else {
            getView().setVisible(Boolean.FALSE, "pnl_desc");
        }
    }

    /**
     * The title panel and the CTRL_COMPLETE controls are never visible together. A complete task
     * hides the title and shows the result controls, and any other status does the reverse.
     */
    private void setVisible(boolean isComplete) {
        getView().setVisible(!isComplete, "pnl_title");
        CTRL_COMPLETE.forEach(x -> getView().setVisible(isComplete, x));
    }

    /**
     * The total time comes from the task's totaltime field and is passed through the same
     * formatter used by both reports.
     */
    private void updateTotalTime(long totalTime) {
        Label lblTotalTime = getControl("lbl_total_time");
        String time = CommonUtils.formatTime(totalTime);
        lblTotalTime.setText(String.format(ResManager.loadKDString("校验总耗时：%s", "UpgradeValidateTaskEdit_9", "bos-mc-formplugin")
                , time));
    }

    /**
     * Builds the banner as a rounded div holding a one-row table with an icon cell and a message
     * cell. addContent opens the div, table and row, and the closing tags after the switch close
     * them, so each branch must add only td cells. Status A shows a green check with the success
     * text, E shows an orange mark with a warning count, and any other status takes the red
     * failure branch.
     */
    private void updateResultContent(String status, DynamicObjectCollection detail) {
        StringBuilder content = new StringBuilder();
        switch (status) {
            case "A": {
                addContent(content, "<div style=\"height:30px; line-height:25px; background-color:#DCFAE4; border:1px "
                        + "solid #A1E6B5; border-radius:25px; padding-left:10px;\">");
                content.append("<td style=\"width:20px\">")
                        .append("<div style=\"width:15px; height:15px; border-radius:50%; border:1px "
                                + "solid; text-align:center; line-height:15px; background-color:#18BC71; "
                                + "border-color:#18BC71; color:#FFFFFF; \">✔</div>")
                        .append("</td>").append("\n");
                content.append("<td>").append(ResManager.loadKDString("校验成功。", "UpgradeValidateTaskEdit_20", "bos-mc-formplugin"))
                        .append("</td>").append("\n");
                break;
            }
            case "E": {
                addContent(content, "<div style=\"height:30px; line-height:25px; background-color:#FFF1D4; border:1px "
                        + "solid #FFE0A6; border-radius:25px; padding-left:10px;\">");
                // Counts rows whose state equals the WARNING code. For example, three such rows
                // put 3 into the highlighted %d of the message.
                long count = detail.stream()
                        .filter(p -> StringUtils.equals(p.getString("state"),
                                ValidateStatus.WARNING.getCode()))
                        .count();
                content.append("<td style=\"width:20px\">")
                        .append("<div style=\"width:15px; height:15px; border-radius:50%; border:1px "
                                + "solid; text-align:center; line-height:15px; background-color:#FF991C; "
                                + "border-color:#FF991C; color:#FFFFFF; \">!</div>")
                        .append("</td>").append("\n");
                content.append("<td>")
                        .append(String.format(ResManager.loadKDString("校验成功（有警告）：升级前合法性校验警告<font color=#FF991C>%d</font>项。",
                                "UpgradeValidateTaskEdit_21", "bos-mc-formplugin"), count))
                        .append("</td>").append("\n");
                break;
            }
            default: {
                addContent(content, "<div style=\"height:30px; line-height:25px; background-color:#FFDBE0; border:1px "
                        + "solid #FFADB6; border-radius:25px; padding-left:10px;\">");
                content.append("<td style=\"width:20px\">")
                        .append("<div style=\"width:15px; height:15px; border-radius:50%; border:1px "
                                + "solid; text-align:center; line-height:15px; background-color:#FD6C6A; "
                                + "border-color:#FD6C6A; color:#FFFFFF; \">✖</div>")
                        .append("</td>").append("\n");
                // ERROR and FAILED rows are counted separately to choose one of three messages.
                // For example, 2 errors and 0 failures use the error-only text, while 2 errors and
                // 1 failure use the combined text with %1$d=2 and %2$d=1. When both counts are
                // zero, no message cell is added and only the icon shows.
                int errorCount = 0;
                int failedCount = 0;
                for (DynamicObject datum : detail) {
                    String state = datum.getString("state");
                    if (StringUtils.equals(state, ValidateStatus.ERROR.getCode())) {
                        errorCount++;
                    } else if (StringUtils.equals(state, ValidateStatus.FAILED.getCode())) {
                        failedCount++;
                    }
                }
                if (errorCount > 0 && failedCount == 0) {
                    content.append("<td>")
                            .append(String.format(ResManager.loadKDString("校验失败：升级前合法性校验异常<font color=#FB2323>%d</font>项。",
                                    "UpgradeValidateTaskEdit_22", "bos-mc-formplugin"), errorCount))
                            .append("</td>").append("\n");
                } else if (errorCount == 0 && failedCount > 0) {
                    content.append("<td>")
                            .append(String.format(ResManager.loadKDString("校验失败：升级前合法性校验失败<font color=#FB2323>%d</font>项。",
                                    "UpgradeValidateTaskEdit_23", "bos-mc-formplugin"), failedCount))
                            .append("</td>").append("\n");
                } else if (errorCount > 0 && failedCount > 0) {
                    content.append("<td>")
                            .append(String.format(ResManager.loadKDString("校验失败：升级前合法性校验异常<font color=#FB2323>%1$d</font>项，失败<font color=#FB2323>%2$d</font>项。",
                                    "UpgradeValidateTaskEdit_24", "bos-mc-formplugin"), errorCount, failedCount))
                            .append("</td>").append("\n");
                }
                break;
            }
        }

        // These three closing tags balance the tr, table and div opened by addContent in every
        // branch.
        content.append("</tr>").append("\n");
        content.append("</table>").append("\n");
        content.append("</div>");

        Html html = getControl("html_desc");
        // setConent is the control's method name as the Html API spells it.
        html.setConent(content.toString());
    }

    /**
     * Opens the banner container with the caller's styled div, followed by a borderless table and
     * its single row. The caller must add the cells and the closing tags.
     */
    private void addContent(StringBuilder content, String custom) {
        content.append(custom).append("\n");
        content.append("<table border=\"0\">").append("\n");
        content.append("<tr>").append("\n");
    }

    /**
     * Always re-enables Previous and removes ValidateTag first, undoing what validate set. An
     * incomplete status stops there after pushing those changes. A FAILED or ERROR result hides
     * Next and relabels the validate button so the run can be repeated. Any other complete status
     * hides the validate button and shows Next. Every path ends by sending the parent's changes to
     * the client.
     */
    private void updateParentView() {
        IFormView parentView = getView().getParentView();
        parentView.setEnable(Boolean.TRUE, "btn_previous");
        clearValidateTag(parentView);
        String status = getModel().getDataEntity(true).getString("status");

        if (!ValidateStatus.COMPLETE_STATUS.contains(status)) {
            getView().sendFormAction(parentView);
            return;
        }

        if (StringUtils.equals(status, ValidateStatus.FAILED.getCode())
                || StringUtils.equals(status, ValidateStatus.ERROR.getCode())) {
            parentView.setVisible(Boolean.FALSE, "btn_next");
            parentView.setVisible(Boolean.TRUE, "btn_export", "btn_validate");
            // The caption map holds only a zh_CN entry. It is passed as the text property through
            // updateControlMetadata rather than through a setter.
            Map<String, Object> caption = new HashMap<>(1);
            caption.put("zh_CN", ResManager.loadKDString("重新校验", "UpgradeValidateTaskEdit_25", "bos-mc-formplugin"));

            Map<String, Object> style = new HashMap<>(1);
            style.put("text", caption);
            parentView.updateControlMetadata("btn_validate", style);
        } else {
            parentView.setVisible(Boolean.FALSE, "btn_validate");
            parentView.setVisible(Boolean.TRUE, "btn_export", "btn_next");
        }
        getView().sendFormAction(parentView);
    }

    /**
     * Copies each row's description into desc and formats costtime into time, then refreshes the
     * grid. These derived columns depend on the model having been reloaded just before, as
     * closedCallBack does.
     */
    private void updateData() {
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("validate_detail");
        if (entryEntities == null || entryEntities.isEmpty()) {
            return;
        }

        for (DynamicObject entryEntity : entryEntities) {
            String desc = entryEntity.getString("description");
            entryEntity.set("desc", desc);

            long costTime = entryEntity.getLong("costtime");
            entryEntity.set("time", CommonUtils.formatTime(costTime));
        }

        getView().updateView("validate_detail");
    }

    /**
     * The five types in ENV_CTRL_VALIDATE_TYPES are skipped only on a lightweight deployment.
     * dependency_third_party_package is skipped on a lightweight deployment or when the dependency
     * validator is switched off. Every other type is kept. For example, lightweight false with the
     * dependency validator closed skips only the dependency type.
     */
    private boolean isIgnoreValidate(boolean isLightWeightLinux, boolean isCloseDependencyValidator, String typeNumber) {
        if (ENV_CTRL_VALIDATE_TYPES.contains(typeNumber)) {
            return isLightWeightLinux;
        } else if (StringUtils.equals(typeNumber, "dependency_third_party_package")) {
            return isLightWeightLinux || isCloseDependencyValidator;
        }
        return false;
    }

    /**
     * Colors only the foreground of the state field in the given row. The color string comes from
     * ValidatorHelper, looked up by state code.
     */
    private CellStyle createCellStyle(String state, int index) {
        String color = ValidatorHelper.getColorByState(state);
        CellStyle style = new CellStyle();
        style.setFieldKey("state");
        style.setForeColor(color);
        style.setRow(index);

        return style;
    }

    /**
     * Builds the shared header style: a royal blue background with vertical centering and a white
     * font. createEntity passes a null alignment, so only the title gets horizontal centering.
     */
    private ExcelStyle createExportStyle(HorizontalAlignment alignment) {
        ExcelStyle style = new ExcelStyle();
        style.setBackgroundColor(IndexedColors.ROYAL_BLUE);
        style.setAlignmentH(alignment);
        style.setAlignmentV(VerticalAlignment.CENTER);
        ExcelFont font = new ExcelFont(ResManager.loadKDString("微软雅黑", "UpgradeValidateTaskEdit_26", "bos-mc-formplugin"),
                IndexedColors.WHITE, true);
        style.setFont(font);
        return style;
    }

    /**
     * Read as first row, last row, first column, last column, these ranges match the header cells.
     * Row 0 spans columns 0 to 6 for the title. Row 1 spans columns 0 to 2 for the total time and
     * 4 to 6 for the status, leaving column 3 empty.
     */
    private List<Integer[]> createRanges() {
        List<Integer[]> ranges = new ArrayList<>();
        ranges.add(new Integer[]{0, 0, 0, 6});
        ranges.add(new Integer[]{1, 1, 0, 2});
        ranges.add(new Integer[]{1, 1, 4, 6});
        return ranges;
    }

    /**
     * Both the Excel report and the text report use this to turn a status code into its display
     * text.
     */
    private String getStatus(String code) {
        return ValidateStatus.getStatus(code);
    }

    /**
     * Sets one width for each exported column, 0 to 6, in the header order of createEntity. The
     * description column is the widest at 50.
     */
    private Map<Integer, Integer> getCellWidth() {
        Map<Integer, Integer> cellWidths = new HashMap<>(7);
        cellWidths.put(0, 14);
        cellWidths.put(1, 24);
        cellWidths.put(2, 34);
        cellWidths.put(3, 8);
        cellWidths.put(4, 12);
        cellWidths.put(5, 50);
        cellWidths.put(6, 30);
        return cellWidths;
    }

    /**
     * ValidateTag is set here by validate and removed by updateParentView. Its presence in the
     * parent cache therefore spans from the start of a run until the progress form closes or a
     * re-run reset fails.
     */
    private void setValidateTag(IFormView view) {
        IPageCache cache = view.getService(IPageCache.class);
        cache.put("ValidateTag", "1");
    }

    private void clearValidateTag(IFormView view) {
        IPageCache cache = view.getService(IPageCache.class);
        cache.remove("ValidateTag");
    }
}
