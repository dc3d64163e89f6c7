/*
 * Drives a four-step upgrade wizard in which each tab (patch, option, validate, upgrade) embeds a
 * child form in its own panel. Selecting a tab shows that child form and stores its page id in the
 * page cache under the tab key. getUpgradeFlowService then binds an IUpgradeFlow to that child
 * page, and the previous, next, validate and export operations are handed to it. Before leaving
 * the option or validate step, the plugin checks the chosen data centers, warning results,
 * installed versions and upgrade records, and any finding opens a confirmation whose callback
 * resumes the flow. The upgrade step reads its parameters from the page cache, starts the upgrade
 * and shows its status, or returns a failure map to the parent and closes.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.common.utils.Tools;
import kd.bos.mc.entity.EnvironmentEntity;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.UpgradeRecordService;
import kd.bos.mc.upgrade.DocPathValue;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.entity.confirm.ConfirmContent;
import kd.bos.mc.upgrade.entity.confirm.ConfirmResult;
import kd.bos.mc.upgrade.entity.confirm.UpgradeConfirm;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.upgrade.flow.service.IUpgradeFlow;
import kd.bos.mc.upgrade.flow.service.ServiceFactory;
import kd.bos.mc.validate.parser.CustomizedPatchParser;
import kd.bos.mc.validate.parser.IllegalPatchParser;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

/**
 * @des 升级窗口
 */
