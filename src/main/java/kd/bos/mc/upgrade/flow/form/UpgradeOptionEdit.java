/*
 * Edits one upgrade option record whose settings live as a JSON string in config_tag, spreading
 * that JSON onto the entity's own properties on load and folding the properties back into it on
 * save or reset. Loading fills the datacenters field from show parameters, applies config_tag
 * values (or registered UpgradeOption defaults), and trims the custom option selection to names
 * held in the parent page cache. Property changes cascade between dependent checkboxes. Saving the
 * shared default record clones it into a new record for the environment, while other records are
 * updated in place. Saving and resetting both write an audit log of the changed keys, tied to the
 * environment record.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.auditlog.BizModifyDirtyManager;
import kd.bos.mc.auditlog.Log;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.entity.UpgradeOption;
import kd.bos.mc.upgrade.flow.service.UpgradeValidateHelper;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Also acts as the F7 listener for the datacenters field, attached in registerListener, so the
 * datacenter picker can be filtered.
 */
public class UpgradeOptionEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String MC_UPGRADE = "mc_upgrade";
    private static final String MC_UPGRADE_OPTION = "mc_upgrade_option";
    /**
     * Bill form id of the parent list whose page cache is cleaned up on close; also the entity
     * loaded by environment id for the audit log.
     */
    private static final String ENT_LIST_ENTITY_ID = "mc_environment_entity";
    private static final String BOS_MC_FORMPLUGIN = "bos-mc-formplugin";
    /**
     * Page-cache key in the parent view that holds comma-separated custom option names.
     */
    private static final String CUS_OPTIONS = "cusOptions";
    // id of the shared default upgrade option record
    private static final long DEFAULT_OPTION_ID = 1559560200514451456L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit dcEdit = this.getControl("datacenters");
        dcEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Datacenters are set first, then config values, then custom options, and the changed flag is
     * cleared last so these initial values do not count as edits; save() persists nothing unless
     * the flag is set again by the user.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initializeDatacenter();
        initializeConfig();
        initializeCusOptions();
        getModel().setDataChanged(false);
    }

    /**
     * When embedded in the mc_upgrade form, panel flexpanelap18 is shown and the save button and
     * title panel are hidden; standalone it is the reverse and the environment title is filled.
     * Reset is disabled on the default record because reset() returns early for it anyway.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String parent = getView().getParentView().getEntityId();
        boolean isUpgradeForm = StringUtils.equals(parent, MC_UPGRADE);
        getView().setVisible(isUpgradeForm, "flexpanelap18");
        getView().setVisible(!isUpgradeForm, "btn_save", "flexpanelap1");

        DynamicObject dataEntity = getModel().getDataEntity(true);
        long pkId = dataEntity.getLong("id");
        boolean isDefault = (pkId == DEFAULT_OPTION_ID);
        getView().setEnable(!isDefault, "btn_reset");

        if (!isUpgradeForm) {
            long envId = dataEntity.getLong("envid");
            setTitle(envId);
        }
        setCusOptionsVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // Only the first change is examined; the casts below expect these fields to carry boolean
        // values.
        ChangeData changeData = changeSet[0];
        if (changeData == null) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        Object newValue = changeData.getNewValue();
        switch (fieldKey) {
            // Enabling metadata or split datacenter upgrade forces upgrade_datacenter on, and
            // turning upgrade_datacenter off clears both, so neither can be set without it.
            case "upgrade_metadata":
            case "split_dc_upgrade":
                if ((boolean) newValue) {
                    updateValue("upgrade_datacenter", true);
                }
                break;
            // jar_hotswap depends on upgrade_appstore the same way: enabling hotswap turns
            // appstore on, and disabling appstore turns hotswap off.
            case "jar_hotswap":
                boolean isJarHotSwap = (boolean) newValue;
                if (isJarHotSwap) {
                    updateValue("upgrade_appstore", true);
                }
                break;
            case "upgrade_appstore":
                boolean isUpgradeAppstore = (boolean) newValue;
                if (!isUpgradeAppstore) {
                    updateValue("jar_hotswap", false);
                }
                break;
            case "upgrade_datacenter":
                boolean isUpgradeDc = (boolean) newValue;
                if (!isUpgradeDc) {
                    updateValue("upgrade_metadata", false);
                    updateValue("split_dc_upgrade", false);
                }
                break;
            case "validate_before_upgrade":
                boolean isValidateBeforeUpgrade = (boolean) newValue;
                if (!isValidateBeforeUpgrade) {
                    // The warning is shown in the parent view rather than in this form.
                    FormUtil.showTipInOtherView(
                            getView(),
                            getView().getParentView(),
                            ResManager.loadKDString("未勾选“升级前进行合法性校验”选项，将跳过第3步的升级校验。",
                                    "UpgradeOptionEdit_0",
                                    BOS_MC_FORMPLUGIN)

                    );
                }
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldName = e.getProperty().getName();
        if (StringUtils.equals(fieldName, "datacenters")) {
            IFormView view = getView();
            String dcIds = (String) view.getFormShowParameter().getCustomParam("allDcIds");
            // Limits the selectable datacenters to the ids in allDcIds, none when it is blank or absent.
            List<Long> list = StringUtils.isBlank(dcIds) ? new ArrayList<>()
                : Arrays.stream(dcIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            // For allDcIds "101,102" the list is [101,102] and the filter is id in (101,102); a
            // non-numeric part makes parseLong throw.
            QFilter filter = new QFilter("id", "in", list);

            // The cast assumes the F7 for datacenters opens as a list.
            ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
            parameter.getListFilterParameter().setFilter(filter);
            parameter.setCaption(ResManager.loadKDString("选择数据中心", "UpgradeOptionEdit_1", BOS_MC_FORMPLUGIN));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "save":
                String parent = getView().getParentView().getEntityId();
                boolean isUpgradeForm = StringUtils.equals(parent, MC_UPGRADE);
                // The save path depends on whether the form is embedded in mc_upgrade; see
                // save(boolean).
                save(isUpgradeForm);
                break;
            case "reset":
                reset();
                break;
            default:
                break;
        }
    }

    /**
     * Only when opened from the environment list is the optionPageId_<envId> entry removed from
     * that list's page cache, e.g. optionPageId_42; this requires the envId custom parameter to be
     * present.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = getView().getParentView();
        if (parentView instanceof IListView && StringUtils.equals(((IListView) parentView).getBillFormId(), ENT_LIST_ENTITY_ID)) {
            IPageCache cache = parentView.getService(IPageCache.class);
            long envId = (long) getView().getFormShowParameter().getCustomParam("envId");
            cache.remove("optionPageId_" + envId);
        }
    }

    /**
     * customDcIds takes priority over allDcIds; with customDcIds blank and allDcIds "7,8" the
     * field becomes [7,8]. endInit is called on both paths so init mode is always closed.
     */
    private void initializeDatacenter() {
        getModel().beginInit();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String dcIds = String.valueOf(customParams.getOrDefault("customDcIds", ""));
        if (StringUtils.isBlank(dcIds)) {
            dcIds = String.valueOf(customParams.getOrDefault("allDcIds", ""));
        }
        if (StringUtils.isBlank(dcIds)) {
            getModel().endInit();
            return;
        }
        Object[] list = Arrays.stream(dcIds.split(",")).map(Long::parseLong).toArray();
        getModel().setValue("datacenters", list);
        getModel().endInit();
        getView().updateView("datacenters");
    }

    /**
     * Passing the same object as source and target applies its own config_tag onto its properties.
     */
    private void initializeConfig() {
        DynamicObject option = getModel().getDataEntity(true);
        updateOption(option, option);
        getView().updateView();
    }

    /**
     * Custom parameters are used when present; otherwise number and name are looked up by
     * environment id.
     */
    private void setTitle(long envId) {
        FormShowParameter parameter = getView().getFormShowParameter();
        String envNumber = (String) parameter.getCustomParam("envNumber");
        if (StringUtils.isBlank(envNumber)) {
            envNumber = EnvironmentService.getEnvNumber(envId);
        }
        Label lblNumber = getControl("lbl_env_number");
        lblNumber.setText(envNumber);

        String envName = (String) parameter.getCustomParam("envName");
        if (StringUtils.isBlank(envName)) {
            envName = EnvironmentService.getEnvName(envId);
        }
        Label lblName = getControl("lbl_env_name");
        lblName.setText(envName);
    }


    /**
     * Does nothing when config_tag is empty or no data changed. The parsed configs are the stored
     * state and are read before updateConfig rewrites config_tag, so getModifyFields compares
     * stored against edited values.
     */
    private void save() {
        DynamicObject currentOption = getModel().getDataEntity(true);

        JSONObject configs = JSON.parseObject(currentOption.getString("config_tag"));

        if (configs == null || configs.isEmpty()) {
            return;
        }

        if (getModel().getDataChanged()) {
            long pkId = currentOption.getLong("id");
            // The default record itself is never overwritten: edits are copied into a new
            // mc_upgrade_option with a new id from t_mc_upgrade_option and the envId custom
            // parameter, and the form is then reloaded onto that record.
            if (pkId == DEFAULT_OPTION_ID) {
                DynamicObject customOption = BusinessDataServiceHelper.newDynamicObject(MC_UPGRADE_OPTION);
                DynamicObjectUtils.copy(currentOption, customOption, Collections.emptySet(), new HashMap<>());

                long envId = (long) getView().getFormShowParameter().getCustomParam("envId");
                pkId = DB.genLongId("t_mc_upgrade_option");
                customOption.set("envid", envId);
                customOption.set("id", pkId);

                // With isNew false this only reads the current property values into config_tag and
                // returns them.
                JSONObject newConfigs = updateConfig(customOption, false);
                String[] modifyFields = getModifyFields(configs, newConfigs);
                // A non-zero pkId tells setAuditLog to compare against the default record as the
                // baseline.
                setAuditLog(customOption, envId, pkId, modifyFields);

                SaveServiceHelper.save(new DynamicObject[]{customOption});
                FormUtil.reload(getView(), pkId, true);
            } else {
                JSONObject newConfigs = updateConfig(currentOption, false);
                String[] modifyFields = getModifyFields(configs, newConfigs);

                long envId = currentOption.getLong("envid");
                // pkId 0 means the audit baseline is the cached object as given.
                setAuditLog(currentOption, envId, 0, modifyFields);
                SaveServiceHelper.save(new DynamicObject[]{currentOption});
            }
            getModel().setDataChanged(false);
        }

    }

    /**
     * 修改配置
     *
     * @param isUpgradeForm 是否升级模块使用
     */
    private void save(boolean isUpgradeForm) {
        if (isUpgradeForm) {
            save();
        } else {
            if (!validate()) {
                return;
            }
            save();
            getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "UpgradeOptionEdit_2", BOS_MC_FORMPLUGIN)
            );
        }
    }

    /**
     * 重置配置
     */
    private void reset() {
        DynamicObject currentOption = getModel().getDataEntity(true);

        long pkId = currentOption.getLong("id");
        if (pkId == DEFAULT_OPTION_ID) {
            return;
        }

        JSONObject oldConfigs = JSON.parseObject(currentOption.getString("config_tag"));

        if (oldConfigs == null || oldConfigs.isEmpty()) {
            return;
        }

        JSONObject newConfigs = updateConfig(currentOption, true);

        String[] modifyFields = getModifyFields(oldConfigs, newConfigs);

        getView().updateView();

        long envId = currentOption.getLong("envid");
        setAuditLog(currentOption, envId, 0, modifyFields);

        initializeDatacenter();
        initializeCusOptions();
        SaveServiceHelper.save(new DynamicObject[]{currentOption});
        getModel().setDataChanged(false);
    }

    /**
     * For each property of the target, the value comes from the config when the key exists,
     * otherwise from the registered UpgradeOption default; properties in neither keep their value.
     * With config {"dm_timeout":60}, dm_timeout becomes 60 and other registered options get
     * defaults. A null or empty config leaves the target untouched.
     */
    private void updateOption(DynamicObject fromOption, DynamicObject toOption) {
        JSONObject configs = JSON.parseObject(fromOption.getString("config_tag"));

        if (configs == null || configs.isEmpty()) {
            return;
        }
        DataEntityPropertyCollection properties = toOption.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if (configs.containsKey(propertyName)) {
                toOption.set(propertyName, configs.get(propertyName));
            } else {
                UpgradeOption upgradeOption = UpgradeOption.OPTIONS.get(propertyName);
                if (Objects.nonNull(upgradeOption)) {
                    toOption.set(propertyName, upgradeOption.getDefValue());
                }
            }
        }
    }

    /**
     * Sets a single field inside beginInit/endInit and refreshes only that field in the view.
     */
    private void updateValue(String key, Object value) {
        getModel().beginInit();
        getModel().setValue(key, value);
        getModel().endInit();
        getView().updateView(key);
    }

    /**
     * Logs nothing when no key changed. The option is marked as loaded from the database only for
     * the duration of the customOpBuffer call, and its previous flag is restored afterwards.
     */
    private void setAuditLog(DynamicObject option, long envId, long pkId, String[] modifyFields) {
        if (modifyFields == null || modifyFields.length == 0) {
            return;
        }
        boolean fromDatabase = option.getDataEntityState().getFromDatabase();
        option.getDataEntityState().setFromDatabase(true, false);
        MCAduitLog.customOpBuffer(new Log() {
            @Override
            public DynamicObject customCacheObject(DynamicObject cacheObj) {
                // For a newly cloned record, the baseline is the cached default record with the
                // new id and envid set on it, so the log shows differences from the defaults.
                if (pkId != 0) {
                    cacheObj = BusinessDataServiceHelper.loadSingleFromCache(DEFAULT_OPTION_ID, MC_UPGRADE_OPTION);
                    cacheObj.set("id", pkId);
                    cacheObj.set("envid", envId);
                }
                updateOption(cacheObj, cacheObj);
                return cacheObj;
            }

            @Override
            public AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
                // Links the log entry to the environment record: its entity name, display name,
                // primary key and bill number.
                DynamicObject cluster = BusinessDataServiceHelper.loadSingleFromCache(envId, ENT_LIST_ENTITY_ID);
                String bizNumber = cluster.getDataEntityType().getName();
                MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(bizNumber);
                auditLogInfo.setBizobjnumber(bizNumber);
                auditLogInfo.setBizobjname(entityType.getDisplayName().toString());
                auditLogInfo.setModifybillid(String.valueOf(cluster.getPkValue()));
                auditLogInfo.setModifybillno(BizModifyDirtyManager.getBillNo(cluster));
                return auditLogInfo;
            }
        }, new DynamicObject[]{option}, false, modifyFields);
        option.getDataEntityState().setFromDatabase(fromDatabase, false);
    }

    private boolean validate() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        return UpgradeValidateHelper.validate(getView(), dataEntity);
    }

    /**
     * Only properties registered in UpgradeOption.OPTIONS go into the JSON, keyed by property
     * name; the result is written to config_tag and also returned for diffing.
     */
    private JSONObject updateConfig(DynamicObject option, boolean isNew) {
        DataEntityPropertyCollection properties = option.getDynamicObjectType().getProperties();
        JSONObject configs = new JSONObject();
        for (IDataEntityProperty property : properties) {
            String key = property.getName();

            UpgradeOption upgradeOption = UpgradeOption.OPTIONS.get(key);

            if (upgradeOption != null) {
                String confKey = upgradeOption.getKey();
                Object newValue = updateConfig(option, upgradeOption, key, confKey, isNew);
                configs.put(key, newValue);
            }
        }
        option.set("config_tag", JSON.toJSONString(configs));
        return configs;
    }

    /**
     * A key counts as modified when it is new or its value is unequal, while keys only in the old
     * config are ignored. Old {"a":true,"b":1} and new {"a":false,"b":1,"c":"x"} give ["a","c"].
     */
    private String[] getModifyFields(JSONObject oldConfigs, JSONObject newConfigs) {
        List<String> modifyFields = new ArrayList<>(newConfigs.size());
        for (Map.Entry<String, Object> entry : newConfigs.entrySet()) {
            String key = entry.getKey();
            Object oldConf = oldConfigs.get(key);
            if (oldConf == null || !oldConf.equals(entry.getValue())) {
                modifyFields.add(key);
            }
        }
        return modifyFields.toArray(new String[0]);
    }

    /**
     * On reset, dm_timeout is 80, cluster_restart is "1" and others take the registered default,
     * each also written to the option; otherwise the current property value is returned unchanged.
     */
    private Object updateConfig(DynamicObject option, UpgradeOption upgradeOption, String key, String confKey, boolean isNew) {
        Object newValue;
        if (isNew) {
            switch (key) {
                case "dm_timeout":
                    newValue = 80;
                    break;
                case "cluster_restart":
                    newValue = "1";
                    break;
                default:
                    newValue = upgradeOption.getDefValue();
                    break;
            }
        } else {
            newValue = option.get(key);
        }

        if (isNew) {
            option.set(key, newValue);
        }
        return newValue;
    }

    /**
     * Hidden when the dependency validator is closed by system parameter or when the cache holds
     * no names; otherwise each cached name becomes a combo item used as both caption and value.
     */
    private void setCusOptionsVisible() {
        if (SystemParam.isCloseDependencyValidator()) {
            // 不需要展示自定义依赖包
            getView().setVisible(Boolean.FALSE, "cus_options");
            return;
        }
        List<String> cusOptions = getCusOptionFromCache();
        if (cusOptions != null && !cusOptions.isEmpty()) {
            List<ComboItem> comboItems = cusOptions.stream()
                    .map(s -> {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(s));
                        comboItem.setValue(s);
                        return comboItem;
                    })
                    .collect(Collectors.toList());
            ComboEdit comboEdit = this.getControl("cus_options");
            comboEdit.setComboItems(comboItems);
            getView().setVisible(Boolean.TRUE, "cus_options");
        } else {
            getView().setVisible(Boolean.FALSE, "cus_options");
        }
    }

    /**
     * Keeps only selected names still in the cache and stores them wrapped in commas. With cache
     * "a,b" and current ",a,c,", the split gives "", "a", "c", the filter keeps "a", and the
     * result is ",a,". If nothing matches, the value becomes ",,".
     */
    private void initializeCusOptions() {
        List<String> cusOptions = getCusOptionFromCache();
        if (cusOptions == null || cusOptions.isEmpty()) {
            return;
        }
        String curCusOptions = String.valueOf(getModel().getValue("cus_options"));
        if (StringUtils.isBlank(curCusOptions)) {
            return;
        }

        getModel().beginInit();
        String selectCusFiles = Arrays.stream(curCusOptions.split(","))
                .filter(cusOptions::contains)
                .collect(Collectors.joining(",", ",", ","));
        getModel().setValue("cus_options", selectCusFiles);
        getModel().endInit();
        getView().updateView("cus_options");
    }

    /**
     * Reads from the parent view's page cache; a blank entry yields an empty list, so callers
     * never receive null.
     */
    private List<String> getCusOptionFromCache() {
        IPageCache parentCache = getView().getParentView().getService(IPageCache.class);
        String cusOptions = parentCache.get(CUS_OPTIONS);
        if (StringUtils.isBlank(cusOptions)) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(cusOptions.split(",")).collect(Collectors.toList());
    }
}
