/*
 * Lets a user choose how the management center encrypts its secrets: keep the old mode, use
 * built-in key management with AES or SM4, or plug in a custom encrypter class. On binding, it
 * reads the children of the encrypter.properties node from common configuration and fills the
 * form. System parameters and a registered "customdefault" extension then override some of those
 * values and lock their fields. Saving takes two confirmations, writes the settings back to common
 * configuration and pushes them as properties text through SelfDeploySender. The page cache keeps
 * the type loaded at open and a flag that a data conversion is still pending; the close handler
 * checks that flag.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.core.MatchableEncrypter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.deploy.service.SelfDeploySender;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.utils.KmsDataConvertHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Holds no instance fields: all state lives in the form model and the page cache, so each handler
 * re-reads field values instead of relying on earlier calls.
 */
public class KmsFormPlugin extends AbstractFormPlugin {
    /**
     * Form field keys. Each *_tag field mirrors its plain counterpart, and propertyChanged copies
     * a tag value into the plain field.
     */
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TIPS = "tips";
    private static final String FIELD_ENCRYPT = "encrypt";
    private static final String FIELD_KEY = "key";
    private static final String FIELD_LENGTH = "length";
    private static final String FIELD_MODE = "mode";
    private static final String FIELD_SM4_MODE = "sm4mode";
    private static final String FIELD_CUSTOM_IMPL = "customimpl";
    private static final String FIELD_CUSTOM_IMPL_TAG = "customimpl_tag";
    private static final String FIELD_CUSTOM_CONFIG = "customconfig";
    private static final String FIELD_CUSTOM_CONFIG_TAG = "customconfig_tag";
    private static final String FIELD_KMS_IMPL = "kmsimpl";
    private static final String FIELD_KMS_IMPL_TAG = "kmsimpl_tag";
    private static final String BUTTON_SAVE = "save";
    private static final String BUTTON_CONVERT = "convert";
    private static final String BUTTON_CLOSE = "close";
    /**
     * currentType is the type loaded in setData and is never updated after a save.
     * currentUnConverted holds "true" after a save that still needs data conversion.
     */
    private static final String CACHE_CURRENT_TYPE = "currentType";
    private static final String CACHE_CURRENT_UN_CONVERTED = "currentUnConverted";
    /**
     * Values of the type field, also used as the keys of TYPE_MAP.
     */
    private static final String TYPE_DEFAULT = "default";
    private static final String TYPE_KD_KMS = "kdkms";
    private static final String TYPE_CUSTOM = "custom";
    /**
     * Most checks only tell sm4 apart from anything else; aes256 matters only for choosing a
     * 256-bit key length.
     */
    private static final String ENCRYPT_AES128 = "aes128";
    private static final String ENCRYPT_AES256 = "aes256";
    private static final String ENCRYPT_SM4 = "sm4";
    private static final String ENCRYPT_IV_MODE_RANDOM = "random";
    private static final int LENGTH_128 = 128;
    private static final int LENGTH_256 = 256;
    /**
     * Property keys kept under the encrypter.properties node. CONF_TYPE and CONF_IMPL are saved to
     * common configuration but dropped before the text is pushed in send2MC.
     */
    private static final String CONF_PROP = "encrypter.properties";
    private static final String CONF_DEFAULT = "kd_bos_encrypt_default";
    private static final String CONF_ENCRYPT_IV_MODE = "kd_bos_encrypt_iv_mode";
    private static final String CONF_KEY_LENGTH = "kd_bos_encrypt_keyLength";
    private static final String CONF_SM4_ALGORITHM = "kd_bos_encrypt_sm4Algorithm";
    private static final String CONF_AES_ALGORITHM = "kd_bos_encrypt_aesAlgorithm";
    private static final String CONF_IS_ENABLE_CUSTOM = "kd_bos_encrypt_IsEnableCustEncrypt";
    private static final String CONF_CUSTOM_ENCRYPT_CONFIG = "kd_bos_encrypt_CustEncryptConfig";
    private static final String CONF_CUSTOM_KEY_MANAGER = "kd_bos_encrypt_keyManager";
    private static final String CONF_TYPE = "mc.kms.type";
    private static final String CONF_IMPL = "mc.kms.impl";
    /**
     * The class that getTargetImpl returns for the default type and for each built-in cipher.
     */
    private static final String ENCRYPT_IMPL_DABC = "kd.bos.encrypt.impl.DAbcEncrypter";
    private static final String ENCRYPT_IMPL_AES = "kd.bos.encrypt.impl.KAESEncrypter";
    private static final String ENCRYPT_IMPL_SM4 = "kd.bos.encrypt.impl.KSM4Encrypter";
    /**
     * Appended to the save callback id to mark the first of the two save confirmations, giving
     * "savesecond".
     */
    private static final String CALLBACK_SECOND = "second";
    /**
     * Display label for each type, used only by getConvertTips; a type with no entry would print
     * as null there.
     */
    private static final Map<String, String> TYPE_MAP = new HashMap<String, String>() {{
        put(TYPE_DEFAULT, ResManager.loadKDString("保持旧模式", "KmsFormPlugin_0", "bos-mc-formplugin"));
        put(TYPE_KD_KMS, ResManager.loadKDString("苍穹密钥管理模式", "KmsFormPlugin_1", "bos-mc-formplugin"));
        put(TYPE_CUSTOM, ResManager.loadKDString("自定义密钥管理模式", "KmsFormPlugin_2", "bos-mc-formplugin"));
    }};
    private static final Logger LOGGER = LoggerBuilder.getLogger(KmsFormPlugin.class);

