/*
 * Backs a form that shows and edits resource settings for one environment, whose id arrives as the
 * custom parameter envId. On creation and after each sync, updateView reads SecResourceConfig for
 * that environment and fills in the last update time, a fixed scan interval, the enable flag and
 * the base URL. Toolbar clicks either pass the enable checkbox to SecResourceConfig or run a
 * FormResourceScanner sync and then refresh the fields.
 */
package kd.bos.mc.sec;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.manager.SecResourceConfig;
import kd.bos.mc.utils.DateUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 资源配置插件
 *
 */
public class ResourceSettingsPlugin extends AbstractFormPlugin {
    private static final Logger logger = LoggerBuilder.getLogger(ResourceSettingsPlugin.class);
    private static final String BTN_OK = "baritemap1";
    private static final String BTN_SYNC = "baritemap";
    private static final String BTN_CANCEL = "baritemap2";
    private static final String FIELD_UPDATE_TIME = "textfield1";
    private static final String FIELD_INTERVAL = "textfield";
    private static final String FIELD_ENABLE = "checkboxfield";
    private static final String FIELD_BASE_URL = "textfield2";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 扫描间隔设置尾部显示
        Map<String, Object> prop = new HashMap<>(1);
        Map<String, Object> item = new HashMap<>(1);
        prop.put("df", ResManager.loadKDString("##分钟", "ResourceSettingsPlugin_3", "bos-mc-formplugin"));
        item.put("item", prop);
        getView().updateControlMetadata(FIELD_INTERVAL, item);
    }

    @Override
    public void registerListener(EventObject e) {
        // Item clicks arrive only for items of the toolbarap toolbar, and itemClick routes them by
        // key.
        addItemClickListeners("toolbarap");
    }

    /*
      页面数据初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        updateView();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_OK:
                save();
                break;
            // Cancel is matched but does nothing, and any unlisted key also falls through with no
            // effect.
            case BTN_CANCEL:
                break;
            case BTN_SYNC:
                // 同步
                sync();
                // The refresh runs after sync whether the scan succeeded or not, because sync
                // returns normally after showing its error; the fields then show whatever
                // SecResourceConfig now holds.
                updateView();
                break;
        }
    }

    private void save() {
        // The cast unboxes the checkbox value, so the field must hold a value or this line throws.
        boolean enable = (boolean) getModel().getValue(FIELD_ENABLE);
        // 修改资源配置参数
        SecResourceConfig config = new SecResourceConfig(getEnvId());
        config.setEnable(enable);
        getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "ResourceSettingsPlugin_0", "bos-mc-formplugin"));
    }

    private void sync() {
        FormResourceScanner scanner;
        try {
            // Building the scanner and scanning both sit inside the try, so a failure in either
            // shows the error notification, is logged, and returns before the success message.
            scanner = new FormResourceScanner(getEnvId());
            scanner.scan(FormResourceScanner.defaultHook(getView()));
        } catch (Exception e) {
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("同步开发资源失败，%s。", "ResourceSettingsPlugin_1", "bos-mc-formplugin"),
                    e.getMessage()));
            logger.error("同步开发资源失败", e);
            return;
        }
        getView().showMessage(String.format(
                ResManager.loadKDString("同步开发资源成功，开发文件地址为%s。",
                        "ResourceSettingsPlugin_2", "bos-mc-formplugin"),
                scanner.getSecBaseUrl()));
    }

    private void updateView() {
        long envId = getEnvId();
        SecResourceConfig config = new SecResourceConfig(envId);
        Map<String, String> configs = config.getConfigs();
        /*
         * 当上次更新时间为 空字符串 0 时，显示为 “-”。
         */
        String time = configs.get("lastupdatetime");
        String displayTime = StringUtils.isEmpty(time) || "0".equals(time) ? "-" : DateUtils.formatTimestamp(time);
        getModel().setValue(FIELD_UPDATE_TIME, displayTime);
        // The interval is always written as 90, whatever the stored configs hold.
        getModel().setValue(FIELD_INTERVAL, "90");
        getModel().setValue(FIELD_ENABLE, configs.get("enable"));
        getModel().setValue(FIELD_BASE_URL, configs.get("base_url"));
        // Only the enable checkbox stays editable; the other three fields are display-only.
        getView().setEnable(false, FIELD_UPDATE_TIME, FIELD_INTERVAL, FIELD_BASE_URL);
    }

    private long getEnvId() {
        // envId must be a numeric String; a missing or non-numeric value makes parseLong throw
        // NumberFormatException.
        return Long.parseLong((String) getView().getFormShowParameter()
                .getCustomParams()
                .get("envId"));
    }

}
