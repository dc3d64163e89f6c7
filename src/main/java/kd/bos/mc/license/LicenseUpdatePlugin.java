/*
 * Dialog where the user edits a product serial number and cd key before an update. Both values are
 * prefilled from the caller's custom parameters sn and cdKey. On OK they are trimmed and
 * validated; a failure shows a tip and leaves the dialog open, while success shows a loading
 * notice, returns a map with keys sn and cdKey to the parent and closes the dialog.
 */
package kd.bos.mc.license;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 许可更新
 */
public class LicenseUpdatePlugin extends AbstractFormPlugin {
    private final static String FIELD_SN = "sn";
    private final static String FIELD_CD_KEY = "cdkey";

    private final static String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is listened to, so click handles no other control.
        this.addClickListeners(LicenseUpdatePlugin.BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        this.getModel().setValue(LicenseUpdatePlugin.FIELD_SN, fsp.getCustomParam(LicenseUpdatePlugin.FIELD_SN));
        // The custom parameter is named cdKey while the model field is cdkey; the map returned to
        // the parent uses cdKey again.
        this.getModel().setValue(LicenseUpdatePlugin.FIELD_CD_KEY, fsp.getCustomParam("cdKey"));
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (!LicenseUpdatePlugin.BTN_OK.equals(key)) {
            return;
        }
        String sn = ((String) this.getModel().getValue(LicenseUpdatePlugin.FIELD_SN)).trim();
        String cdKey = ((String) this.getModel().getValue(LicenseUpdatePlugin.FIELD_CD_KEY)).trim();
        try {
            // Validation problems come back as exceptions whose message is the localized text
            // shown to the user.
            checkValidate(sn, cdKey);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在更新...",
                "MCTenantLicensePlugin_4", "bos-mc-formplugin")));

        Map<String, String> info = new HashMap<>();
        info.put(LicenseUpdatePlugin.FIELD_SN, sn);
        info.put("cdKey", cdKey);
        // The parent gets the trimmed values, not the raw input.
        this.getView().returnDataToParent(info);
        this.getView().close();
    }

    private void checkValidate(String sn, String cdKey) throws Exception {
        if (StringUtils.isEmpty(sn)) {
            throw new Exception(ResManager.loadKDString("请填写产品序列号。",
                    "LicenseUpdatePlugin_7", "bos-mc-formplugin"));
        }
        // Prefixes are removed anywhere and in any case before the digit check. Example:
        // "dev0123456" becomes "0123456" and passes.
        String checkSn = sn.toUpperCase()
                .replace("ISV", StringUtils.getEmpty())
                .replace("DEV", StringUtils.getEmpty())
                .replace("OEM", "");
        if (!StringUtils.isNumeric(checkSn)) {
            throw new Exception(ResManager.loadKDString("产品序列号只能以数字组合，请检查。",
                    "LicenseUpdatePlugin_8", "bos-mc-formplugin"));
        }
        // 如果序列号长度不是10，不校验下面cdkey内容
        if (sn.length() != 10) {
            return;
        }
        if (StringUtils.isEmpty(cdKey)) {
            throw new Exception(ResManager.loadKDString("请填写cd_key。",
                    "LicenseUpdatePlugin_9", "bos-mc-formplugin"));
        }
        // The only format rule is that a hyphen appears somewhere in the key.
        if (!cdKey.contains("-")) {
            throw new Exception(ResManager.loadKDString("cd_key格式不正确，请检查。",
                    "LicenseUpdatePlugin_10", "bos-mc-formplugin"));
        }
    }
}