    /**
     * Routes toolbar clicks to itemClick, which handles the save and convert buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // setData assigns every field, so the flag is cleared afterwards. Otherwise the loaded
        // values would count as edits: save would always proceed, and convert would always be
        // blocked.
        this.setData();
        this.getModel().setDataChanged(false);
    }

    /**
     * Reads only the first entry of the change set. A type change toggles field groups, an encrypt
     * change resets the length and mode fields, and each *_tag change is copied to its plain
     * field.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        String name = e.getProperty().getName();
        switch (name) {
            case FIELD_TYPE:
                this.setFields((String) newValue);
                break;
            case FIELD_ENCRYPT:
                String val = (String) newValue;
                this.setLength(val);
                this.setModeVisible();
                break;
            case FIELD_CUSTOM_CONFIG_TAG:
                this.getModel().setValue(FIELD_CUSTOM_CONFIG, newValue);
                break;
            case FIELD_KMS_IMPL_TAG:
                this.getModel().setValue(FIELD_KMS_IMPL, newValue);
                break;
            case FIELD_CUSTOM_IMPL_TAG:
                this.getModel().setValue(FIELD_CUSTOM_IMPL, newValue);
                break;
            default:
                break;
        }
    }

    /**
     * Save: validate, skip when nothing changed, check that the target class loads, then ask the
     * first confirmation. Convert: check preconditions, then confirm with a summary of the switch.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BUTTON_SAVE:
                try{
                    // Validation failures come back as exceptions, and their message is shown as a
                    // tip before any further step.
                    this.checkMustInput();
                }catch (Exception e){
                    this.getView().showTipNotification(e.getMessage());
                    return;
                }
                // With no user edits since binding or the last save, success is reported without
                // writing anything.
                if (!this.getModel().getDataChanged()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功，密钥配置未变更。", "KmsFormPlugin_3", "bos-mc-formplugin"));
                    return;
                }
                String targetImpl = this.getTargetImpl();
                // Confirms the target encrypter class can be loaded in this process before the
                // settings are allowed to switch to it.
                try {
                    Class.forName(targetImpl);
                } catch (ClassNotFoundException e) {
                    this.getView().showMessage(ResManager.loadKDString("管理中心未加载当前模式实现类，无法切换。", "KmsFormPlugin_4", "bos-mc-formplugin"), targetImpl, null);
                    return;
                }
                // This callback id is "savesecond"; confirming it leads to a second confirmation
                // before the real save.
                this.getView().showConfirm(ResManager.loadKDString("密钥配置参数一旦设置并启用后，不能再修改，否则历史数据无法解密。确定更改？", "KmsFormPlugin_5", "bos-mc-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key + CALLBACK_SECOND));
                break;
            case BUTTON_CONVERT:
                String type = (String) this.getModel().getValue(FIELD_TYPE);
                String customImpl = (String) this.getModel().getValue(FIELD_CUSTOM_IMPL);
                // A custom mode with no implementation class gives the conversion helper nothing
                // to convert with.
                if (TYPE_CUSTOM.equals(type) && StringUtils.isEmpty(customImpl)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先指定自定义算法实现类，并保存！", "KmsFormPlugin_6", "bos-mc-formplugin"));
                    return;
                }
                // Conversion reads the target class from the current field values, so those values
                // must match the saved configuration.
                if (this.getModel().getDataChanged()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存当前配置，再执行数据还原。", "KmsFormPlugin_7", "bos-mc-formplugin"));
                    return;
                }
                // The details text from getConvertTips lists the old mode, the new mode, the
                // target class and the affected areas.
                this.getView().showConfirm(ResManager.loadKDString("将使用指定算法还原历史数据，请确认！", "KmsFormPlugin_8", "bos-mc-formplugin")
                        ,this.getConvertTips()
                        , MessageBoxOptions.YesNo, null
                        , new ConfirmCallBackListener(key));
                break;
            default:
                break;
        }
    }

    /**
     * Any answer other than Yes ends the flow, including a No on the close confirmation, which
     * leaves the page open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (!MessageBoxResult.Yes.equals(event.getResult())) {
            return;
        }
        switch (callBackId) {
            case BUTTON_SAVE:
                try {
                    // save runs before send2MC in the same try block. If the push fails, common
                    // configuration already holds the new values and the failure notification is
                    // shown.
                    this.save();
                    this.send2MC();
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！重启管理中心后生效。", "KmsFormPlugin_9", "bos-mc-formplugin"));
                    // Resets the change flag so a repeat click reports "unchanged" rather than
                    // asking again.
                    this.getModel().setDataChanged(false);
                    // Sets the pending-conversion flag when the loaded or the new type is custom;
                    // beforeClosed reads this flag.
                    if (this.isNeedConvert()){
                        this.getPageCache().put(CACHE_CURRENT_UN_CONVERTED, "true");
                    }
                    else {
                        this.getPageCache().remove(CACHE_CURRENT_UN_CONVERTED);
                    }
                } catch (Exception e) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s。", "KmsFormPlugin_10", "bos-mc-formplugin"), e.getMessage()));
                }
                break;
            // Answer to the first confirmation. It opens the second one, whose id is plain "save"
            // and is handled above.
            case BUTTON_SAVE + CALLBACK_SECOND:
                this.getView().showConfirm(ResManager.loadKDString("保存后，新的密钥配置在重启管理中心后生效，请再次确认！", "KmsFormPlugin_11", "bos-mc-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_SAVE));
                break;
            case BUTTON_CONVERT:
                try {
                    // The finally block hides the loading mask whether conversion succeeds or
                    // throws.
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在恢复...", "KmsFormPlugin_12", "bos-mc-formplugin")));
                    // The helper gets the class chosen by the current fields. Custom parameters
                    // are passed only for the custom type.
                    KmsDataConvertHelper convertHelper = new KmsDataConvertHelper(this.getTargetImpl());
                    String type = (String) this.getModel().getValue(FIELD_TYPE);
                    if (TYPE_CUSTOM.equals(type)){
                        String customConfig = (String) this.getModel().getValue(FIELD_CUSTOM_CONFIG);
                        convertHelper.setCustomConfig(customConfig);
                    }
                    convertHelper.convert();
                    // A finished conversion clears the flag, so closing the page no longer asks
                    // for confirmation.
                    this.getPageCache().remove(CACHE_CURRENT_UN_CONVERTED);
                    this.getView().showSuccessNotification(ResManager.loadKDString("历史数据恢复完成。", "KmsFormPlugin_13", "bos-mc-formplugin"));
                    this.getView().showMessage(ResManager.loadKDString("历史数据恢复完成，执行结果请查看详情。", "KmsFormPlugin_14", "bos-mc-formplugin"), convertHelper.getExecutedResult(), null);
                } catch (Exception e) {
                    // Failures are logged with their stack trace and recorded under mc_kms_config
                    // before the message is shown.
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    String msg = String.format(
                            ResManager.loadKDString("历史数据恢复失败：%s。", "KmsFormPlugin_15", "bos-mc-formplugin"),
                            e.getMessage());
                    Tools.addLog("mc_kms_config",
                            ResManager.loadKDString("数据还原", "KmsFormPlugin_16", "bos-mc-formplugin"), msg);
                    this.getView().showErrorNotification(msg);
                } finally {
                    this.getView().hideLoading();
                }
                break;
            case BUTTON_CLOSE:
                // Removes the flag before closing so beforeClosed does not cancel this close
                // again.
                this.getPageCache().remove(CACHE_CURRENT_UN_CONVERTED);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // parseBoolean maps a missing entry to false, so the page closes normally when no
        // conversion is pending.
        String covertExecuted = this.getPageCache().get(CACHE_CURRENT_UN_CONVERTED);
        if (Boolean.parseBoolean(covertExecuted)) {
            this.getView().showConfirm(ResManager.loadKDString("未执行数据还原，部分历史数据可能无法使用，确认离开？", "KmsFormPlugin_17", "bos-mc-formplugin")
                    , MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_CLOSE));
            // Cancels this close. The user's Yes then returns through the "close" callback, which
            // closes the page itself.
            e.setCancel(true);
        }
    }

    /**
     * Shows the tips only for the default type, the cipher fields only for the built-in type and
     * the class fields only for the custom type. Mode visibility is then decided separately.
     */
    private void setFields(String type) {
        this.getView().setVisible(TYPE_DEFAULT.equals(type), FIELD_TIPS);
        this.getView().setVisible(TYPE_KD_KMS.equals(type), FIELD_ENCRYPT, FIELD_KEY, FIELD_LENGTH, FIELD_MODE);
        this.getView().setVisible(TYPE_CUSTOM.equals(type), FIELD_KMS_IMPL, FIELD_CUSTOM_IMPL, FIELD_CUSTOM_CONFIG);
        this.setModeVisible();
    }

