/*
 * Drives the editor form for a master key record: it shows or hides fields by key type and by the
 * agreement checkbox, limits tenant selection to the chosen cluster, and checks the record before
 * it is saved. On Save, beforeDoOperation fills in a number if it is empty, runs validate and then
 * builds a KmsHelper; any exception cancels the save and shows a tip instead. afterDoOperation
 * writes a log entry only after a successful Save. checkKmsHasUsed is used in two places: it locks
 * the cluster field when data is bound, and it gates the tenant-unbinding check during validation.
 */
package kd.bos.mc.kms;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;

import org.slf4j.Logger;

public class KmsSavePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final String FIELD_AGREEMENT = "agreement";

    private static final String FIELD_CUSTOM_CONFIG = "customconfig";

    private static final String FIELD_CUSTOM_TIPS = "customtips";

    private static final String FIELD_KMS_IMPL = "kmsimpl";

    private static final String FIELD_KEY_FILE = "keyfile";

    private static final String PANEL_TIPS = "customtipspanel";

    /**
     * Type codes compared against the integer value of the "type" field; they select which field
     * group is shown and which checks validate runs.
     */
    private static final int TYPE_COSMIC = 1;

    private static final int TYPE_CUSTOM = 2;

    private static final int TYPE_IMPORT = 3;

    /**
     * The logger is obtained under KmsHelper's class, so failures here are logged under that
     * logger's name.
     */
    private static final Logger LOGGER = LoggerBuilder.getLogger(KmsHelper.class);

    @Override
    public void registerListener(EventObject e) {
        // The two listeners work as a pair: choosing a cluster clears the tenant, and opening the
        // tenant picker is filtered by the current cluster.
        BasedataEdit cluster = (BasedataEdit)this.getControl("cluster");
        cluster.addAfterF7SelectListener(this);

        BasedataEdit tenant = (BasedataEdit)this.getControl("tenant");
        tenant.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Visibility is re-applied from stored values because propertyChanged only fires on edits,
        // not when data is bound.
        setType(this.getModel().getValue("type"));
        setAgreement(this.getModel().getValue(FIELD_AGREEMENT));
        setClusterEnable();

        //清除上述处理产生的脏标记
        this.getModel().setDataChanged(false);

        Label customTips = this.getControl(FIELD_CUSTOM_TIPS);
        customTips.setText(ResManager.loadKDString("您可以自定义密钥导入，导入前请仔细阅读参考文档。",
                "KmsSavePlugin_0", "bos-mc-formplugin"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and a null new value returns early, so
        // clearing a field leaves visibility as it was.
        Object value = e.getChangeSet()[0].getNewValue();

        if(Objects.isNull(value))
            return;

        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "type":
                setType(value);
                break;
            // setAgreement casts the value to Boolean, so the agreement field must hold a Boolean.
            case FIELD_AGREEMENT:
                setAgreement(value);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if(StringUtils.equals(fieldKey, "tenant")) {
            // Tenant selection is blocked until a cluster is chosen, because the tenant filter is
            // built from the cluster id.
            DynamicObject cluster = (DynamicObject)this.getModel().getValue("cluster");
            if(cluster == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择集群。",
                        "KmsSavePlugin_1", "bos-mc-formplugin"));
                e.setCancel(true);
                return;
            }

            long clusterId = cluster.getLong("id");
            final String methodName = "setCustomQFilters";
            try {
                QFilter filter = new QFilter("cluster", "=", clusterId);
                List<QFilter> filters = Collections.singletonList(filter);
                // The filter is applied by looking up setCustomQFilters through reflection;
                // getDeclaredMethod only finds methods declared on the event's exact runtime
                // class, not inherited ones. If the lookup or the call fails, the error is logged
                // and the picker opens without the cluster filter.
                Method method = e.getClass().getDeclaredMethod(methodName, List.class);
                method.invoke(e, filters);
            } catch (Exception ex) {
                LOGGER.error(ResManager.loadKDString("方法{}调用失败：{}",
                        "KmsSavePlugin_12", "bos-mc-formplugin"),
                        methodName, ex.getMessage());
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control ctrl = (Control)e.getSource();
        if(StringUtils.equals(ctrl.getKey(), "cluster")) {
            // Clearing the tenant keeps a tenant from another cluster from staying selected after
            // the cluster changes.
            this.getModel().setValue("tenant", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if(!(source instanceof Save)) {
            return;
        }

        DynamicObject data = this.getModel().getDataEntity();

        String number = data.getString("number");
        if(StringUtils.isEmpty(number)) {
            // A UUID string has 36 characters and only the first 30 are kept, e.g.
            // "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567-e89b-12d3-a456-426614". The
            // number is set before validation, so it stays on the entity even if the save is later
            // cancelled.
            data.set("number", UUID.randomUUID().toString().substring(0, 30));
        }

        try {
            // validate runs first, so the KmsHelper constructor only sees data that has passed
            // these field checks. A ClassNotFoundException is reported as a missing implementation
            // for the "encrypt" value, and any other exception shows its own message for 4000 ms.
            validate(data);
            //构造函数会进行相关校验
            new KmsHelper(data);
        } catch(ClassNotFoundException e) {
            String encrypt = data.getString("encrypt");
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("未找到算法[%s]对应的加密实现类。",
                    "KmsSavePlugin_2", "bos-mc-formplugin"), encrypt), 4000);
            args.setCancel(true);
        } catch(Exception e) {
            this.getView().showTipNotification(e.getMessage(), 4000);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        // The log entry is written only after a successful Save operation.
        if(!(source instanceof Save)) {
            return;
        }
        // A null or failed operation result means nothing is logged.
        if(args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

        DynamicObject kms = this.getModel().getDataEntity();
        String msg = String.format(ResManager.loadKDString("密钥[%s]保存成功！",
                "KmsSavePlugin_3", "bos-mc-formplugin"), kms.get("name"));
        Tools.addLog("mc_kms_entity", ResManager.loadKDString("保存密钥",
                "KmsSavePlugin_4", "bos-mc-formplugin"), msg);
    }

    /**
     * 校验主密钥相关参数
     * @param data {@link DynamicObject}
     */
    private void validate(DynamicObject data) throws Exception {
        long id = data.getLong("id");
        String name = data.getString("name");
        // The check is given both the record's id and its name; a match stops the save with the
        // duplicate-name message.
        if(KmsService.exists(id, name)) {
            throw new Exception(
                    ResManager.loadKDString("该主密钥名称已存在，请先修改再保存",
                    "KmsSavePlugin_5", "bos-mc-formplugin"));
        }

        DynamicObjectCollection tenants = data.getDynamicObjectCollection("tenant");
        //未选择租户（全局主密钥）时，不需要做租户相关校验
        if(tenants != null && !tenants.isEmpty()) {
            // The selected tenant ids are joined with commas, e.g. tenants 101 and 102 give
            // "101,102". This string is passed to checkTenant and to getExistsKmsTenants.
            String tenantIds = tenants.stream().map((x)-> x.getString("fbasedataid_id"))
                    .collect(Collectors.joining(","));
            //校验当前主密钥是否已被未选中的租户所引用
            checkTenant(id, tenantIds);

            // The tenant numbers returned are joined with "、" in the error message.
            List<String> tenantNumbers = KmsService.getExistsKmsTenants(id, tenantIds);
            if(!tenantNumbers.isEmpty()) {
                throw new Exception(
                        String.format(ResManager.loadKDString("租户[%s]已有启用的主密钥，请确认。",
                        "KmsSavePlugin_6", "bos-mc-formplugin"), String.join("、", tenantNumbers)));
            }
        }

        int type = data.getInt("type");
        // A type value other than 1, 2 or 3 passes without any type-specific check.
        switch (type) {
            case TYPE_COSMIC: {
                String encrypt = data.getString("encrypt");
                DynamicObject mode = data.getDynamicObject("mode");
                if(StringUtils.isEmpty(encrypt) || (mode == null)) {
                    throw new Exception(
                            ResManager.loadKDString("请配置加密算法及加密模式",
                            "KmsSavePlugin_7", "bos-mc-formplugin"));
                }
                break;
            }
            case TYPE_CUSTOM:{
                // The agreement must be ticked before the custom parameters are even checked.
                boolean agreed = data.getBoolean(FIELD_AGREEMENT);
                if(!agreed) {
                    throw new Exception(
                            ResManager.loadKDString("请勾选“我已仔细阅读自定义密钥参考文档”",
                            "KmsSavePlugin_8", "bos-mc-formplugin"));
                }

                String customConfig = data.getString(FIELD_CUSTOM_CONFIG);
                String kmsImpl = data.getString(FIELD_KMS_IMPL);
                if(StringUtils.isEmpty(customConfig) || StringUtils.isEmpty(kmsImpl)) {
                    throw new Exception(
                            ResManager.loadKDString("请配置自定义加解密参数及密钥管理器实现类",
                            "KmsSavePlugin_9", "bos-mc-formplugin"));
                }
                break;
            }
            case TYPE_IMPORT: {
                String keyFile = data.getString(FIELD_KEY_FILE);
                if(StringUtils.isEmpty(keyFile)) {
                    throw new Exception(
                            ResManager.loadKDString("请上传从其他环境导出的密钥文件",
                            "KmsSavePlugin_10", "bos-mc-formplugin"));
                }
                break;
            }
        }
    }

    /**
     * 设置加密类型
     * 1:苍穹加密算法库;2:自定义密钥导入;3:从其他环境导出的密钥
     * @param type {@link Object}
     */
    private void setType(Object type) {
        // The value goes through String.valueOf before parsing, so both 2 and "2" give status 2;
        // with status 2 only the tips panel is shown.
        int status = Integer.parseInt(String.valueOf(type));
        boolean isCosmicType = (TYPE_COSMIC == status);
        boolean isCustomType = (TYPE_CUSTOM == status);
        boolean isImportType = (TYPE_IMPORT == status);

        // Each group is visible only for its own type, so switching type hides the fields of the
        // other two types.
        this.getView().setVisible(isCosmicType, "encrypt", "mode");
        this.getView().setVisible(isCustomType, PANEL_TIPS);
        this.getView().setVisible(isImportType, FIELD_KEY_FILE);
    }

    /**
     * 设置自定义密钥管理器相关参数可见性
     * @param agreement {@link Object}
     */
    private void setAgreement(Object agreement) {
        // Only customconfig and kmsimpl depend on the checkbox; the tips panel follows the type
        // instead.
        this.getView().setVisible((Boolean)agreement, FIELD_CUSTOM_CONFIG, FIELD_KMS_IMPL);
    }

    private void setClusterEnable() {
        boolean hasUsed = checkKmsHasUsed();
        // The cluster field is disabled once checkKmsHasUsed reports true, and stays editable
        // otherwise.
        this.getView().setEnable(!hasUsed, "cluster");
    }

    private boolean checkKmsHasUsed() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isFromDb = dataEntity.getDataEntityState().getFromDatabase();
        // A record not loaded from the database never counts as used, so new records keep the
        // cluster editable and skip checkTenant.
        if(!isFromDb) {
            return false;
        }

        long pkId = DynamicObjectUtils.getPkValue(dataEntity);
        // The primary key comes from DynamicObjectUtils and is passed to KmsService.existsDataKey,
        // whose result decides "used".
        return KmsService.existsDataKey(pkId);
    }

    /**
     * 校验主密钥对应的租户是否已被引用
     * @param pkId 主密钥ID
     * @param tenantIds 租户ID,逗号分割
     * @throws Exception 密钥已被使用
     */
    private void checkTenant(long pkId, String tenantIds) throws Exception {
        // Unbinding tenants is checked only for keys that checkKmsHasUsed reports as used.
        boolean hasUsed = checkKmsHasUsed();
        if(!hasUsed) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT T1.FID, T3.FNUMBER FROM T_MC_KMS T1 ");
        sql.append(" INNER JOIN T_MC_KMS_TENANT T2 ON T2.FID = T1.FID ");
        sql.append(" INNER JOIN T_MC_TENANTS T3 ON T3.FID = T2.FBASEDATAID ");
        // The query lists tenants bound in the stored tenant rows that are missing from the new
        // selection. For example, stored 101, 102 and 103 with selection "101,102" return the
        // number of 103. The id list is put into the SQL text, while pkId is bound as a parameter.
        sql.append(String.format(" WHERE T3.FID NOT IN (%s) AND T1.FID = ?", tenantIds));

        Object[] params = new Object[] {pkId};
        List<String> tenantNumbers = new ArrayList<>(10);
        // try-with-resources closes the DataSet, and the exception below is thrown inside the
        // block after the rows are read.
        try (DataSet data = DB.queryDataSet("kms", DBRoute.base, sql.toString(), params)) {
            if(data != null && !data.isEmpty()) {
                for (Row datum : data) {
                    String number = datum.getString("FNUMBER");
                    // Blank tenant numbers are skipped, so only named tenants can block the save.
                    if(StringUtils.isNotBlank(number)) {
                        tenantNumbers.add(number);
                    }
                }
            }

            if(!tenantNumbers.isEmpty()) {
                // beforeDoOperation catches this exception, shows its message and cancels the
                // save.
                throw new Exception(String.format(
                        ResManager.loadKDString("密钥在[%s]租户已被引用，无法解除绑定。",
                        "KmsSavePlugin_11", "bos-mc-formplugin"), String.join("、", tenantNumbers)));
            }
        }
    }
}
