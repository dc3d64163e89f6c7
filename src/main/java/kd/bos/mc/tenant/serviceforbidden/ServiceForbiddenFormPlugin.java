/*
 * Drives the editor for one service-forbidden rule. A new record takes its tenant and cluster ids
 * from the page's custom parameters, and the data center picker then lists only that tenant's data
 * centers. After a form id and data center are chosen, the form's function info is fetched through
 * ForBiddenService, kept as JSON in the page cache, and used to fill the form name, app name and
 * the function dropdown for the chosen list or form type. Picking a function copies its key,
 * method name and args into text fields. Each upstream change clears the fields that depend on it,
 * and a saved record opens with its identifying fields locked.
 */
package kd.bos.mc.tenant.serviceforbidden;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.ServiceForbiddenEntity;
import kd.bos.mc.mode.FormFunctionInfo;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 服务降级表单插件
 */
public class ServiceForbiddenFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    private static final Logger LOGGER =
            LoggerBuilder.getLogger(ServiceForbiddenFormPlugin.class);

    /**
     * Page-cache key prefix. The full key is this prefix + "_" + formid + "_" + data center id,
     * so each form id's function info is cached separately per data center for the life of the
     * page.
     */
    private static final String FORM_FUNCTION_INFO = "formFunctionInfo";

    /**
     * Hooks this plugin onto the data center field so that beforeF7Select can restrict the picker
     * to the current tenant.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit datacenterEdit = (BasedataEdit) this.getControl("datacenter");
        datacenterEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The cast unboxes, so the parameter must arrive as a Long; the 0L default covers a
        // missing key.
        long tenantId = (long)customParams.getOrDefault("tenantId",0L);
        long clusterId = (long)customParams.getOrDefault("clusterId",0L);
        // 获取不到租户或集群信息不容许新增数据
        if (tenantId==0L || clusterId==0L) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "无法获取集群或租户信息，请检查。",
                    "ServiceForbiddenFormPlugin_0", "bos-mc-formplugin"));
            // Returning here leaves tenant and cluster empty and skips setMustInput, so the record
            // can't pick up a tenant context.
            return;
        }
        this.getModel().setValue("tenant",tenantId);
        this.getModel().setValue("cluster",clusterId);
        // Required marks are set only for new records; saved records have these fields disabled
        // anyway.
        setMustInput();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The form name is always filled from the fetched function info, never typed in.
        this.getView().setEnable(false, "formname");
        if (isEdited()) {
            setFormNameByFormId();
            // Combo items are set at runtime rather than stored with the record, so they are
            // rebuilt here for the saved funname value to match an item.
            setFunSelectByFormId();
            setVisibleByEntryMethod();
            editDisableComponent();
        }else{
            // A new record has no entry method yet, so the three raw parameter fields start hidden
            // until one is chosen.
            this.getView().setVisible(false, "funkeyparams");
            this.getView().setVisible(false, "funmethodnameparams");
            this.getView().setVisible(false, "funargsparams");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "datacenter":
                changeDataCenterClearContent();
                break;
            case "formid":
                // Clearing comes before refilling, so the new form's name and functions are not
                // overwritten. Both following calls go through getFormFunctionInfo: the first
                // fetches and caches, and the second reads the cache.
                changeFormIdClearContent();
                setFormNameByFormId();
                setFunSelectByFormId();
                break;
            case "type":
                changeTypeClearContent();
                setFunSelectByFormId();
                break;
            case "entrymethod":
                // Visibility is switched first, and then every value entered under the previous
                // entry method is dropped.
                setVisibleByEntryMethod();
                changeEntryMethodClearContent();
                break;
            case "funname":
                changeFunNameClearContent();
                // The old raw parameters are cleared first so that setParams, which returns early
                // when nothing matches, doesn't leave another function's values behind.
                setParams();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        FormShowParameter fsp = e.getFormShowParameter();
        if (name.equals("datacenter") && fsp instanceof ListShowParameter ){
            DynamicObject tenant = (DynamicObject) this.getModel().getValue("tenant");
            // With no tenant the filter becomes tenantid = null.
            Object pkValue = tenant == null ? null : tenant.getPkValue();
            ListShowParameter listShowParameter = (ListShowParameter)fsp;
            QFilter filter = new QFilter("tenantid","=",pkValue);
            listShowParameter.getListFilterParameter().setFilter(filter);
        }

    }

    private boolean isEdited() {
        // True when the data entity was loaded from the database, i.e. the page shows a saved rule
        // rather than a new one.
        return this.getModel().getDataEntity(true).getDataEntityState().getFromDatabase() != false;
    }

    private void setVisibleByEntryMethod(){
        Object value = this.getModel().getValue("entrymethod");
        // Only the SELECT entry method uses the type and function pickers; any other value,
        // including an empty one, shows the three raw parameter fields instead.
        boolean isSelectInput = ServiceForbiddenEntity.EntryMethodEnum.SELECT.getValue().equals(value);
        this.getView().setVisible(isSelectInput, "type");
        this.getView().setVisible(isSelectInput, "funname");
        this.getView().setVisible(!isSelectInput, "funkeyparams");
        this.getView().setVisible(!isSelectInput, "funmethodnameparams");
        this.getView().setVisible(!isSelectInput, "funargsparams");
    }

    private void setParams(){
        String funName = (String) this.getModel().getValue("funname");
        if (StringUtils.isEmpty(funName)){
            return;
        }
        FormFunctionInfo formFunctionInfo = getFormFunctionInfo();
        if (formFunctionInfo==null){
            return;
        }

        String type = (String)this.getModel().getValue("type");
        // A type equal to LIST reads the list functions; any other type, including null, reads the
        // form functions.
        List<FormFunctionInfo.Params> paramsList = ServiceForbiddenEntity.FormTypeEnum.LIST.getValue().equals(type)?formFunctionInfo.getFunctionLists():formFunctionInfo.getFunctionForms();
        // 下拉项的值为功能参数的hashCode
        Optional<FormFunctionInfo.Params> optional = paramsList.stream().filter(o -> String.valueOf(o.hashCode()).equals(funName)).findFirst();
        if (!optional.isPresent()){
            this.getView().showErrorNotification(ResManager.loadKDString("获取功能参数异常，请检查。",
                    "ServiceForbiddenFormPlugin_1", "bos-mc-formplugin"));
            return;
        }

        FormFunctionInfo.Params params = optional.get();
        this.getModel().setValue("displayfunname",params.getName());
        this.getModel().setValue("funkeyparams",params.getKey());
        this.getModel().setValue("funmethodnameparams",params.getMethodName());
        // Args are stored comma-joined, e.g. ["a","b"] becomes "a,b" and an empty list becomes "";
        // the list plugin splits them on commas again for display.
        this.getModel().setValue("funargsparams",params.getArgs().stream().collect(Collectors.joining(",")));
    }

    /**
     * Returns the function info for the current form id and data center, reading the page cache
     * first. On a miss it needs a data center, calls ForBiddenService and caches the result as
     * JSON. On a failure it notifies, logs and returns null without caching, so the next call
     * tries again. A cache hit parses a new object on each call.
     */
    private FormFunctionInfo getFormFunctionInfo(){
        FormFunctionInfo formFunctionInfo = null;
        String fromId = (String)this.getModel().getValue("formid");
        DynamicObject datacenter = (DynamicObject)this.getModel().getValue("datacenter");
        String cacheKey = FORM_FUNCTION_INFO + "_" + fromId + "_"
                + (datacenter == null ? null : datacenter.getPkValue());
        String json = getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(json)){
            DynamicObject tenant = (DynamicObject)this.getModel().getValue("tenant");
            DynamicObject cluster = (DynamicObject)this.getModel().getValue("cluster");
            // Nothing is cached while no data center is chosen, because this returns before the
            // put.
            if (Objects.isNull(datacenter)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择数据中心。",
                        "ServiceForbiddenFormPlugin_2", "bos-mc-formplugin"));
                return formFunctionInfo;
            }
            try {
                // mc_tenants keeps the tenant's number in billno
                formFunctionInfo = ForBiddenService.getFormFunctions(fromId, cluster.getLong("id"),
                        tenant.getString("billno"), datacenter.getLong("id"));
                json = JSON.toJSONString(formFunctionInfo);
                getPageCache().put(cacheKey,json);
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("根据formId获取实体相关信息异常，请检查。",
                        "ServiceForbiddenFormPlugin_3", "bos-mc-formplugin"));
                LOGGER.error(ResManager.loadKDString("根据formId获取实体相关信息",
                        "ServiceForbiddenFormPlugin_4", "bos-mc-formplugin"), e);
            }
            return formFunctionInfo;
        }else {
            // The cache holds JSON strings, so each hit is deserialized back into a
            // FormFunctionInfo.
            return JSON.parseObject(json,FormFunctionInfo.class);
        }
    }

    private void setFormNameByFormId(){
        FormFunctionInfo formFunctionInfo = getFormFunctionInfo();
        // When no info is available the old form and app names are left in place.
        if (formFunctionInfo==null){
            return;
        }
        this.getModel().setValue("formname",formFunctionInfo.getFormName());
        this.getModel().setValue("appname",formFunctionInfo.getAppName());
    }

    /**
     * Fills the funname dropdown from the function info for the current type. The dropdown is left
     * unchanged while the info or the type is missing.
     */
    private void setFunSelectByFormId(){
        FormFunctionInfo formFunctionInfo = getFormFunctionInfo();
        String type = (String)getModel().getValue("type");
        if (Objects.isNull(formFunctionInfo)||Objects.isNull(type)){
            return;
        }
        List<FormFunctionInfo.Params> paramsList = ServiceForbiddenEntity.FormTypeEnum.LIST.getValue().equals(type)?formFunctionInfo.getFunctionLists():formFunctionInfo.getFunctionForms();
        // Each distinct Params becomes one item, e.g. a Params named "Save" whose hashCode is
        // 12345 gives caption "Save" and value "12345"; setParams later matches that string back
        // against the same list.
        List<ComboItem> comboItems = paramsList.stream().distinct().map(s -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(s.getName()));
            comboItem.setValue(String.valueOf(s.hashCode()));
            return comboItem;
        }).collect(Collectors.toList());

        ComboEdit comboEdit = (ComboEdit) this.getControl("funname");
        comboEdit.setComboItems(comboItems);
    }

    private void changeDataCenterClearContent(){
        // Function info is fetched per data center, so a form id chosen under another data center
        // no longer applies.
        this.getModel().setValue("formid",null);
    }

    private void changeFormIdClearContent(){
        this.getModel().setValue("formname",null);
        // Both the form name and the chosen function depend on the form id.
        this.getModel().setValue("funname",null);
    }

    private void changeTypeClearContent(){
        this.getModel().setValue("funname",null);
        this.getModel().setValue("displayfunname",null);
    }

    private void changeEntryMethodClearContent(){
        // Values entered under one entry method mean nothing under the other, so the type,
        // function and raw parameter fields are all reset.
        this.getModel().setValue("type",null);
        this.getModel().setValue("funname",null);
        this.getModel().setValue("displayfunname",null);
        this.getModel().setValue("funkeyparams",null);
        this.getModel().setValue("funmethodnameparams",null);
        this.getModel().setValue("funargsparams",null);
    }

    private void changeFunNameClearContent(){
        this.getModel().setValue("funkeyparams",null);
        this.getModel().setValue("funmethodnameparams",null);
        this.getModel().setValue("funargsparams",null);
    }

    /**
     * Locks the fields that identify a saved rule; any field not listed here stays editable.
     */
    private void editDisableComponent(){
        this.getView().setEnable(false, "datacenter");
        this.getView().setEnable(false,"formid");
        this.getView().setEnable(false,"entrymethod");
        this.getView().setEnable(false,"type");
        this.getView().setEnable(false,"funname");
        this.getView().setEnable(false,"funkeyparams");
        this.getView().setEnable(false,"funmethodnameparams");
        this.getView().setEnable(false,"funargsparams");
        this.getView().setEnable(false,"type");
        this.getView().setEnable(false,"notes");
    }

    /**
     * Marks the fields of both entry methods as required; funargsparams is not marked, so a rule
     * can have no args.
     */
    private void setMustInput(){
        TextEdit t = (TextEdit) this.getControl("funkeyparams");
        t.setMustInput(true);
        t = (TextEdit) this.getControl("funmethodnameparams");
        t.setMustInput(true);
        ComboEdit c = (ComboEdit)this.getControl("type");
        c.setMustInput(true);
        c = (ComboEdit)this.getControl("funname");
        c.setMustInput(true);
    }
}