    /**
     * Example: type kdkms with encrypt aes256 shows mode and hides sm4mode. Any other type hides
     * both. An empty encrypt under kdkms counts as AES.
     */
    private void setModeVisible() {
        String type = (String) this.getModel().getValue(FIELD_TYPE);
        String encrypt = (String) this.getModel().getValue(FIELD_ENCRYPT);
        boolean isSm4 = TYPE_KD_KMS.equals(type) && ENCRYPT_SM4.equals(encrypt);
        boolean isAes = TYPE_KD_KMS.equals(type) && !ENCRYPT_SM4.equals(encrypt);
        this.getView().setVisible(isSm4, FIELD_SM4_MODE);
        this.getView().setVisible(isAes, FIELD_MODE);
    }

    /**
     * The length is derived, never typed in: 256 for aes256 and 128 for anything else, such as
     * sm4. The field is disabled after each change.
     */
    private void setLength(String encrypt) {
        int length = LENGTH_128;
        if (ENCRYPT_AES256.equals(encrypt)) {
            length = LENGTH_256;
        }
        this.getModel().setValue(FIELD_LENGTH, length);
        this.getView().setEnable(false, FIELD_LENGTH);
    }

    /**
     * Order: type, then the cipher, length and mode from stored values, then the custom fields.
     * System parameters and the extension come last, so they overwrite stored values and lock
     * their fields.
     */
    private void setData() {
        JSONObject prop = this.getData();
        // With no stored type the page opens in the default mode. The value is cached for
        // getConvertTips and isNeedConvert.
        Object type = prop.getOrDefault(CONF_TYPE, TYPE_DEFAULT);
        this.getPageCache().put(CACHE_CURRENT_TYPE, type.toString());
        this.getModel().setValue(FIELD_TYPE, type);
        this.setEncryptAndLength(prop);
        this.setMode(prop);
        this.getModel().setValue(FIELD_CUSTOM_IMPL, prop.get(CONF_IMPL));
        this.getModel().setValue(FIELD_CUSTOM_IMPL_TAG, prop.get(CONF_IMPL));
        this.getModel().setValue(FIELD_CUSTOM_CONFIG, prop.get(CONF_CUSTOM_ENCRYPT_CONFIG));
        this.getModel().setValue(FIELD_CUSTOM_CONFIG_TAG, prop.get(CONF_CUSTOM_ENCRYPT_CONFIG));
        this.getModel().setValue(FIELD_KMS_IMPL, prop.get(CONF_CUSTOM_KEY_MANAGER));
        this.getModel().setValue(FIELD_KMS_IMPL_TAG, prop.get(CONF_CUSTOM_KEY_MANAGER));
        // A non-empty system parameter wins over the stored key manager and locks the field so it
        // cannot differ from the running setting.
        String keyManager = SystemParam.getKdBosEncryptKeyManager();
        if (StringUtils.isNotEmpty(keyManager)) {
            this.getModel().setValue(FIELD_KMS_IMPL, keyManager);
            this.getModel().setValue(FIELD_KMS_IMPL_TAG, keyManager);
            this.getView().setEnable(false, FIELD_KMS_IMPL);
        }
        String customConfig = SystemParam.getKdBosEncryptCustomEncryptConfig();
        if (StringUtils.isNotEmpty(customConfig)) {
            this.getModel().setValue(FIELD_CUSTOM_CONFIG, customConfig);
            this.getModel().setValue(FIELD_CUSTOM_CONFIG_TAG, customConfig);
            this.getView().setEnable(false, FIELD_CUSTOM_CONFIG);
        }
        // a custom encrypter registered as extension "customdefault" takes precedence and locks the field
        try {
            // The factory is resolved by reflection. Any failure, such as a missing class or
            // method, a failed cast or a null return, is caught and only logged, leaving the
            // values set above in place.
            Class<?> efClass = Class.forName("kd.bos.extension.ExtensionFactory");
            Method method = efClass.getDeclaredMethod("getExtensionFacotry", Class.class);
            Object factory = method.invoke(efClass, MatchableEncrypter.class);
            Method extMethod = factory.getClass().getDeclaredMethod("getExtension", String.class);
            MatchableEncrypter impl = (MatchableEncrypter) extMethod.invoke(factory, "customdefault");
            if (Objects.nonNull(impl)) {
                String implClass = impl.getClass().getName();
                this.getModel().setValue(FIELD_CUSTOM_IMPL, implClass);
                this.getModel().setValue(FIELD_CUSTOM_IMPL_TAG, implClass);
                this.getView().setEnable(false, FIELD_CUSTOM_IMPL);
            }
        } catch (Exception e) {
            LOGGER.error(String.format("Getting customdefault error:%s", e.getMessage()));
        }
    }

