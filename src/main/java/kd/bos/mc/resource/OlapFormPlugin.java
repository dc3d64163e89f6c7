/*
 * Form logic for an OLAP server record. It masks the stored password and shows the save button
 * only to non-guest users outside view mode. It tests the connection both from a toolbar button
 * and before every save, and both paths call the same validate method. That method trims the IP,
 * encodes a newly entered password into the entity and asks the OLAP service whether the server is
 * online. A false result or any exception shows an error, and on save it also cancels the
 * operation.
 */
package kd.bos.mc.resource;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.OlapService;
import kd.bos.mc.utils.UserUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * OLAP表单插件
 */
public class OlapFormPlugin extends AbstractBasePlugIn {
    private static final Logger LOGGER = LoggerBuilder.getLogger(OlapFormPlugin.class);
    private static final String TB_MAIN = "tbmain";
    private static final String BAR_MORE = "bar_more";
    private static final String BTN_SAVE = "bar_save";
    private static final String OP_SAVE = "save";
    private static final String FIELD_DISPLAY_PSD = "displaypassword";
    
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TB_MAIN);
    }

    @Override
    public void beforeBindData(EventObject e) {
        String password = (String)getModel().getValue("password");
        if(StringUtils.isNotEmpty(password)){
            this.getModel().setValue(FIELD_DISPLAY_PSD, "******");
        }

        // Clearing the changed flag keeps the masked display value from counting as a user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e){
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        this.getView().setVisible(
                !UserUtils.isGuestUser() && !OperationStatus.VIEW.equals(status),
                BTN_SAVE
        );
    }

    /**
     * A copied record starts without a stored password, so validate will encode whatever is typed
     * into the display field.
     */
    public void afterCopyData(EventObject e){
        this.getModel().setValue("password", null);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if(!BAR_MORE.equals(evt.getItemKey())){
            return;
        }

        try {
            // validate writes the trimmed IP and any encoded password into the model, so even a
            // plain connection test changes the form's data.
            boolean success = validate(this.getModel().getDataEntity());
            if(!success){
                throw new Exception(ResManager.loadKDString("测试连接返回异常", "OlapFormPlugin_3", "bos-mc-formplugin", new Object[0]));
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("测试连接成功！", "OlapFormPlugin_2", "bos-mc-formplugin", new Object[0]));

        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("测试连接失败：%s。", "OlapFormPlugin_4", "bos-mc-formplugin", new Object[0]),
                e.getMessage()
            ));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate)args.getSource();
        if(!OP_SAVE.equals(op.getOperateKey())){
            return;
        }

        try {
            boolean success = validate(this.getModel().getDataEntity());
            if(!success){
                throw new Exception(ResManager.loadKDString("测试连接返回异常", "OlapFormPlugin_3", "bos-mc-formplugin", new Object[0]));
            }

        } catch (Exception e) {
            args.setCancel(true);

            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("测试连接失败：%s。", "OlapFormPlugin_4", "bos-mc-formplugin", new Object[0]),
                    e.getMessage()
            ));
        }
    }


    /**验证有效性：连接*/
    private static boolean validate(DynamicObject data) throws Exception{
        String ip = data.getString("ip").trim();
        int port = data.getInt("port");
        String username = data.getString("username");
        String displayPsd = data.getString(FIELD_DISPLAY_PSD);

        if(StringUtils.isNotEmpty(ip)){
            data.set("ip", ip);
        }

        String psd = data.getString("password");
        // The stored value is kept only when one exists and the display field holds ciphertext;
        // otherwise the display text is taken as a new plain password, encoded and stored.
        if(StringUtils.isEmpty(psd) || !CommonUtils.isCipherText(displayPsd)){
            psd = Encrypters.encode(displayPsd);
            data.set("password", psd);
        }

        // The port is passed as text and the stored password is decoded, so the service receives
        // it in plain form.
        return OlapService.checkIsOnline(ip, String.valueOf(port), username, Encrypters.decode(psd));
    }
}
