/*
 * Drives the vector database connection form, where both "test" and "save" validate the fields and
 * try a socket connection first. The password is edited through a separate display field. For
 * existing records that field is set to a mask, and only a changed value is encoded into
 * "password". Guest users have the save button hidden, and their save requests are cancelled.
 * Validation failures are shown as notifications and cancel the operation. A successful save
 * writes an operation-log entry with the record's number.
 */
package kd.bos.mc.resource;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.MCAddress;
import kd.bos.mc.service.VectorDbService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.util.StringUtils;

/**
 * desc: 表单插件 保存时会有试连接操作
 */
public class VectorDbFormPlugin extends AbstractFormPlugin {

    private static final String FIELD_DISPLAY_PSD = "displaypassword";       // 展示用密码字段
    private static final String BTN_SAVE = "bar_save";                // 保存按钮标识
    private static final String OP_TEST = "test";                         // 试连接标识
    private static final String OP_SAVE = "save";                         // 保存标识

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // 新增
        if (status.equals(OperationStatus.ADDNEW)) {
            // New records skip the masking below, so their display field is not pre-filled.
            return;
        }
        // 初始化展示用密码字段
        getModel().setValue(FIELD_DISPLAY_PSD, "******");
        // 取值重置 修改时并未修改密码，点击试连接或保存按钮，当前看是新值
        getModel().setDataChanged(Boolean.FALSE);
        // 游客用户不允许保存
        getView().setVisible(!UserUtils.isGuestUser(), BTN_SAVE);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        // Operations other than test and save pass through untouched.
        if (!OP_TEST.equals(key) && !OP_SAVE.equals(key)) {
            return;
        }
        boolean save = OP_SAVE.equals(key);
        DynamicObject data = getModel().getDataEntity();

        // 当前为游客用户且操作为保存，不允许保存，直接取消
        if (save && UserUtils.isGuestUser()) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。", "VectorDbFormPlugin_7", "bos-mc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // 预处理url
        String url = data.getString("url");
        if (StringUtils.isNotEmpty(url)) {
            // The URL is trimmed before validation, so a URL of only spaces becomes "" and fails
            // the required-address check.
            data.set("url", url.trim());
        }

        // 处理展示用密码
        String psd = (String) getModel().getValue(FIELD_DISPLAY_PSD);
        // 用户修改了密码时重新加密
        if (!psd.equals("******")) {
            getModel().setValue("password", Encrypters.encode(psd));
        }

        // For test, success is announced only when validate throws nothing. For save, the
        // operation simply proceeds.
        try {
            validate(data, save);
            if (!save) {
                getView().showSuccessNotification(ResManager.loadKDString("连接成功！", "VectorDbFormPlugin_0", "bos-mc-formplugin", new Object[0]));
            }
        } catch (UnknownHostException e) {
            getView().showTipNotification(ResManager.loadKDString("向量数据库服务地址格式不正确，请检查。", "VectorDbFormPlugin_1", "bos-mc-formplugin", new Object[0]));
            args.setCancel(true);
        } catch (IOException ex) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("向量数据库服务连接失败：%s。", "VectorDbFormPlugin_2", "bos-mc-formplugin", new Object[0]), ex.getMessage()));
            args.setCancel(true);
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (OP_SAVE.equals(key)) {
            OperationResult result = e.getOperationResult();
            // A null or failed result writes no log.
            if (Objects.nonNull(result) && result.isSuccess()) {
                String number = (String) getModel().getValue("number");
                Tools.addLog("mc_vector_db_entity", ResManager.loadKDString("保存", "VectorDbFormPlugin_8", "bos-mc-formplugin", new Object[0]), String.format(ResManager.loadKDString("向量数据库[%s]保存成功。", "VectorDbFormPlugin_9", "bos-mc-formplugin", new Object[0]), number));
            }
        }
    }

    private void validate(DynamicObject data, boolean save) throws Exception {
        // 唯一性
        if (save) {
            String number = data.getString("number");
            String name = data.getString("name");
            if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
                throw new Exception(ResManager.loadKDString("编码或名称不能为空，请检查。", "VectorDbFormPlugin_3", "bos-mc-formplugin", new Object[0]));
            }
            // The record's own id is passed with the number. A true result from
            // VectorDbService.exists rejects the save.
            if (VectorDbService.exists(number, data.getLong("id"))) {
                throw new Exception(ResManager.loadKDString("该编码已存在，请检查。", "VectorDbFormPlugin_6", "bos-mc-formplugin", new Object[0]));
            }
        }

        //必填项
        String url = data.getString("url");
        String username = data.getString("username");
        // The value read here is the stored or newly encoded password, never the display field.
        String psd = data.getString("password");
        if (StringUtils.isEmpty(url)) {
            throw new Exception(ResManager.loadKDString("服务器地址不能为空，请检查。", "VectorDbFormPlugin_4", "bos-mc-formplugin", new Object[0]));
        }

        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(psd)) {
            throw new Exception(ResManager.loadKDString("用户名或密码不能为空，请检查。", "VectorDbFormPlugin_5", "bos-mc-formplugin", new Object[0]));
        }

        // The URL is parsed into addresses, which are checked by socket. Any exception from either
        // step is mapped to a notification by type in beforeDoOperation.
        List<MCAddress> addresses = MCAddress.convert(url);
        MCAddress.checkValidSocket(addresses);

    }

}