    /**
     * Starts from aes128 and the stored key length, with 0 (missing) becoming 128. Example: stored
     * AES class with length 256 gives aes256; the SM4 class gives sm4 whatever the length; no
     * class at all keeps aes128 but still sets the stored length.
     */
    private void setEncryptAndLength(JSONObject prop) {
        String encrypt = ENCRYPT_AES128;
        int length = prop.getIntValue(CONF_KEY_LENGTH);
        if (length == 0) {
            length = LENGTH_128;
        }
        String encryptImpl = SystemParam.getKdBosEncryptDefault();
        // A system-parameter cipher class takes precedence over the stored one and locks the
        // encrypt field.
        if (StringUtils.isNotEmpty(encryptImpl)) {
            this.getView().setEnable(false, FIELD_ENCRYPT);
        } else {
            encryptImpl = prop.getString(CONF_DEFAULT);
        }
        if (StringUtils.isNotEmpty(encryptImpl)) {
            if (encryptImpl.equalsIgnoreCase(ENCRYPT_IMPL_SM4)) {
                encrypt = ENCRYPT_SM4;
            }
            else if (length == LENGTH_256) {
                encrypt = ENCRYPT_AES256;
            }
        }
        this.getModel().setValue(FIELD_ENCRYPT, encrypt);
        this.getModel().setValue(FIELD_LENGTH, length);
    }

