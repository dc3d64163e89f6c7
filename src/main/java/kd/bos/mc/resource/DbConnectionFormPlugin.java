/*
 * Edits one database connection record. On binding, it sets whether ip and port are required from
 * the cluster flag, and shows or hides the instance name by database type. It also masks a stored
 * password and unpacks the params JSON into the cluster and tenant fields. Edits to dbtype or
 * iscluster re-apply the same rules, and adding cluster entry rows is capped at 30. The test
 * button runs the static validate, which rewrites the record in place and opens a connection on a
 * copy; afterDoOperation writes each save outcome to the log.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONObject;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description 数据库管理表单插件
 */
public class DbConnectionFormPlugin extends AbstractBasePlugIn {

    /**
     * Toolbar whose item clicks reach itemClick once registerListener has subscribed to it.
     */
    private static final String TB_MAIN = "tbmain";
    private static final String OP_SAVE = "save";
    /**
     * The "bar_more" item is handled as the connection test; itemClick ignores every other item
     * key.
     */
    private static final String BUTTON_TEST = "bar_more";
    private static final String BUTTON_SAVE = "bar_save";
    /**
     * Field that holds what the user types as the password; validate encrypts its content into
     * password when it is not already cipher text.
     */
    private static final String FIELD_DISPLAY_PSD = "displaypassword";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TB_MAIN);
    }

    public void afterCopyData(EventObject e) {
        // An empty password forces validate to encode displaypassword afresh, so a copy cannot
        // reuse the source record's stored cipher.
        this.getModel().setValue("password", null); // 复制时清空密码
    }

    @Override
    public void beforeBindData(EventObject e) {
        //1 必填控制
        boolean isCluster = (Boolean) this.getModel().getValue("iscluster");
        ((TextEdit)this.getView().getControl("ip")).setMustInput(!isCluster);
        ((DecimalEdit)this.getView().getControl("port")).setMustInput(!isCluster);

        // The type-dependent rules run only when a type is set, so getByDbName is not called here
        // with an empty name.
        String typeName = (String)this.getModel().getValue("dbtype");
        // 1.1 instance显示控制
        if (StringUtils.isNotEmpty(typeName)) {
            MCDBType type = MCDBType.getByDbName(typeName);
            // 初始化时，根据类型设置显示
            this.getView().setVisible(type.mustInputInstance(), "instancename");
            // 初始化时，根据类型设置必填
            ((TextEdit)this.getView().getControl("instancename")).setMustInput(MCDBType.ORACLE == type);
        }

        // 2 密码显示
        String password = (String)this.getModel().getValue("password");
        // The display field gets a fixed mask rather than the stored value, so the stored password
        // does not appear in the visible field.
        if (StringUtils.isNotEmpty(password)) {
            this.getModel().setValue(FIELD_DISPLAY_PSD, "******");
        }
        //3 集群参数

        String paramsText = (String)this.getModel().getValue("params");
        if (StringUtils.isNotEmpty(paramsText)) {
            // params is parsed as a JSON object; its cluster and tenant keys fill the two display
            // fields, and validate writes them back under the same keys.
            JSONObject params = JSONObject.parseObject(paramsText);
            this.getModel().setValue("clustername",params.get("cluster"));//cluster标识
            this.getModel().setValue("tenantname",params.get("tenant")); //租户
        }

        // The values above come from loading, not from the user, so the change flag is reset;
        // otherwise the form would count as modified as soon as it opens.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {

        //访客用户、只查看 不允许保存
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Save is visible only to users who are not guests, and only when the form is not opened
        // in view status.
        getView().setVisible(!UserUtils.isGuestUser() && !OperationStatus.VIEW.equals(status), BUTTON_SAVE);
    }

    //新增分录时限制集群地址数量
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        // Only the add-row operation is limited: with 30 rows already present, the next add is
        // cancelled with a tip, so the entry holds at most 30 cluster addresses through this path.
        if (source instanceof NewEntry) {
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            if (entries.size() >= 30) {
                this.getView().showTipNotification(ResManager.loadKDString("集群地址数量已达上限，无法继续新增。", "DbConnectionFormPlugin_0", "bos-mc-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        //保存操作审计日志
        if (!OP_SAVE.equals(args.getOperateKey())) {
            return;
        }
        // name is a multi-language value; getLocaleValue gives the text that goes into the log
        // message for both outcomes.
        OrmLocaleValue ormlocalevalue = (OrmLocaleValue)this.getModel().getValue("name");
        String name = ormlocalevalue.getLocaleValue();
        // Success and failure both produce a log entry under the same action title; only the
        // message text differs.
        if (args.getOperationResult().isSuccess()) {
            Tools.addLog("mc_dbconnection_entity", ResManager.loadKDString("保存", "DbConnectionFormPlugin_8", "bos-mc-formplugin", new Object[0]), String.format(ResManager.loadKDString("数据库[%s]保存成功。", "DbConnectionFormPlugin_9", "bos-mc-formplugin", new Object[0]), name));
        } else {
            Tools.addLog("mc_dbconnection_entity", ResManager.loadKDString("保存", "DbConnectionFormPlugin_8", "bos-mc-formplugin", new Object[0]), String.format(ResManager.loadKDString("数据库[%s]保存失败。", "DbConnectionFormPlugin_10", "bos-mc-formplugin", new Object[0]), name));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!BUTTON_TEST.equals(evt.getItemKey())) {
            return;
        }
        try {
            DynamicObject data = this.getModel().getDataEntity();
            // 集群信息一并传入
            data.set("entryentity", this.getModel().getEntryEntity("entryentity"));
            // save=false makes validate attempt the connection whatever the system parameter says;
            // true means connected, false means the test ran and failed.
            if (validate(data, false)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DbConnectionFormPlugin_1", "bos-mc-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("连接失败，详情请查看MC操作日志。", "DbConnectionFormPlugin_2", "bos-mc-formplugin", new Object[0]));
            }
        } catch (RuntimeException | UnknownHostException e) {
            // A RuntimeException or UnknownHostException is reported as a malformed service
            // address. The noun in the message depends on whether the form's entity is
            // mc_dbconnection_entity.
            String name = this.getModel().getDataEntityType().getName();
            String desc = "mc_dbconnection_entity".equals(name) ? ResManager.loadKDString("数据库", "DbConnectionFormPlugin_11", "bos-mc-formplugin", new Object[0]) : ResManager.loadKDString("轻数仓", "DbConnectionFormPlugin_12", "bos-mc-formplugin", new Object[0]);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s服务地址格式不正确，请检查。", "DbConnectionFormPlugin_13", "bos-mc-formplugin", new Object[0]), desc));
        } catch (Exception e) {
            // Any other exception, including validate's incomplete-information one, shows its own
            // message as a tip.
            this.getView().showTipNotification(e.getMessage());
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("dbtype".equals(name)) {
            // 数据库类型切换时的预设
            String value = (String)e.getChangeSet()[0].getNewValue();
            // Clearing the type leaves port, instance name, visibility and captions as they were.
            if (StringUtils.isEmpty(value)) {
                return;
            }
            MCDBType mcdbType = MCDBType.getByDbName(value);
            // Choosing a type overwrites port and instance name with that type's defaults,
            // discarding whatever the user had typed.
            this.getModel().setValue("port", mcdbType.getDbPort());
            this.getModel().setValue("instancename", mcdbType.getDbInstance());
            // 根据类型控制实例名显示
            boolean mustInputInstance = mcdbType.mustInputInstance();
            this.getView().setVisible(mustInputInstance, "instancename");

            // 根据类型设置实例名标题
            TextEdit instanceEdit = ((TextEdit)this.getView().getControl("instancename"));
            // Oracle gets the caption for service name, every other type the caption for instance
            // name.
            String caption = MCDBType.ORACLE == mcdbType ?
                    ResManager.loadKDString("服务名", "DbConnectionFormPlugin_3", "bos-mc-formplugin", new Object[0]) :
                    ResManager.loadKDString("实例名", "DbConnectionFormPlugin_4", "bos-mc-formplugin", new Object[0]);
            instanceEdit.setCaption(new LocaleString(caption));

            //集群模式下 IP 和端口 不需要必填
            boolean isCluster = (Boolean) this.getModel().getValue("iscluster");
            ((TextEdit)this.getView().getControl("ip")).setMustInput(!isCluster);
            ((DecimalEdit)this.getView().getControl("port")).setMustInput(!isCluster);
        }else if("iscluster".equals(name)){
            //集群模式需数据库类型支持
            Boolean isCluster = (Boolean)e.getChangeSet()[0].getNewValue();

            String type = (String)this.getModel().getValue("dbtype");
            MCDBType mcdbType = MCDBType.getByDbName(type);
            // If the current type does not support clusters, the flag is set back to false with a
            // tip. The required flags below are read back from the model after that reset, so
            // after a rejected switch ip and port stay required.
            if (isCluster && !mcdbType.isSupportedCluster()) {
                this.getModel().setValue("iscluster", false);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("类型[%s]暂不支持集群模式设置。", "DbConnectionFormPlugin_5", "bos-mc-formplugin", new Object[0]), type));
            }
            //集群模式下 IP 和端口 不需要必填
            boolean cluster = (Boolean) this.getModel().getValue("iscluster");
            ((TextEdit)this.getView().getControl("ip")).setMustInput(!cluster);
            ((DecimalEdit)this.getView().getControl("port")).setMustInput(!cluster);
        }
    }

    /**
     * Normalises a connection record in place, then tests it unless this is a save and the system
     * parameter turns the check off. It throws when name, username or password is missing, or when
     * an Oracle record has no instance name; otherwise it returns true when skipped, or the result
     * of dbExists.
     */
    static boolean validate(DynamicObject data,boolean save) throws Exception {
        //1 前置处理
        String name = Objects.isNull(data.get("name")) ? StringUtils.getEmpty() : ((OrmLocaleValue)data.get("name")).getLocaleValue();
        String username = data.getString("username");
        String ip = data.getString("ip");
        if(StringUtils.isNotEmpty(ip)){
            data.set("ip",ip.trim());
        }
        // Each cluster entry's ips value is trimmed the same way as ip.
        for(DynamicObject info : data.getDynamicObjectCollection("entryentity")) {
            ip = info.getString("ips");
            if(StringUtils.isNotEmpty(ip)){
                info.set("ips",ip.trim());
            }
        }

        String displayPsd = data.getString("displaypassword");
        String psd = data.getString("password");
        // 原密码为空或显示密码不是密文时，重新加密
        if (StringUtils.isEmpty(psd) || !CommonUtils.isCipherText(displayPsd)) {
            psd = Encrypters.encode(displayPsd);
            data.set("password", psd);
        }

        MCDBType type = MCDBType.getByDbName(data.getString("dbtype"));
        String ins = data.getString("instancename");
        // The instance name is required only for Oracle; for other types an empty one is filled
        // from the type default further down.
        boolean isEmptyIns = (MCDBType.ORACLE == type) && StringUtils.isEmpty(ins);
        // 2 基本校验
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(username) || StringUtils.isEmpty(psd) || isEmptyIns) {
            throw new Exception(ResManager.loadKDString("连接信息不完整，请检查。", "DbConnectionFormPlugin_6", "bos-mc-formplugin", new Object[0]));
        }
        // 3 空值补全（实例名 编号）
        // 实例名为空时取类型默认值
        if (StringUtils.isEmpty(ins)) {
            ins = type.getDbInstance();
            data.set("instancename", ins);
        }

        String number = data.getString("number");
        if (StringUtils.isEmpty(number)) {
            // An empty number gets a 16-character value from StringUtils.randomNumber.
            number = StringUtils.randomNumber(16);
            data.set("number", number);
        }
        //4 PARAMS 集群参数处理
        //4.1 页面输入不为空时才写入
        String json = data.getString("params");
        // Existing params are merged, not replaced: other keys survive, and an empty cluster or
        // tenant field leaves any earlier value under that key in place.
        JSONObject params = StringUtils.isEmpty(json) ? new JSONObject() : JSONObject.parseObject(json);
        // 添加cluster集群标识
        String clusterName = data.getString("clustername");
        if (StringUtils.isNotEmpty(clusterName)) {
            params.put("cluster",clusterName);
        }
        // 添加租户
        String tenantName = data.getString("tenantname");
        if (StringUtils.isNotEmpty(tenantName)) {
            params.put("tenant",tenantName);
        }

        // params is written back only when it holds at least one key, so an empty object leaves
        // the field as it was.
        if (!params.isEmpty()){
            data.set("params",params.toJSONString());
        }

        //5 测试连接总是检查；保存时由系统参数决定是否检查
        if (save && !SystemParam.isMcNeedCheckDbConnection()) {
            return true;
        }

        //5.1 拷贝后测试连接，不影响前台数据
        DynamicObject tar = BusinessDataServiceHelper.newDynamicObject("mc_dbconnection_entity");
        // The test works on a new mc_dbconnection_entity copy, so SqlHelper gets its own object,
        // built from the already normalised data.
        DynamicObjectUtils.copy(data, tar, Collections.emptySet(), new HashMap<>());
        // The copy gets psd explicitly, which is the encrypted value settled above.
        tar.set("password", psd); // 使用加密后的密码
        SqlHelper sqlHelper = new SqlHelper(tar);
        String instance = tar.getString("instancename");
        // The test-connection log entry, taking SqlHelper's error message for this instance, is
        // written before dbExists runs.
        Tools.addLog("mc_dbconnection_entity", ResManager.loadKDString("测试连接","DbConnectionFormPlugin_7", "bos-mc-formplugin",new Object[0]), sqlHelper.getErrorMessage(instance));
        //连接测试（带instance）
        return sqlHelper.dbExists(instance, StringUtils.getEmpty(), true);
    }
}
