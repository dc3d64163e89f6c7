/*
 * Handles the work-circle section of a data center form. Two radio groups drive it:
 * "yunzhijiagroup" ("1" none, "2" public, "3" private) and "choicegroup" ("1" share, "2" register,
 * "3" new). Together they set which panels are visible and which codes the comma-joined
 * "logintype" combo holds. The instance event handlers keep panels, combo items and selected codes
 * consistent whenever either group or the login types change. The static helpers work on any
 * IDataModel: setData loads a DataCenter into the model, the validate methods return an empty
 * string or an error text, and saveData writes the model back.
 */
package kd.bos.mc.datacenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.verify.Verifier;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.utils.YZJApiUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 云之家插件
 **/
public class MCDataCenterYzjPlugin extends AbstractFormPlugin {
    /**
     * Shown only when the public group is selected.
     */
    private static final String RADIO_BUTTON_NEW = "radionew";
    private static final String DATA_CENTER_LOGIN_TYPE = "logintype";
    private static final String DATA_CENTER_SSO_PLUGIN = "ssoplugin";
    /**
     * Login type codes stored comma-joined in "logintype", for example "0,2".
     */
    private static final String LOGIN_TYPE_PUBLIC = "0";
    private static final String LOGIN_TYPE_PRIVATE = "1";
    private static final String LOGIN_TYPE_SELF = "2";
    private static final String LOGIN_TYPE_SSO = "3";
    // new，register,share,self,private,public:U基于新工作圈，注册，推送管理账号，N公公工作圈，密钥文件，S私有工作圈，密钥文件
    private static final String RADIO_NEW = "3";
    private static final String RADIO_REGISTER = "2";
    private static final String RADIO_SHARE = "1";
    private static final String RADIO_PRIVATE = "3";
    private static final String RADIO_PUBLIC = "2";
    private static final String RADIO_NOUSE = "1";
    private static final String YUNZHIJIA_GOURP = "yunzhijiagroup";
    private static final String CHOICE_GROUP = "choicegroup";
    private static final String PANEL_NEW = "panelnew";
    private static final String PANEL_SHARE = "panelshare";
    private static final String PANEL_REGISTER = "panelregister";
    private static final String PANEL_YZJ_CHOICE = "panelyzjbutton";
    private static final Logger LOGGER = LoggerBuilder.getLogger(MCDataCenterYzjPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // displayYZJInfo runs first because it writes defaulted radio values into the model, which
        // displayLoginTypeCombo then reads.
        displayYZJInfo();
        displayLoginTypeCombo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // A change to either radio group refreshes both panel visibility and the login type
            // combo.
            case "yunzhijiagroup":
            case "choicegroup":
                displayYZJInfo();
                displayLoginTypeCombo();
                break;
            // After a user edit, code "2" is always put back, plus "0" when the group is public or
            // "1" when it is private. For example, with group "2" and the user leaving only "3",
            // the value becomes "3,2,0". Init mode keeps the write-back from counting as a new
            // edit.
            case "logintype":
                List<String> types = this.getTypeValueList();
                this.getView().setVisible(types.contains(LOGIN_TYPE_SSO), DATA_CENTER_SSO_PLUGIN);
                if (!types.contains(LOGIN_TYPE_SELF)) {
                    types.add(LOGIN_TYPE_SELF);
                }
                String yzjValue = this.getYzjGroupValue();
                if ("2".equals(yzjValue) && !types.contains(LOGIN_TYPE_PUBLIC)) {
                    types.add(LOGIN_TYPE_PUBLIC);
                }
                if ("3".equals(yzjValue) && !types.contains(LOGIN_TYPE_PRIVATE)) {
                    types.add(LOGIN_TYPE_PRIVATE);
                }
                IDataModel model = this.getModel();
                model.beginInit();
                model.setValue(DATA_CENTER_LOGIN_TYPE, String.join(",", types));
                model.endInit();
                break;
            default:
                break;
        }
    }

    /**
     * 云之家数据设置到视图表单。
     * @param model IDataModel（Not Null）
     * @param dc Data Center（Not Null）
     */
    static void setData(IDataModel model, DataCenter dc) {
        // The SSO plugin and login type are copied only when non-empty, so blank values leave the
        // model's current ones.
        if (StringUtils.isNotEmpty(dc.getSsoPlugin())) {
            model.setValue(DATA_CENTER_SSO_PLUGIN, dc.getSsoPlugin());
        }
        String loginTypeString = dc.getLoginType();
        if (StringUtils.isNotEmpty(loginTypeString)) {
            model.setValue(DATA_CENTER_LOGIN_TYPE, loginTypeString);
            // The group is derived from the codes: any "0" gives public, otherwise any "1" gives
            // private, otherwise none. For example, "1,2" loads as private.
            List<String> loginTypeList = CommonUtils.getSplitArray(loginTypeString);
            if (loginTypeList.contains(LOGIN_TYPE_PUBLIC)) {
                model.setValue(YUNZHIJIA_GOURP, RADIO_PUBLIC);
            } else if (loginTypeList.contains(LOGIN_TYPE_PRIVATE)) {
                model.setValue(YUNZHIJIA_GOURP, RADIO_PRIVATE);
            } else {
                model.setValue(YUNZHIJIA_GOURP, RADIO_NOUSE);
            }
        }

        // 设置工作圈数据
        YzjCompany company = dc.getYzjCompany();
        if (Objects.isNull(company)) {
            return;
        }
        if (StringUtils.isNotEmpty(company.getKeyFile())) {
            model.setValue(CHOICE_GROUP, RADIO_REGISTER);
            model.setValue("companyname", company.getCompanyName());
            model.setValue("eid", company.getEid());
            model.setValue("keyfile", company.getKeyFile());
            model.setValue("yzjurl", company.getYzjurl());
        } else if (StringUtils.isNotEmpty(company.getYzjAccount())) {
            model.setValue(CHOICE_GROUP, RADIO_NEW);
            model.setValue("yzjaccount", company.getYzjAccount());
            model.setValue("companynamec", company.getCompanyName());
        } else {
            model.setValue(CHOICE_GROUP, RADIO_SHARE);
            model.setValue("companynameb", company.getCompanyName());
        }
    }

    /**
     * Visibility follows the two radios. A private group paired with the new choice (both "3") is
     * forced to share, because the new panel exists only for the public group. Writing both values
     * back also stores the defaults "1" and "2" when they were empty.
     */
    private void displayYZJInfo() {
        String yzjValue = this.getYzjGroupValue();
        String choiceValue = this.getChoiceValue();
        this.getView().setVisible(!RADIO_NOUSE.equals(yzjValue), PANEL_YZJ_CHOICE, "issynchorized");
        this.getView().setVisible(RADIO_PUBLIC.equals(yzjValue), RADIO_BUTTON_NEW);
        this.getView().setVisible(!RADIO_NOUSE.equals(yzjValue) && RADIO_REGISTER.equals(choiceValue), PANEL_REGISTER);
        this.getView().setVisible(!RADIO_NOUSE.equals(yzjValue) && RADIO_SHARE.equals(choiceValue), PANEL_SHARE);
        this.getView().setVisible(RADIO_PUBLIC.equals(yzjValue) && RADIO_NEW.equals(choiceValue), PANEL_NEW);
        if (RADIO_PRIVATE.equals(yzjValue) && RADIO_NEW.equals(choiceValue)) {
            choiceValue = RADIO_SHARE;
        }
        this.getModel().setValue(CHOICE_GROUP, choiceValue);
        this.getModel().setValue(YUNZHIJIA_GOURP, yzjValue);
    }

    /**
     * Rebuilds the combo items and the selected codes together. The public or private item appears
     * only for the matching group, and its code is added or removed to match. Self and SSO items
     * are always offered, self is always selected, and SSO keeps whatever selection it had. For
     * example, group "1" with value "0,3" gives items self and SSO and value "3,2".
     */
    private void displayLoginTypeCombo() {
        List<String> typeValueList = this.getTypeValueList();
        List<ComboItem> typeList = new ArrayList<>();
        String yzjValue = this.getYzjGroupValue();
        if (RADIO_PUBLIC.equals(yzjValue)) {
            typeList.add(new ComboItem(new LocaleString(ResManager.loadKDString("公有云云之家", "MCDataCenterFormPlugin_44", "bos-mc-formplugin", new Object[0])), LOGIN_TYPE_PUBLIC));
            if (!typeValueList.contains(LOGIN_TYPE_PUBLIC)) {
                typeValueList.add(LOGIN_TYPE_PUBLIC);
            }
        } else {
            typeValueList.remove(LOGIN_TYPE_PUBLIC);
        }

        if (RADIO_PRIVATE.equals(yzjValue)) {
            typeList.add(new ComboItem(new LocaleString(ResManager.loadKDString("私有云云之家", "MCDataCenterFormPlugin_45", "bos-mc-formplugin", new Object[0])), LOGIN_TYPE_PRIVATE));
            if (!typeValueList.contains(LOGIN_TYPE_PRIVATE)) {
                typeValueList.add(LOGIN_TYPE_PRIVATE);
            }
        } else {
            typeValueList.remove(LOGIN_TYPE_PRIVATE);
        }

        typeList.add(new ComboItem(new LocaleString(ResManager.loadKDString("自建账号", "MCDataCenterFormPlugin_46", "bos-mc-formplugin", new Object[0])), LOGIN_TYPE_SELF));
        if (!typeValueList.contains(LOGIN_TYPE_SELF)) {
            typeValueList.add(LOGIN_TYPE_SELF);
        }

        typeList.add(new ComboItem(new LocaleString(ResManager.loadKDString("第三方认证", "MCDataCenterFormPlugin_47", "bos-mc-formplugin", new Object[0])), LOGIN_TYPE_SSO));
        this.getView().setVisible(typeValueList.contains(LOGIN_TYPE_SSO), DATA_CENTER_SSO_PLUGIN);
        Control control = this.getView().getControl(DATA_CENTER_LOGIN_TYPE);
        if (Objects.nonNull(control)) {
            ((ComboEdit)control).setComboItems(typeList);
        }

        this.getModel().setValue(DATA_CENTER_LOGIN_TYPE, String.join(",", typeValueList));
    }

    /**
     * Returns a new list each call; an empty value yields an empty list, and each split code is
     * trimmed.
     */
    private List<String> getTypeValueList() {
        String loginType = (String)this.getModel().getValue(DATA_CENTER_LOGIN_TYPE);
        if (StringUtils.isEmpty(loginType)) {
            return new ArrayList<>();
        }
        return Arrays.stream(loginType.split(",")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * An empty choice defaults to register ("2") and an empty group to none ("1"), matching the
     * defaults in yzjValidate.
     */
    private String getChoiceValue() {
        String value = (String)this.getModel().getValue(CHOICE_GROUP);
        return StringUtils.isEmpty(value) ? "2" : value;
    }

    private String getYzjGroupValue() {
        String value = (String)this.getModel().getValue(YUNZHIJIA_GOURP);
        return StringUtils.isEmpty(value) ? "1" : value;
    }

    /**
     * Returns an empty string unless the group is public. Non-new choices are checked by
     * yzjValidate. The new choice checks name and account, then asks the service to create the
     * circle.
     */
    static String yzjPublicValidate(IDataModel model) {
        if (!"2".equals(model.getValue(YUNZHIJIA_GOURP))) {
            return StringUtils.getEmpty();
        }

        if (!"3".equals(model.getValue(CHOICE_GROUP))) {
            return MCDataCenterYzjPlugin.yzjValidate(model);
        }

        String companyName = (String)model.getValue("companynamec");
        String account = (String)model.getValue("yzjaccount");
        Verifier.isEmpty(ResManager.loadKDString("工作圈名称或云之家账号不能为空。",
                "MCDataCenterFormPlugin_18", "bos-mc-formplugin", new Object[0]), companyName, account);
        Map<String, Object> data = new HashMap<>();
        data.put("account", account);
        data.put("name", companyName);
        data.put("companyname", companyName);
        try {
            // The same configured URL is used for the call and then stored in "yzjurl".
            String yzjUrl = MCProperties.get("yzj.url");
            YzjCompany company = YZJApiUtil.createYzjCompany(yzjUrl, data);
            if (company != null && StringUtils.isNotEmpty(company.getEid())) {
                // On success the choice switches to register, so the circle is saved with its name,
                // eid, key file and url like a manual registration.
                model.setValue(CHOICE_GROUP, RADIO_REGISTER);
                model.setValue("companyname", companyName);
                model.setValue("eid", company.getEid());
                model.setValue("keyfile", company.getKeyFile());
                model.setValue("yzjurl", yzjUrl);
            } else {
                return String.format(ResManager.loadKDString("工作圈失败：%s！",
                        "MCDataCenterFormPlugin_26", "bos-mc-formplugin", new Object[0]), "no eid returned");
            }
        } catch (Exception e) {
            // Any failure is logged and returned as a message; this method does not rethrow.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return String.format(ResManager.loadKDString("工作圈失败：%s！",
                    "MCDataCenterFormPlugin_26", "bos-mc-formplugin", new Object[0]), e.getMessage());
        }

        return StringUtils.getEmpty();
    }

    /**
     * The private group has no new-circle path, so only the register and share fields are checked.
     */
    static String yzjPrivateValidate(IDataModel model) {
        if (!RADIO_PRIVATE.equals(model.getValue(YUNZHIJIA_GOURP))) {
            return StringUtils.getEmpty();
        }
        return MCDataCenterYzjPlugin.yzjValidate(model);
    }

    /**
     * A null choice is treated as register. Register requires name, eid and key file, share
     * requires "companynameb", and new ("3") is not checked here. Missing values are reported only
     * through Verifier.isEmpty; the return value is always empty.
     */
    static String yzjValidate(IDataModel model) {
        Object choiceValue = model.getValue(CHOICE_GROUP);
        if (Objects.isNull(choiceValue)) {
            choiceValue = "2";
        }
        if (RADIO_REGISTER.equals(choiceValue)) {
            String companyName = (String)model.getValue("companyname");
            String eid = (String)model.getValue("eid");
            String keyFile = (String)model.getValue("keyfile");
            Verifier.isEmpty(ResManager.loadKDString("工作圈名称、工作圈ID、key文件均不能为空。",
                    "MCDataCenterFormPlugin_19", "bos-mc-formplugin", new Object[0]), companyName, eid, keyFile);
        }

        if (RADIO_SHARE.equals(choiceValue)) {
            String companyName = (String)model.getValue("companynameb");
            Verifier.isEmpty(ResManager.loadKDString("工作圈名称不能为空。",
                    "MCDataCenterFormPlugin_20", "bos-mc-formplugin", new Object[0]), companyName);
        }
        return StringUtils.getEmpty();
    }

    /**
     * Mirrors setData: the company is built from the current choice, and the group, login type and
     * SSO plugin are copied as raw model strings.
     */
    static void saveData(IDataModel model, DataCenter dc) {
        dc.setYzjCompany(MCDataCenterYzjPlugin.getYZJCompany(model));
        dc.setUseYzj((String)model.getValue(YUNZHIJIA_GOURP));
        dc.setLoginType((String)model.getValue(DATA_CENTER_LOGIN_TYPE));
        dc.setSsoPlugin((String)model.getValue(DATA_CENTER_SSO_PLUGIN));
    }

    /**
     * With no group used, an empty YzjCompany is returned. Otherwise the choice decides which
     * fields are copied: register copies four, share only the name, new copies the name and
     * account, and any other value leaves the company empty.
     */
    private static YzjCompany getYZJCompany(IDataModel model) {
        YzjCompany company = new YzjCompany();
        if (RADIO_NOUSE.equals(model.getValue(YUNZHIJIA_GOURP))) {
            return company;
        }
        String choiceValue = (String)model.getValue(CHOICE_GROUP);
        switch (choiceValue) {
            case RADIO_REGISTER:
                company.setCompanyName((String)model.getValue("companyname"));
                company.setEid((String)model.getValue("eid"));
                company.setKeyFile((String)model.getValue("keyfile"));
                company.setYzjurl((String)model.getValue("yzjurl"));
                break;
            case RADIO_SHARE:
                company.setCompanyName((String)model.getValue("companynameb"));
                break;
            case RADIO_NEW:
                company.setCompanyName((String)model.getValue("companynamec"));
                company.setYzjAccount((String)model.getValue("yzjaccount"));
                break;
            default:
                break;
        }

        return company;
    }
}