    /**
     * Uses only the stored default class. SM4 stores its mode string directly, while an AES mode
     * is turned into the mode field's id by KmsService.getModeId. Missing class or mode leaves
     * both fields untouched.
     */
    private void setMode(JSONObject prop) {
        String encryptImpl = prop.getString(CONF_DEFAULT);
        if (StringUtils.isEmpty(encryptImpl)) {
            return;
        }
        String mode = encryptImpl.equalsIgnoreCase(ENCRYPT_IMPL_SM4) ?
                prop.getString(CONF_SM4_ALGORITHM) : prop.getString(CONF_AES_ALGORITHM);
        if (StringUtils.isEmpty(mode)) {
            return;
        }
        if (encryptImpl.equalsIgnoreCase(ENCRYPT_IMPL_SM4)) {
            this.getModel().setValue(FIELD_SM4_MODE, mode);
        } else {
            this.getModel().setValue(FIELD_MODE, KmsService.getModeId(mode));
        }
    }

    /**
     * Maps each child's number to its value. An empty node yields an empty object, so setData
     * falls back to defaults.
     */
    private JSONObject getData() {
        JSONObject rs = new JSONObject();
        DynamicObjectCollection values = CommonConfService.getValuesByParentNumber(CONF_PROP);
        if (values.isEmpty()) {
            return rs;
        }
        for (DynamicObject conf : values) {
            String value = conf.getString("value");
            // A value that starts with # loses every # in it, e.g. "#a#b" becomes "ab". A #
            // elsewhere is kept when the value does not start with one.
            if (value.startsWith("#")) {
                value = value.replaceAll("#", StringUtils.getEmpty());
            }
            rs.put(conf.getString("number"), value);
        }
        return rs;
    }

