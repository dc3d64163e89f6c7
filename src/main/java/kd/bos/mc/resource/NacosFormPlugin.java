/*
 * Form logic for a Nacos connection record. It masks the stored password on display and derives a
 * default name from the URL and namespace. Before a test or save it checks the URL's port, encodes
 * a newly typed password and runs a live connection test. The test runs against a copy of the
 * form's entity, made after the trimmed URL and any new encoded password are in the model. A
 * failed check or connection cancels the operation, and a connection failure is also written to
 * the operation log with the exception message while the user sees only a generic error.
 */
package kd.bos.mc.resource;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.ESHelper;
import kd.bos.mc.utils.NacosHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class NacosFormPlugin extends AbstractFormPlugin {
    private static final String FIELD_DISPLAY_PSD = "displaypassword";
    private static final String OP_TEST = "test";
    private static final String OP_SAVE = "save";
    private static final Logger LOGGER = LoggerBuilder.getLogger(NacosFormPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        // New records have no stored password, so the mask is shown only for existing ones;
        // clearing the changed flag afterwards keeps the mask from marking the form as edited.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW)) {
            return;
        }

        this.getModel().setValue("displaypassword", "******");

        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate)args.getSource();
        String key = op.getOperateKey();
        if (!OP_TEST.equals(key) && !OP_SAVE.equals(key)) {
            return;
        }

        // Test and save share the checks and the connection test; save additionally requires a
        // name and shows no success tip of its own.
        boolean save = OP_SAVE.equals(key);
        DynamicObject data = this.getModel().getDataEntity();
        String url = data.getString("url");
        if (StringUtils.isNotEmpty(url)) {
            // The trimmed URL is written back to the entity, so both validation and the copied
            // test entity use it.
            data.set("url", url.trim());
        }

        try {
            this.validate(data, save);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            args.setCancel(true);
            return;
        }

        String psd = (String)this.getModel().getValue("displaypassword");
        // The mask means the password was not retyped, so the stored encoded value is kept; any
        // other text is encoded into the password field.
        if (!psd.equals("******")) {
            this.getModel().setValue("password", Encrypters.encode(psd));
        }

        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(data.getDataEntityType().getName());
        // Copying into a fresh object of the same entity type gives the helper its own instance
        // instead of the form's live data entity.
        DynamicObjectUtils.copy(data, target, Collections.emptySet(), new HashMap<>());

        try {
            NacosHelper helper = new NacosHelper(target);
            helper.test();
            if (!save) {
                this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "NacosFormPlugin_0", "bos-mc-formplugin", new Object[0]));
            }

        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_nacos_entity",
                    ResManager.loadKDString("测试连接", "NacosFormPlugin_1", "bos-mc-formplugin", new Object[0]),
                    e.getMessage()
            );
            this.getView().showErrorNotification(ResManager.loadKDString("连接失败，详情请查看操作日志。", "NacosFormPlugin_2", "bos-mc-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Fills the name only while it is empty, e.g. URL host:8848 and namespace dev give
     * host:8848/dev; a name that already has a value is left as it is.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        if (!field.equals("url") && !field.equals("namespace")) {
            return;
        }

        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
        if (StringUtils.isNotEmpty(name.getLocaleValue())) {
            return;
        }

        String url = (String)this.getModel().getValue("url");
        String namespace = (String)this.getModel().getValue("namespace");
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(namespace)) {
            return;
        }

        this.getModel().setValue("name", url + "/" + namespace);
    }

    private void validate(DynamicObject data, boolean save) throws Exception {
        if (save) {
            String name = data.getString("name");
            if (StringUtils.isEmpty(name)) {
                throw new Exception(ResManager.loadKDString("名称不能为空，请检查。", "NacosFormPlugin_3", "bos-mc-formplugin", new Object[0]));
            }
        }

        String url = data.getString("url");
        // Index 1 of the split result is read as the port; the range check then rejects a numeric
        // but impossible value such as 70000.
        String[] ipAndPort = ESHelper.getIpAndPort(url);
        if (ipAndPort.length < 2) {
            throw new Exception(ResManager.loadKDString("未输入端口，请检查。", "NacosFormPlugin_4", "bos-mc-formplugin", new Object[0]));
        } else if (!StringUtils.isNumeric(ipAndPort[1])) {
            throw new Exception(ResManager.loadKDString("端口格式不正确，请检查。", "NacosFormPlugin_5", "bos-mc-formplugin", new Object[0]));
        } else {
            int port = Integer.parseInt(ipAndPort[1]);
            if (port > 65535 || port < 0) {
                throw new Exception(ResManager.loadKDString("端口格式不正确，请检查。", "NacosFormPlugin_5", "bos-mc-formplugin", new Object[0]));
            }
        }
    }
}