public class UpgradeFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    private final static Logger LOG = LoggerBuilder.getLogger(UpgradeFormPlugin.class);

    /**
     * Action id that ties the modal opened by showUpgradeConfirm to the branch in closedCallBack
     * that resumes the flow.
     */
    private final static String CALLBACK_UPGRADE_CONFIRM = "upgrade_confirm";

    /**
     * Key in the map returned to the parent window; every failure path in this class puts false
     * under it together with a "msg" entry.
     */
    private final static String SUCCESS = "success";

    /**
     * Subscribes to tab changes so that tabSelected can build each step's child form when its tab
     * is chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tab");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Opens the wizard on the patch step, then sets toolbar visibility from whatever tab is
        // current afterwards, so the buttons match the shown step.
        Tab tab = this.getControl("tab");
        tab.selectTab("step_patch");
        tab.activeTab("step_patch");
        updateView(tab.getCurrentTab());
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        // Each step method first adjusts the toolbar and then embeds its child form; unknown tab
        // keys are ignored.
        switch (tabKey) {
            case "step_patch":
                stepPatch();
                break;
            case "step_option":
                stepOption();
                break;
            case "step_validate":
                stepValidate();
                break;
            case "step_upgrade":
                stepUpgrade();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The service is bound to the child page of the current tab, so every operation acts on
        // the step the user is looking at.
        IUpgradeFlow service = getUpgradeFlowService();
        // canChangeTab runs before the close check, so while the child page is still loading,
        // every operation, close included, only shows a tip and changes nothing.
        boolean canChange = canChangeTab(service);
        if (canChange && !StringUtils.equals(operateKey, "close")) {
            switch (operateKey) {
                case "previous":
                    service.previous();
                    break;
                case "next":
                    next(service);
                    break;
                case "validate":
                case "export":
                    // Validate and export share one entry point; customOp receives the operation
                    // key and decides what to do.
                    service.customOp(operateKey);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the upgrade confirmation modal is handled here; a null return or any result other
        // than "confirm" leaves the wizard on its current step.
        if (StringUtils.equals(actionId, CALLBACK_UPGRADE_CONFIRM)){
            Object returnData = e.getReturnData();
            if (returnData == null){
                return;
            }
            //解析升级确认弹窗的回调
            ConfirmResult confirmResult = JSON.parseObject(returnData.toString(), ConfirmResult.class);
            String result = confirmResult.getResult();
            if (!StringUtils.equals(result, "confirm")){
                return;
            }
            String type = confirmResult.getType();
            IUpgradeFlow service = getUpgradeFlowService();
            String currentTab = service.getCurrentTab();
            // 部分校验结果展示完毕后在此进行下一步
            if (StringUtils.equals(type, "WarnValidate")){
                // Accepting warnings re-enters the full check chain, so version and record checks
                // still run and may open another confirmation.
                next(service, currentTab);
            }else {
                // 升级参数部分：检查版本范围/warning检查已通过，此时需要继续检查设置检验有效性
                if (StringUtils.equals(currentTab, "step_option") && !StringUtils.equals(type, "RecordValidate")){
                    // This branch covers the confirmed version intercepts (EnvInterceptDc,
                    // EnvInterceptApp) raised while leaving the option step; they stopped
                    // next(service, currentTab) before its record check, so that check is run
                    // here. A confirmed RecordValidate skips it and advances directly.
                    DynamicObject optionEntity = service.getView().getModel().getDataEntity(true);
                    boolean appstoreUpgrade = optionEntity.getBoolean("upgrade_appstore");
                    boolean rsUpgrade = optionEntity.getBoolean("upgrade_static_resource");
                    boolean datacenterUpgrade = optionEntity.getBoolean("upgrade_datacenter");
                    List<Long> datacenterIds = getDatacenterIds(optionEntity);
                    // The record check may open its own confirmation and return false; in that
                    // case the flow waits for that modal's callback instead of advancing.
                    Long envId = (Long)this.getView().getFormShowParameter().getCustomParam("envId");
                    boolean next = next(this.getPageCache(), envId,datacenterIds, appstoreUpgrade, rsUpgrade, datacenterUpgrade);
                    if (!next){
                        return;
                    }
                }
                // Reached for a confirmed RecordValidate, for confirmed version intercepts outside
                // the option step, and for option-step intercepts whose record check passed.
                service.next();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Resumes after the data-center list shown by next_option; any result other than Yes
        // leaves the wizard where it is.
        if (MessageBoxResult.Yes != e.getResult()) {
            return;
        }
        IUpgradeFlow service = getUpgradeFlowService();
        String currentTab = service.getCurrentTab();
        switch (e.getCallBackId()) {
            // Going on to the upgrade step still needs the version and record checks; going to the
            // validate step advances at once.
            case "OptionUpgradeValidate":
                next(service, currentTab);
                break;
            case "DatacenterValidate":
                service.next();
                break;
            default:
                break;
        }
    }

    /**
     * @des 补丁选择
     */
    private void stepPatch() {
        // Embeds the patch-selection form and passes on this window's custom params (such as
        // envId). The cached page id is what getUpgradeFlowService later uses to bind the
        // patch-step service.
        updateView("step_patch");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade_patch");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_patch");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        parameter.setCustomParams(showParameter.getCustomParams());
        this.getPageCache().put("step_patch", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    /**
     * @des 升级参数
     */
    private void stepOption() {
        // Loads the option record stored for this environment and opens it in edit mode inside
        // pnl_option, passing envId and the environment's data-center ids.
        updateView("step_option");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        long envId = (long) showParameter.getCustomParam("envId");
        QFilter filter = new QFilter("envid", "=", envId);
        DynamicObject upgradeOption = BusinessDataServiceHelper.loadSingleFromCache("mc_upgrade_option", "id", filter.toArray());
        //默认取一个id，防止报错
        long optionId = 1559560200514451456L;
        // The fixed fallback id above is kept only when no option record matches envid.
        if (upgradeOption != null){
            optionId = upgradeOption.getLong("id");
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_upgrade_option");
        parameter.setPkId(optionId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        // A fresh page id on every visit recreates the option form; the previous page id is read
        // from the cache below before this one replaces it.
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_option");
        parameter.setCustomParam("envId",envId);
        // 传递环境下所有数据中心的ID
        String allDcIds = (String) showParameter.getCustomParam("allDcIds");
        parameter.setCustomParam("allDcIds",allDcIds);
        // 传递升级参数选择的数据中心的ID
        String optionPageId = this.getPageCache().get("step_option");
        // When the step is visited again and the earlier option page still exists, its chosen data
        // centers and cus_options are passed into the new page so the choices survive navigation.
        // For example, rows with base-data ids 101 and 102 become customDcIds "101,102".
        if (StringUtils.isNotBlank(optionPageId) && this.getView().getView(optionPageId) != null){
            DynamicObject option = this.getView().getView(optionPageId).getModel().getDataEntity(true);
            DynamicObjectCollection datacenters = option.getDynamicObjectCollection("datacenters");
            if ( datacenters != null && !datacenters.isEmpty()){
                String customDcIds = datacenters.stream()
                        .map(x -> x.getString("fbasedataid_id"))
                        .collect(Collectors.joining(","));
                parameter.setCustomParam("customDcIds",customDcIds);
            }
            String cusOptions = option.getString("cus_options");
            parameter.setCustomParam("cus_options", cusOptions);
        }
        // Stored only after the lookup above, so the next visit finds this page as the previous
        // one.
        this.getPageCache().put("step_option", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    private void stepValidate() {
        // Embeds the validation task form with envId and caches its page id under the step key for
        // getUpgradeFlowService.
        this.updateView("step_validate");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mc_validate_task");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_validate");
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        parameter.setCustomParam("envId",envId);
        this.getPageCache().put("step_validate", parameter.getPageId());
        this.getView().showForm(parameter);
    }

    /**
     * @des 升级详情
     */
    private void stepUpgrade() {
        // Starting the upgrade happens on tab selection. On success the detail form receives
        // envId, updateId and the status log. On failure the error is logged, {success: false,
        // msg} goes to the parent and the window closes; a KDException passes its own message, any
        // other exception a generic one.
        this.updateView("step_upgrade");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade_detail");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("pnl_upgrade");
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        try {
            JSONObject statusLog = this.update(envId);
            // A null status log becomes a NullPointerException here, which the generic catch below
            // reports.
            long updateId = Objects.requireNonNull(statusLog).getLong("updateId");
            // 将更新任务id关联到前置校验任务
            String taskId = this.getPageCache().get("taskId");
            // The pre-validation task, when its id is in the page cache, is linked to the new
            // update so the two records can be related.
            if (StringUtils.isNotBlank(taskId)) {
                ValidateDispatcher.updateUpdateId(Long.parseLong(taskId), updateId);
            }
            parameter.setCustomParam("envId",envId);
            parameter.setCustomParam("updateId",updateId);
            parameter.setCustomParam("updateLog",statusLog);
            this.getPageCache().put("step_patch", parameter.getPageId());
            this.getView().showForm(parameter);
        } catch (KDException ex) {
            LOG.error(ResManager.loadKDString("升级异常", "UpgradeFormPlugin_0", "bos-mc-formplugin"), ex);
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put(SUCCESS, false);
            returnData.put("msg", ex.getMessage());
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("升级异常", "UpgradeFormPlugin_0", "bos-mc-formplugin"), ex);
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put(SUCCESS, false);
            returnData.put("msg", ResManager.loadKDString("升级异常，详情请查看日志。", "UpgradeFormPlugin_1", "bos-mc-formplugin"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Per-step toolbar: the patch step has no previous button, the option step has previous and
     * next, and the validate step swaps next for validate and renames it. btn_export stays hidden
     * in all three, and the upgrade step hides the whole pnl_op panel so no navigation is offered
     * once the upgrade has started.
     */
    private void updateView(String tabKey) {
        switch (tabKey) {
            case "step_patch":
                this.getView().setVisible(Boolean.FALSE, "btn_export", "btn_previous", "btn_validate");
                this.getView().setVisible(Boolean.TRUE, "pnl_op", "btn_exit", "btn_next");
                break;
            case "step_option":
                this.getView().setVisible(Boolean.FALSE, "btn_export",  "btn_validate");
                this.getView().setVisible(Boolean.TRUE, "pnl_op", "btn_exit", "btn_previous", "btn_next");
                break;
            case "step_validate":
                this.getView().setVisible(Boolean.FALSE, "btn_export", "btn_next");
                this.getView().setVisible(Boolean.TRUE, "pnl_op", "btn_exit", "btn_previous", "btn_validate");
                this.setBtnCaption();
                break;
            case "step_upgrade":
                this.getView().setVisible(Boolean.FALSE, "pnl_op");
                break;
            default:
                break;
        }
    }

    private void setBtnCaption() {
        // Replaces the text metadata of btn_validate with a localized caption; only the zh_CN
        // entry is set.
        Map<String, Object> caption = new HashMap<>(1);
        caption.put("zh_CN", ResManager.loadKDString("开始校验", "UpgradeFormPlugin_2", "bos-mc-formplugin"));
        Map<String, Object> style = new HashMap<>(1);
        style.put("text", caption);
        this.getView().updateControlMetadata("btn_validate", style);
    }

    /**
     * @des 展示升级检查的结果
     */
    private void showUpgradeConfirm(String title, String type, List<ConfirmContent> contents){
        // The full confirmation is serialized into the page cache under operationResult and also
        // passed as paramConfirmMessage, while the modal gets only the first two messages plus a
        // hasMore flag. For example, 5 contents give 2 messages and hasMore true; 1 content gives
        // 1 message and false. Closing the modal calls closedCallBack with
        // CALLBACK_UPGRADE_CONFIRM.
        UpgradeConfirm confirm = new UpgradeConfirm(type, contents);
        IPageCache cache = this.getView().getService(IPageCache.class);
        cache.put("operationResult", JSON.toJSONString(confirm));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upgrade_confirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        List<String> messages = new ArrayList<>(2);
        int count = contents.size();
        for (int i=0; i < 2 && i < count; i++){
            ConfirmContent content = contents.get(i);
            messages.add(content.getMessage());
        }
        parameter.setCustomParam("type", confirm.getType());
        parameter.setCustomParam("content", messages);
        parameter.setCustomParam("paramConfirmMessage", JSON.toJSONString(confirm));
        parameter.setCustomParam("hasMore", contents.size() > 2);
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        parameter.setCustomParam("envId",envId);
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_UPGRADE_CONFIRM));
        this.getView().showForm(parameter);
    }

    private void next(IUpgradeFlow service) {
        // 视图跳转到升级和构建校验页面
        String nextTab = service.getNextTab();
        // Only moves into the validate or upgrade step are checked; any other move advances
        // directly.
        if (StringUtils.equals(nextTab, "step_upgrade") || StringUtils.equals(nextTab, "step_validate")){
            String currentTab = service.getCurrentTab();
            // 当前在参数设置页面时，需要校验数据中心的选择
            if (StringUtils.equals(currentTab, "step_option")){
                // Leaving the option step with data centers chosen asks the user to confirm the
                // list and stops; confirmCallBack continues from there. With none chosen the flow
                // advances at once, and the version and record checks are not run.
                DynamicObject optionEntity = service.getView().getModel().getDataEntity();
                // 判断是否选择了数据中心
                DynamicObjectCollection datacenters = optionEntity.getDynamicObjectCollection("datacenters");
                if (datacenters != null && !datacenters.isEmpty()){
                    // 提示是否要在这些数据中心进行升级
                    if (StringUtils.equals(nextTab, "step_upgrade")){
                        next_option(datacenters, "OptionUpgradeValidate");
                    }else {
                        next_option(datacenters, "DatacenterValidate");
                    }
                    return;
                } else {
                    service.next();
                    return;
                }
            } else if (StringUtils.equals(currentTab, "step_validate")){
                DynamicObject validateEntity = service.getView().getModel().getDataEntity(true);
                String validateStatus = validateEntity.getString("status");
                // Statuses other than WARNING fall through to the version and record checks below.
                if (StringUtils.equals(validateStatus, ValidateStatus.WARNING.getCode())){
                    // 只有Waring状态，展示弹窗给出提示
                    DynamicObjectCollection details = validateEntity.getDynamicObjectCollection("validate_detail");
                    // If the validation has no detail rows, next(details) returns without a dialog
                    // and the wizard stays on the validate step.
                    next(details);
                    return;
                }
            }
            // Reached when the current tab is neither option nor validate, or when the validate
            // status is not WARNING.
            next(service, currentTab);
        }else {
            service.next();
        }

    }

    /**
     * 提示是否要在这些数据中心执行升级
     */
    private void next_option(DynamicObjectCollection datacenters, String upgradeStatus){
        // The confirmation lists each chosen data center as a numbered line taken from its
        // base-data name; for centers A and B the text is "1、A", line break, "2、B", line break.
        // The callback id decides what confirmCallBack does after Yes.
        String title = ResManager.loadKDString("以下数据中心将会进行升级，请确认无误后，进行操作。", "UpgradeFormPlugin_13", "bos-mc-formplugin");
        StringBuilder stringBuilder = new StringBuilder();
        for ( int i = 0; i < datacenters.size(); i++) {
            stringBuilder.append(i + 1).append("、")
                    .append(datacenters.get(i).getDynamicObject("fbasedataid").getString("name"))
                    .append(System.lineSeparator());
        }
        this.getView().showConfirm(
                title, stringBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(upgradeStatus));
    }

    /**
     * Only rows whose state is WARNING become confirmation entries, each with its type, a
     * localized warning label and description_tag. If rows exist but none is a warning, the modal
     * still opens with no messages and hasMore false.
     */
    private void next(DynamicObjectCollection details){
        if (details == null || details.isEmpty()){
            return;
        }
        List<ConfirmContent> contents = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            String state = detail.getString("state");
            if (!StringUtils.equals(state, ValidateStatus.WARNING.getCode())){
                continue;
            }
            String type = detail.getString("type");
            String desc = detail.getString("description_tag");
            ConfirmContent content = ConfirmContent.create(type, ResManager.loadKDString("警告", "UpgradeFormPlugin_3", "bos-mc-formplugin"), desc);
            contents.add(content);
        }
        showUpgradeConfirm(
                ResManager.loadKDString("当前升级校验结果存在警告项，继续升级可能存在风险。", "UpgradeFormPlugin_4", "bos-mc-formplugin"),
                "WarnValidate", contents);
    }

    private void next(IUpgradeFlow service, String currentTab){
        // The three upgrade flags and the data-center ids come from the option page's entity when
        // leaving the option step, and otherwise from the page cache.
        Long envId = (Long)this.getView().getFormShowParameter().getCustomParam("envId");
        String envType = EnvironmentService.getEnvType(envId);
        IPageCache cache = this.getPageCache();
        try {
            boolean appstoreUpgrade;
            boolean rsUpgrade;
            boolean datacenterUpgrade;
            List<Long> datacenterIds;
            // Each check returns false after opening its own confirmation, and this method then
            // stops; closedCallBack resumes the flow when the user confirms.
            if (StringUtils.equals(currentTab, "step_option")){
                DynamicObject optionEntity = service.getView().getModel().getDataEntity(true);
                appstoreUpgrade = optionEntity.getBoolean("upgrade_appstore");
                rsUpgrade = optionEntity.getBoolean("upgrade_static_resource");
                datacenterUpgrade = optionEntity.getBoolean("upgrade_datacenter");
                datacenterIds = this.getDatacenterIds(optionEntity);
            }else {
                // 前置校验页升级至执行升级时，需校验历史升级版本记录
                appstoreUpgrade = Boolean.parseBoolean(cache.get("upgrade_appstore"));
                rsUpgrade = Boolean.parseBoolean(cache.get("upgrade_static_resource"));
                datacenterUpgrade = Boolean.parseBoolean(cache.get("upgrade_datacenter"));
                datacenterIds = this.getDatacenterIds(cache);
            }
            // Develop environments skip the installed-version checks.
            if (!StringUtils.equals(envType, EnvironmentEntity.EnvType.DEVELOP.getValue())){
                // 非开发环境拦截
                boolean next = next(cache, envId,datacenterIds, appstoreUpgrade, datacenterUpgrade);
                if (!next){
                    return;
                }
            }
            if (StringUtils.equals(currentTab, "step_option")){
                // 校验补丁包/产品中记录的版本，是否与本此升级版本一致【回迁安装引导场景】
                boolean next = next(cache, envId, datacenterIds, appstoreUpgrade, rsUpgrade, datacenterUpgrade);
                if (!next){
                    return;
                }
            }

            service.next();
        }catch (Exception ex){
            LOG.error(ResManager.loadKDString("升级异常", "UpgradeFormPlugin_0", "bos-mc-formplugin"), ex);
            Map<String,Object> returnData = new HashMap<>(2);
            returnData.put(SUCCESS, false);
            returnData.put("msg", ResManager.loadKDString("升级异常，详情请查看日志。", "UpgradeFormPlugin_1", "bos-mc-formplugin"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    private boolean next(IPageCache cache, long envId, List<Long> datacenterIds, boolean appstoreUpgrade, boolean datacenterUpgrade){
        // The cached productInfo is a JSON object keyed by product number, each entry carrying the
        // chosen version under "ver".
        JSONObject productInfo = JSON.parseObject(cache.get("productInfo"));
        Set<String> productNumbers = productInfo.keySet();
        // The data-center check runs first, and if it opens a confirmation the app store check is
        // skipped, so at most one dialog is shown per attempt. With both flags off the result is
        // true.
        if (datacenterUpgrade){
            // 产品升级数据中心中
            boolean next = next(datacenterIds, productNumbers, productInfo);
            if (!next){
                return false;
            }
        }
        // 产品升级执行应用仓库
        if (appstoreUpgrade){
            return next(envId, productNumbers, productInfo);
        }
        return true;
    }

    /**
     * Compares the version recorded in each chosen data center with the chosen version of each
     * product. Centers missing from the result, and products with no recorded version, are
     * skipped. A null or empty result means nothing is recorded and the check passes.
     */
    private boolean next(List<Long> datacenterIds, Set<String> productNumbers, JSONObject productInfo){
        // 查询当前环境中各个数据中心的版本 key:datacenterId value:(key:number value:version)
        Map<String, Map<String, String>>  curVersions = VersionRecordService.loadCurrentVersions(datacenterIds, productNumbers);
        if (curVersions != null && !curVersions.isEmpty()){
            List<ConfirmContent> contents = new ArrayList<>(datacenterIds.size());
            for (Long datacenterId : datacenterIds) {
                // The version map is keyed by the data center id as a string, so the Long id is
                // converted before lookup.
                String dcId = String.valueOf(datacenterId);
                Map<String, String> curVersion = curVersions.get(dcId);
                if (curVersion != null && !curVersion.isEmpty()){
                    for (String productNumber : productNumbers) {
                        String curVer = curVersion.get(productNumber);
                        if (curVer == null){
                            continue;
                        }
                        // productNumbers are the keys of productInfo itself, so this lookup always
                        // finds an entry.
                        String ver = productInfo.getJSONObject(productNumber).getString("ver");
                        // 如果选择的版本，小于等于当前版本，给出警告信息
                        if (Tools.compareVersion(curVer, ver) >= 0){
                            String message = String.format(
                                    ResManager.loadKDString("数据中心【%1$s】已升级过【%2$sV%3$s】补丁包，不低于所选版本【V%4$s】",
                                            "UpgradeFormPlugin_5", "bos-mc-formplugin"),
                                    dcId, productNumber, curVer, ver);
                            ConfirmContent content = ConfirmContent.create(ResManager.loadKDString("数据中心版本检测", "UpgradeFormPlugin_10", "bos-mc-formplugin"),
                                    ResManager.loadKDString("警告", "UpgradeFormPlugin_3", "bos-mc-formplugin"), message);
                            contents.add(content);
                        }
                    }
                }
            }
            if (!contents.isEmpty()){
                showUpgradeConfirm(
                        ResManager.loadKDString("该环境已升级过此包或更高版本，继续升级可能存在风险。", "UpgradeFormPlugin_6", "bos-mc-formplugin"),
                        "EnvInterceptDc", contents);
                // Returning false tells the caller a confirmation is open and the flow must wait
                // for it.
                return false;
            }else {
                return true;
            }
        }
        return true;
    }

    /**
     * Same comparison as the data-center check, but against the single version set recorded for
     * the environment's app store, keyed by product number only.
     */
    private boolean next(Long envId,Set<String> productNumbers, JSONObject productInfo){
        // 查询当前环境中应用仓库的版本 key:number value:version
        Map<String, String> curVersions = VersionRecordService.loadAppstoreCurrentVersions(envId, productNumbers);
        if (curVersions != null && !curVersions.isEmpty()){
            List<ConfirmContent> contents = new ArrayList<>(productNumbers.size());
            for (String productNumber : productNumbers) {
                String curVer = curVersions.get(productNumber);
                if (curVer == null){
                    continue;
                }
                String ver = productInfo.getJSONObject(productNumber).getString("ver");
                // 如果选择的版本，小于等于当前版本，给出警告信息
                if (Tools.compareVersion(curVer, ver) >= 0){
                    String message = String.format(
                            ResManager.loadKDString("环境已升级过【%1$sV%2$s】补丁包，不低于所选版本【V%3$s】",
                                    "UpgradeFormPlugin_7", "bos-mc-formplugin"),
                            productNumber, curVer, ver);
                    ConfirmContent content = ConfirmContent.create(ResManager.loadKDString("应用仓库版本检测", "UpgradeFormPlugin_11", "bos-mc-formplugin"),
                            ResManager.loadKDString("警告", "UpgradeFormPlugin_3", "bos-mc-formplugin"), message);
                    contents.add(content);
                }
            }
            if (!contents.isEmpty()){
                showUpgradeConfirm(
                        ResManager.loadKDString("该环境已升级过此包或更高版本，继续升级可能存在风险。", "UpgradeFormPlugin_6", "bos-mc-formplugin"),
                        "EnvInterceptApp", contents);
                return false;
            }else {
                return true;
            }
        }
        return true;
    }

    private boolean next(IPageCache cache, long envId, List<Long> dataCenterIds, boolean appstoreUpgrade, boolean rsUpgrade, boolean datacenterUpgrade){
        // Checks the patch's upgrade records against the environment. A patch type whose code
        // equals that of PatchType(0) passes at once; otherwise patch info is rebuilt from the
        // selected patches, the environment and the chosen data centers.
        PatchType patchType = JSON.parseObject(cache.get("patchType"), PatchType.class);
        int productType = patchType.getCode();
        if (productType == new PatchType(0).getCode()){
            return true;
        }
        Environment environment = EnvironmentService.getEnvironment(envId);
        // The ids are joined for the service call, e.g. [101, 102] gives "101,102"; an empty list
        // gives an empty string.
        String strDcId = dataCenterIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        List<DataCenter> dataCenters = DataCenterService.getDataCenters(envId, strDcId, true);
        List<String> selectedPatches = patchType.getSelectPatches();
        String rootSign = patchType.getRootSign();
        try {
            // 获取补丁包信息
            PatchInfo patchInfo = UpgradeUtil.createSepPatchInfo(selectedPatches, environment, dataCenters, rootSign, true);
            // 补丁包中的记录
            Set<String> records = patchInfo.getRecords();
            Map<String, ProductInfo> productInfo = patchInfo.getProductInfo();
            // A patch that carries no records has nothing to compare and passes.
            if (records == null || records.isEmpty()){
                return true;
            }
            // key：产品编码，value：产品包版本
            Map<String, String> products = productInfo.values().stream().collect(Collectors.toMap(ProductInfo::getNumber, ProductInfo::getVersion));
            List<ConfirmContent> contents = new ArrayList<>();
            // Each enabled target (app store, static resources, data centers) is validated on its
            // own, and each returned error becomes one entry labelled with the name of its
            // ValidateType.
            if (appstoreUpgrade){
                ErrorCode errorCode = UpgradeRecordService.upgradeRecordValidate(envId, products, records, "app", productType);
                if (errorCode != null){
                    String type = new ValidateType(17).getName();
                    ConfirmContent content = ConfirmContent.create(type, ResManager.loadKDString("警告", "UpgradeFormPlugin_3", "bos-mc-formplugin") ,errorCode.getFormatMessage());
                    contents.add(content);
                }
            }
            if (rsUpgrade){
                ErrorCode errorCode = UpgradeRecordService.upgradeRecordValidate(envId, products, records, "rs", productType);
                if (errorCode != null){
                    String type = new ValidateType(18).getName();
                    ConfirmContent content = ConfirmContent.create(type, ResManager.loadKDString("警告", "UpgradeFormPlugin_3", "bos-mc-formplugin") ,errorCode.getFormatMessage());
                    contents.add(content);
                }
            }
            if (datacenterUpgrade){
                ErrorCode errorCode = UpgradeRecordService.upgradeRecordValidate(dataCenterIds, products, records, productType);
                if (errorCode != null){
                    String type = new ValidateType(19).getName();
                    ConfirmContent content = ConfirmContent.create(type, ResManager.loadKDString("警告", "UpgradeFormPlugin_3", "bos-mc-formplugin") ,errorCode.getFormatMessage());
                    contents.add(content);
                }
            }
            if (contents.isEmpty()){
                return true;
            }
            showUpgradeConfirm(ResManager.loadKDString("当前回迁版本校验存在差异项，继续升级可能存在风险。", "UpgradeFormPlugin_8", "bos-mc-formplugin"),
                    "RecordValidate", contents
            );
            return false;
        }catch (Exception ex){
            String message = ResManager.loadKDString("升级异常，详情请查看日志。", "UpgradeFormPlugin_1", "bos-mc-formplugin");
            // Only a KDException whose error code is "601" shows its own message; every other
            // failure shows the generic text.
            if (ex instanceof KDException){
                String errorCode = ((KDException) ex).getErrorCode().getCode();
                if (StringUtils.equals(errorCode, String.valueOf(601))){
                    message = ex.getMessage();
                }
            }
            this.getView().showErrorNotification(message);
        }
        // Reached only after an error notification, so the wizard stays on its current step.
        return false;
    }

    /**
     * @des 执行升级
     */
    private JSONObject update(long envId) {
        // Builds the UpgradeParam from values kept in the page cache: data-center ids, the
        // execution-step map from upgradeOption, the patch type, the upgrade mode (ALL when blank)
        // and the restart flag read from "mc.upgrade.clusterrestart" with "false" as default.
        // Checks that fail throw, and stepUpgrade catches them.
        IPageCache cache = this.getPageCache();
        List<String> paths = JSON.parseArray(cache.get("path"), String.class);
        List<String> products = JSON.parseArray(cache.get("product"), String.class);
        String strDcId = cache.get("dcIds");
        String upgradeType = cache.get("upgradeType");
        Map<String, Object> executeSteps = JSON.parseObject(cache.get("upgradeOption"), Map.class);
        PatchType patchType = JSON.parseObject(cache.get("patchType"), PatchType.class);
        boolean isRestartEnv = ObjectUtil.parseBoolean(executeSteps.getOrDefault("mc.upgrade.clusterrestart", "false"));
        String upgradeModelName = cache.get("upgradeMode");
        // UpgradeModel.valueOf throws IllegalArgumentException for an unknown name, which
        // stepUpgrade reports as a generic failure.
        UpgradeModel upgradeModel = (StringUtils.isEmpty(upgradeModelName) ? UpgradeModel.ALL : UpgradeModel.valueOf(upgradeModelName));
        UpgradeParam upgradeParam = new UpgradeParam(envId, strDcId, executeSteps);
        // Patch types other than code 0 rebuild the full patch info; code 0 uses only the first
        // cached path and product number.
        if (patchType.getCode() != new PatchType(0).getCode()){
            // 获取环境
            Environment environment = EnvironmentService.getEnvironment(envId);
            // 获取数据中心
            List<DataCenter> dataCenters = DataCenterService.getDataCenters(envId, strDcId, true);
            List<String> selectedPatches = patchType.getSelectPatches();
            String rootSign = patchType.getRootSign();
            // 获取补丁包信息
            PatchInfo patchInfo = UpgradeUtil.createSepPatchInfo(selectedPatches, environment, dataCenters, rootSign, true);
            upgradeParam.setPatchInfo(patchInfo);
        }else {
            // 设置补丁包路径和产品编码
            upgradeParam.setPath(paths.get(0));
            upgradeParam.setProductNumber(products.get(0));
        }
        upgradeParam.setRestartEnv(isRestartEnv);
        upgradeParam.setUpgradeModel(upgradeModel);
        upgradeParam.setUpgradeType(upgradeType);
        // "101,102" becomes [101, 102]; an empty or non-numeric segment throws
        // NumberFormatException.
        List<Long> dcIds = Arrays.stream(strDcId.split(",")).map(Long::parseLong).collect(Collectors.toList());
        if (patchType.getCode() == new PatchType(0).getCode()) {
            // For code 0 the package file at the chosen path is parsed and checked against the
            // data centers before the upgrade starts.
            DocPathValue docPathValue = PatchXmlUtil.loadFileByPath(upgradeParam.getPath());
            IllegalPatchParser parser = new IllegalPatchParser(dcIds, docPathValue);
            parser.check();
        }
        this.checkCustomizedPack(envId, patchType, dcIds);
        // 执行升级
        return FlowControl.getFlowControl().defaultUpgrade(upgradeParam);
    }

    /**
     * @des 获取当前页面的升级流程控制实例
     */
    private IUpgradeFlow getUpgradeFlowService() {
        // The service is chosen by the current tab key and initialized with this view and the
        // child page id cached under the same key, so the tab's step method must already have run.
        // Initialization happens on every lookup.
        Tab tab = this.getControl("tab");
        String currentTab = tab.getCurrentTab();
        IUpgradeFlow service = ServiceFactory.getService(currentTab);
        service.initialize(this.getView(), this.getPageCache().get(currentTab));
        return service;
    }

    /**
     * Reads base-data ids from the datacenters collection; with none selected it returns an empty
     * list, so the version checks find nothing and the record check passes an empty id string.
     */
    private List<Long> getDatacenterIds(DynamicObject optionEntity){
        // 判断是否选择了数据中心
        DynamicObjectCollection datacenters = optionEntity.getDynamicObjectCollection("datacenters");
        if (datacenters != null && !datacenters.isEmpty()){
            return datacenters.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private List<Long> getDatacenterIds(IPageCache cache){
        // Expects a JSON array of ids stored under "datacenters" in the page cache.
        return JSON.parseArray(cache.get("datacenters"), Long.class);
    }

    private boolean canChangeTab(IUpgradeFlow service) {
        // Guards against acting on a child page whose data is still loading.
        boolean isDataLoaded = service.getView().getModel().isDataLoaded();
        if (!isDataLoaded){
            this.getView().showTipNotification(
                    ResManager.loadKDString("页面还未加载完毕，请稍候。", "UpgradeFormPlugin_9", "bos-mc-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * @des 校验定制包
     */
    private void checkCustomizedPack(long clusterId, PatchType patchType, List<Long> dcIds){
        // Only patch types with codes 5, 6 or 8 are checked. Every selected package is checked,
        // failures are collected with the package name, and one UpdateException carrying all of
        // them is thrown after the loop. The parameter named clusterId receives the environment id
        // from update.
        int code = patchType.getCode();
        if (code != new PatchType(6).getCode() && code != new PatchType(8).getCode()
                && code != new PatchType(5).getCode()){
            return;
        }
        StringBuilder message = new StringBuilder();
        List<String> paths = patchType.getSelectPatches();
        String rootSign = patchType.getRootSign();
        int i = 1;
        int size = paths.size();
        for (String path : paths){
            // key：产品编码#__版本号
            String replace = path.replace("#__",File.separator);
            String relativePath = UpgradeUtil.formatRootSign(rootSign) + File.separatorChar + replace + File.separatorChar;
            try {
                KdpkgsV2 kdpkgsV2 = PatchXmlUtil.getSepKdpkgs(relativePath);
                CustomizedPatchParser parser = new CustomizedPatchParser(clusterId, kdpkgsV2);
                parser.check(dcIds);
            } catch (Exception ex){
                LOG.error("checkCustomizedPack failed", ex);
                String msg = String.format(ResManager.loadKDString("【%1$s】%2$s", "UpgradeFormPlugin_12",
                        "bos-mc-upgrade"),
                        getCustomizedProductName(path), ex.getMessage());
                message.append(msg);
                // i counts every path, not only failures, so a line break is skipped only when the
                // last package fails.
                if (i < size){
                    message.append("\r\n");
                }
            }
            i++;
        }
        if (message.length() != 0){
            throw new UpdateException(message.toString());
        }
    }

    private String getCustomizedProductName(String path){
        // Uses the first and last "#__": "abc#__1.0" gives "ABC.V1.0". A path without "#__" makes
        // substring throw StringIndexOutOfBoundsException.
        String productNumber = path.substring(0, path.indexOf("#__")).toUpperCase();
        String version = path.substring(path.lastIndexOf("#__") + "#__".length());
        return productNumber + ".V" + version;
    }

}