    /**
     * The default type always passes. kdkms needs an AES mode, or an SM4 mode when encrypt is sm4;
     * custom needs a non-empty custom configuration. Because && binds tighter than ||, the
     * condition reads as two separate cases.
     */
    private void checkMustInput() throws Exception {
        String type = (String) this.getModel().getValue(FIELD_TYPE);
        if (TYPE_KD_KMS.equals(type)) {
            String encrypt = (String) this.getModel().getValue(FIELD_ENCRYPT);
            boolean isAes = !ENCRYPT_SM4.equals(encrypt);
            Object mode = this.getModel().getValue(FIELD_MODE);
            String sm4Mode = (String) this.getModel().getValue(FIELD_SM4_MODE);
            if (isAes && Objects.isNull(mode)
                    || !isAes && StringUtils.isEmpty(sm4Mode)) {
                throw new Exception(ResManager.loadKDString("加密模式不能为空。", "KmsFormPlugin_18", "bos-mc-formplugin"));
            }
        }
        if (TYPE_CUSTOM.equals(type)) {
            String customConfig = (String) this.getModel().getValue(FIELD_CUSTOM_CONFIG);
            if (StringUtils.isEmpty(customConfig)) {
                throw new Exception(ResManager.loadKDString("自定义加密参数不能为空。", "KmsFormPlugin_19", "bos-mc-formplugin"));
            }
        }
    }

    /**
     * Resolves or creates the encrypter.properties parent node, then saves every entry of the full
     * map under it, type and implementation included.
     */
    private void save() throws Exception {
        long parentId = this.getOrSaveParent();
        CommonConfService.saveKmsConfig(this.getConfigs2Save(), parentId);
    }

