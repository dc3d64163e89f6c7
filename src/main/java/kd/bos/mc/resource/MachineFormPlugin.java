/*
 * Edits a machine record and checks SSH connectivity through JschUtils, both for the test button
 * and before each save. validate trims and checks the ip, encodes the displayed password into
 * loginpassword when needed, and requires a key or password. It then copies the record into a new
 * entity for the connection test. Key files are uploaded through a temp file cache and parsed into
 * keyfile and privatekey_tag values. The clear button empties those values and deletes the named
 * file, but only when it lies inside ../keyfile.
 */
package kd.bos.mc.resource;

import com.jcraft.jsch.JSchException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class MachineFormPlugin extends AbstractBasePlugIn implements UploadListener {
    private static final String BAR = "tbmain";
    private static final String BTN_SAVE = "bar_save";
    private static final String BTN_TEST = "bar_more";

    private static final String OP_SAVE = "save";

    private static final String FIELD_DISPLAY_PSD = "displaypassword";

    private static final Logger LOGGER = LoggerBuilder.getLogger(MachineFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
        this.addClickListeners("clear");

        Button button = this.getControl("upload");
        button.addUploadListener(this);
    }

    public void afterLoadData(EventObject e) {
        String password = (String) this.getModel().getValue("loginpassword");
        if (StringUtils.isNotEmpty(password)) {
            // The real password is never shown; a mask is displayed, and the data-changed flag is
            // reset so loading does not count as an edit.
            this.getModel().setValue(FIELD_DISPLAY_PSD, "******");
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Save is shown only outside view status and only to non-guest users.
        getView().setVisible(status != OperationStatus.VIEW && !UserUtils.isGuestUser(), BTN_SAVE);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        if (!OP_SAVE.equals(op.getOperateKey())) {
            return;
        }

        // A failed connection cancels the save with a generic error, while a validation exception
        // cancels it and shows the exception text as a tip.
        try {
            boolean success = validate(getModel().getDataEntity());
            if (!success) {
                args.setCancel(true);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("连接失败，详情请查看相关日志。", "MachineFormPlugin_1", "bos-mc-formplugin"));
            }
        } catch (Exception e) {
            args.setCancel(true);
            this.getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!BTN_TEST.equals(evt.getItemKey())) {
            return;
        }

        try {
            boolean success = validate(getModel().getDataEntity());
            if (success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("连接成功！", "MachineFormPlugin_0", "bos-mc-formplugin"));
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("连接失败，详情请查看相关日志。", "MachineFormPlugin_1", "bos-mc-formplugin"));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if ("clear".equals(btn.getKey())) {
            String keyfile = (String) this.getModel().getValue("keyfile");
            this.getModel().setValue("keyfile", "");
            this.getModel().setValue("privatekey_tag", "");
            // The path resolves against the process working directory; the field is cleared before
            // the file check, so the fields empty even if the file is not deleted.
            File _keyfile = new File("../keyfile/" + keyfile);
            if (isInKeyFileDir(_keyfile) && _keyfile.exists()) {
                _keyfile.delete();
            }
        }
    }

    private static boolean isInKeyFileDir(File file) {
        try {
            // The trailing separator stops sibling folders such as ../keyfile2 from passing the
            // prefix check; resolution errors count as outside.
            String base = new File("../keyfile").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
    }

    public void upload(UploadEvent evt) {
        StringBuilder sb = new StringBuilder();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        // Only the first uploaded URL is read, and its lines are joined without separators, so
        // lines "A" and "B" become "AB" before getKeyInfo parses them.
        try(InputStream in = cache.getInputStream((String) evt.getUrls()[0]);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String tempstr;
            while((tempstr = reader.readLine()) != null) {
                sb.append(tempstr);
            }
        } catch (IOException exp) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exp));
            getView().showErrorNotification(String.format(ResManager.loadKDString("密钥文件上传失败，失败原因：%s。",
                    "MachineFormPlugin_2", "bos-mc-formplugin"), exp.getMessage()));
            return;
        }

        Map<String, String> info = JschUtils.getKeyInfo(sb.toString());
        this.getModel().setValue("keyfile", info.get("keyfile"));
        this.getModel().setValue("privatekey_tag", info.get("privatekey_tag"));
    }

    /**
     * Throws with a user-facing message for a bad ip, a missing key or a missing password; it
     * returns false when the SSH test fails and true when it succeeds.
     */
    private static boolean validate(DynamicObject data) throws Exception {
        String displayPsd = data.getString(FIELD_DISPLAY_PSD);
        boolean isUseKeyFile = data.getBoolean("usekeyfile");
        String prk = data.getString("privatekey_tag");

        String ip = data.getString("ip").trim();
        if (!ip.matches("^[^\\u4e00-\\u9fa5]+$")) {
            throw new Exception(ResManager.loadKDString("请输入正确的ip地址。", "MachineFormPlugin_4", "bos-mc-formplugin"));
        }

        if (StringUtils.isNotEmpty(ip)) {
            data.set("ip", ip);
        }

        String psd = data.getString("loginpassword");
        // The displayed text is encoded into loginpassword when none is stored yet, or when the
        // display value is not cipher text, which covers a newly typed password.
        if (StringUtils.isEmpty(psd) || !CommonUtils.isCipherText(displayPsd)) {
            psd = Encrypters.encode(displayPsd);
            data.set("loginpassword", psd);
        }
        if (isUseKeyFile && StringUtils.isEmpty(prk)) {
            throw new Exception(ResManager.loadKDString("未获取到密钥，请重新上传。", "MachineFormPlugin_5", "bos-mc-formplugin"));
        }

        if (!isUseKeyFile && StringUtils.isEmpty(psd)) {
            throw new Exception(ResManager.loadKDString("请输入密码。", "MachineFormPlugin_6", "bos-mc-formplugin"));
        }

        // The test connection runs on a copy of the record, built as a new entity of the same
        // type.
        DynamicObject tar = BusinessDataServiceHelper.newDynamicObject(data.getDataEntityType().getName());
        DynamicObjectUtils.copy(data, tar, Collections.emptySet(), new HashMap<>());
        JschUtils jsch = new JschUtils(tar);

        try {
            jsch.test();
            return true;
        } catch (JSchException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Tools.addLog("mc_machine_entity", ResManager.loadKDString("测试连接", "MachineFormPlugin_7", "bos-mc-formplugin"),
                    String.format(ResManager.loadKDString("连接失败，%s", "MachineFormPlugin_8", "bos-mc-formplugin"), e.getMessage()));
            return false;
        } finally {
            jsch.disConnect();
        }
    }
}
