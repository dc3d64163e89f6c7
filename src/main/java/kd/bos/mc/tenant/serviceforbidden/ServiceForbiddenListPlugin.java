/*
 * Lists the service-forbidden rules of one tenant and cluster. It shows the cluster and tenant
 * labels from the page's custom parameters and hands those same parameters to each bill it opens,
 * which is where the form plugin reads tenantId and clusterId. It formats the state and parameter
 * columns for display. It handles the enable, disable and modify operations: enable and disable go
 * straight to ForBiddenService for every selected row, and modify is stopped when more than one
 * row is selected.
 */
package kd.bos.mc.tenant.serviceforbidden;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.exception.KDException;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.entity.ServiceForbiddenEntity;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.servicehelper.TimeServiceHelper;

/**
*  服务降级列表插件
*/
public class ServiceForbiddenListPlugin extends AbstractListPlugin {
    /**
     * Operation keys matched in beforeDoOperation.
     */
    private static final String EANBLE = "enable";
    private static final String DISABLE = "disable";
    private static final String MODIFY = "modify";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setLabel(customParams,"clusternumber");
        setLabel(customParams,"clustername");
        setLabel(customParams,"tenantnumber");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        super.beforeCreateListDataProvider(e);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        Object source = e.getSource();
        // Only text columns are reformatted; other columns keep the value the list produced.
        if (source instanceof TextColumnDesc){
            TextColumnDesc tcd = (TextColumnDesc) source;
            String key = tcd.getKey();
            DynamicObject rowData = e.getRowData();
            switch (key){
                case "state":
                    Date endDate = rowData.getDate("endtime");
                    // An end time in the past shows as ineffective whatever the enable flag says,
                    // e.g. a rule that ended yesterday with enable true still reads ineffective.
                    if (TimeServiceHelper.now().after(endDate)){
                        e.setFormatValue(ServiceForbiddenEntity.StateEnum.INEFFECTIVE.getName());
                        break;
                    }
                    e.setFormatValue(rowData.getBoolean("enable") ? ServiceForbiddenEntity.StateEnum.ENABLE.getName(): ServiceForbiddenEntity.StateEnum.DISABLE.getName());
                    break;
                case "funparams":
                    // The ordered JSONObject keeps key, methodName and args in insertion order in
                    // the shown text.
                    JSONObject jsonObject = new JSONObject(true);
                    jsonObject.put("key",rowData.getString("funkeyparams"));
                    jsonObject.put("methodName",rowData.getString("funmethodnameparams"));
                    String argsStr = rowData.getString("funargsparams");
                    // The -1 limit keeps empty trailing entries, e.g. "a,,b," gives
                    // ["a","","b",""], while an empty string gives []; key "k", method "m" and
                    // args "x,y" render as {"key":"k","methodName":"m","args":["x","y"]}.
                    jsonObject.put("args", StringUtils.isEmpty(argsStr)?new ArrayList<>(): Arrays.asList(argsStr.split(",",-1)));
                    e.setFormatValue(jsonObject.toJSONString());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        // Passes on tenantId, clusterId and the label values, so that afterCreateNewData in the
        // bill can fill tenant and cluster.
        parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate){
            FormOperate operate = (FormOperate)args.getSource();
            String operateKey = operate.getOperateKey();
            Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
            List<Object> pkIds = Arrays.asList(pks);
            switch (operateKey){
                case EANBLE:
                    // Enable and disable update the selected rows at once and don't cancel the
                    // operation, so it then continues as configured.
                    setState(pkIds,true);
                    break;
                case DISABLE:
                    setState(pkIds,false);
                    break;
                case MODIFY:
                    // Only a selection of two or more rows cancels modify.
                    if (pks.length>1){
                        this.getView().showErrorNotification(ResManager.loadKDString("无法同时编辑多个服务降级，请检查。",
                                "ServiceForbiddenListPlugin_0", "bos-mc-formplugin"));
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void setLabel(Map<String,Object> customParams,String labelKey){
        // A missing key yields "", which leaves the label's text as it is.
        String labelContent = String.valueOf(customParams.getOrDefault(labelKey,""));
        Label label = (Label)this.getControl(labelKey);
        if (StringUtils.isNotBlank(labelContent)){
            label.setText(labelContent);
        }
    }

    /**
     * Writes the enable flag for all given ids and then refreshes the list. The success or failure
     * notice names the action with the localized word for enable or disable. A KDException's own
     * message is shown as is, other failures get the generic message, and no exception reaches the
     * caller.
     */
    private void setState(List<Object> ids,boolean enable){
        try {
            ForBiddenService.editStateById(ids,enable);
            this.getView().updateView();
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s服务降级成功。",
                    "ServiceForbiddenListPlugin_1", "bos-mc-formplugin"),
                    enable? ResManager.loadKDString("启用",
                            "ServiceForbiddenListPlugin_2", "bos-mc-formplugin"):ResManager.loadKDString("禁用",
                            "ServiceForbiddenListPlugin_3", "bos-mc-formplugin")));
        }catch (Exception e){
            if (e instanceof KDException){
                this.getView().showErrorNotification(e.getMessage());
            }else{
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s服务降级失败。",
                        "ServiceForbiddenListPlugin_4", "bos-mc-formplugin"),
                        enable? ResManager.loadKDString("启用",
                                "ServiceForbiddenListPlugin_2", "bos-mc-formplugin"):ResManager.loadKDString("禁用",
                                "ServiceForbiddenListPlugin_3", "bos-mc-formplugin")));
            }
        }

    }
}