    /**
     * An existing encrypter.properties node is reused; otherwise one is created under
     * config/common/prop with the current time as its creation and change time.
     */
    private long getOrSaveParent() throws Exception {
        DynamicObject conf = CommonConfService.getByNumber(CONF_PROP);
        if (Objects.nonNull(conf)) {
            return conf.getLong("id");
        }
        long parentId = this.getPropNodeId();
        conf = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
        conf.set("parent", String.valueOf(parentId));
        conf.set("number", CONF_PROP);
        conf.set("name", CONF_PROP);
        conf.set("isleaf", "0");
        conf.set("mcuse", "1");
        conf.set("inheritnature", 2);
        Date now = new Date();
        conf.set("createtime", now);
        conf.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{conf});
        // The primary key is read after the save, when the new node's id is available.
        return (long) conf.getPkValue();
    }

    /**
     * Walks root_id, then config, common and prop, one level at a time. An id of 0 at any level
     * throws with that level's name, and save's caller shows it as the save failure.
     */
    private long getPropNodeId() throws Exception {
        String rootNum = "config";
        String subNum = "common";
        String subNode = "prop";
        long id = CommonConfService.getIdByParentAndNumber("root_id", rootNum);
        if (id == 0) {
            throw new Exception(String.format(
                    ResManager.loadKDString("公共配置项无[%s]节点", "KmsFormPlugin_20", "bos-mc-formplugin")
                    , rootNum));
        }
        id = CommonConfService.getIdByParentAndNumber(String.valueOf(id), subNum);
        if (id == 0) {
            throw new Exception(String.format(
                    ResManager.loadKDString("公共配置项无[%s]节点", "KmsFormPlugin_20", "bos-mc-formplugin")
                    , subNum));
        }
        id = CommonConfService.getIdByParentAndNumber(String.valueOf(id), subNode);
        if (id == 0) {
            throw new Exception(String.format(
                    ResManager.loadKDString("公共配置项无[%s]节点", "KmsFormPlugin_20", "bos-mc-formplugin")
                    , subNode));
        }
        return id;
    }

    /**
     * Pushes the settings as properties text under the sender's common property path plus
     * encrypter.properties. The sender is shut down even if setData throws.
     */
    private void send2MC() throws Exception {
        SelfDeploySender sender = new SelfDeploySender();
        String zkKey = String.format("%s%s", sender.getCommonPropPath(), CONF_PROP);
        // A fresh map is built here, so removing the type and implementation keys does not affect
        // what save wrote.
        Map<String, Object> configs2Save = this.getConfigs2Save();
        configs2Save.remove(CONF_TYPE);
        configs2Save.remove(CONF_IMPL);
        String propValue = StringUtils.getEmpty();
        // One key=value line per entry, joined by newlines, in HashMap order. Example: custom type
        // without a key manager gives two lines, the enable flag (true) and the custom config. The
        // default type leaves nothing, so an empty string is pushed.
        if (!configs2Save.isEmpty()) {
            Set<Map.Entry<String, Object>> entries = configs2Save.entrySet();
            List<String> confValues = new ArrayList<>(entries.size());
            for (Map.Entry<String, Object> entry : entries) {
                confValues.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
            }
            propValue += String.join("\n", confValues);
        }
        try {
            sender.setData(zkKey, propValue);
        } finally {
            sender.shutdown();
        }
    }

    /**
     * The type is always included. kdkms adds the cipher class, key length, random IV mode and
     * either the AES mode number or the SM4 mode in upper case. custom adds the enable flag,
     * configuration, class and, when set, the key manager.
     */
    private Map<String, Object> getConfigs2Save() {
        Map<String, Object> configs2Save = new HashMap<>();
        String type = (String) this.getModel().getValue(FIELD_TYPE);
        configs2Save.put(CONF_TYPE, type);
        switch (type) {
            case TYPE_KD_KMS:
                configs2Save.put(CONF_IS_ENABLE_CUSTOM, Boolean.FALSE);
                String encrypt = (String) this.getModel().getValue(FIELD_ENCRYPT);
                // Any encrypt value containing "aes" selects the AES class, so aes128 and aes256
                // differ only in the saved key length.
                boolean isAes = encrypt.contains("aes");
                configs2Save.put(CONF_DEFAULT, isAes ? ENCRYPT_IMPL_AES : ENCRYPT_IMPL_SM4);
                configs2Save.put(CONF_KEY_LENGTH, this.getModel().getValue(FIELD_LENGTH));
                configs2Save.put(CONF_ENCRYPT_IV_MODE, ENCRYPT_IV_MODE_RANDOM);
                if (isAes) {
                    // The AES mode field holds a referenced object, and its number is what gets
                    // saved. checkMustInput has already rejected an empty mode for AES.
                    DynamicObject mode = ((DynamicObject) this.getModel().getValue(FIELD_MODE));
                    configs2Save.put(CONF_AES_ALGORITHM, mode.getString("number"));
                } else {
                    String mode = (String) this.getModel().getValue(FIELD_SM4_MODE);
                    configs2Save.put(CONF_SM4_ALGORITHM, mode.toUpperCase());
                }
                break;
            case TYPE_CUSTOM:
                configs2Save.put(CONF_IS_ENABLE_CUSTOM, Boolean.TRUE);
                configs2Save.put(CONF_CUSTOM_ENCRYPT_CONFIG, this.getModel().getValue(FIELD_CUSTOM_CONFIG));
                configs2Save.put(CONF_IMPL, this.getModel().getValue(FIELD_CUSTOM_IMPL));
                String kmImpl = (String) this.getModel().getValue(FIELD_KMS_IMPL);
                if (StringUtils.isNotEmpty(kmImpl)) {
                    configs2Save.put(CONF_CUSTOM_KEY_MANAGER, kmImpl);
                }
                break;
            default:
                break;
        }
        return configs2Save;
    }

    /**
     * Compares the type cached at load with the type now selected, one line each, so the user sees
     * which switch the conversion follows.
     */
    private String getConvertTips() {
        String currentType = this.getPageCache().get(CACHE_CURRENT_TYPE);
        String type = (String) this.getModel().getValue(FIELD_TYPE);
        List<String> tips = new ArrayList<>();
        tips.add(String.format(ResManager.loadKDString("原模式：%s", "KmsFormPlugin_21", "bos-mc-formplugin"), TYPE_MAP.get(currentType)));
        tips.add(String.format(ResManager.loadKDString("新模式：%s", "KmsFormPlugin_22", "bos-mc-formplugin"), TYPE_MAP.get(type)));
        tips.add(String.format(ResManager.loadKDString("目标算法实现类：%s", "KmsFormPlugin_23", "bos-mc-formplugin"), this.getTargetImpl()));
        tips.add(ResManager.loadKDString("影响范围：管理中心/苍穹数据源，数据库管理，机器管理，公共配置加密项，集群管理", "KmsFormPlugin_24", "bos-mc-formplugin"));
        return String.join("\n", tips);
    }

    /**
     * Example: default gives the DAbc class, custom gives whatever the custom implementation field
     * holds, and kdkms with aes128 gives the AES class.
     */
    private String getTargetImpl() {
        String type = (String) this.getModel().getValue(FIELD_TYPE);
        if (TYPE_DEFAULT.equals(type)) {
            return ENCRYPT_IMPL_DABC;
        } else if (TYPE_CUSTOM.equals(type)) {
            return (String) this.getModel().getValue(FIELD_CUSTOM_IMPL);
        } else {
            String encrypt = (String) this.getModel().getValue(FIELD_ENCRYPT);
            boolean isAes = encrypt.contains("aes");
            return isAes ? ENCRYPT_IMPL_AES : ENCRYPT_IMPL_SM4;
        }
    }

    /**
     * Conversion is needed when either the loaded or the new type is custom. Example: default to
     * kdkms returns false, so save clears any earlier flag.
     */
    private boolean isNeedConvert(){
        String currentType = this.getPageCache().get(CACHE_CURRENT_TYPE);
        String type = (String) this.getModel().getValue(FIELD_TYPE);
        return TYPE_CUSTOM.equals(currentType) || TYPE_CUSTOM.equals(type);
    }
}
