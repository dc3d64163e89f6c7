package kd.bos.mc.upgrade;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.Constants;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.common.utils.Tools;
import kd.bos.mc.core.selfupgrade.SelfUpgradeController;
import kd.bos.mc.utils.UserUtils;

import org.apache.commons.lang.time.DateFormatUtils;

public class MCAboutPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Operation keys compared in both beforeDoOperation and afterDoOperation, so they must equal
     * the keys configured on the form's operations.
     */
    private static final String OP_UPDATE = "update";
    private static final String OP_HISTORY = "history";
    /**
     * Model field keys written only by showAboutInfo.
     */
    private static final String FIELD_PRODUCT_NAME = "productname";
    private static final String FIELD_DM_VER = "dmver";


    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for item clicks on the toolbar control keyed "toolbarap".
        addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        // Only the update operation is vetted here; every other operation passes through
        // unchanged.
        if (StringUtils.equals(op.getOperateKey(), OP_UPDATE)) {
            // 检查是否为访客用户，访客用户无更新权限
            boolean guestUser = UserUtils.isGuestUser();
            if (guestUser) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户无该操作权限。", "MCAboutPlugin_2", "bos-mc-formplugin", new Object[]{}));
                e.setCancel(true);
                // Return skips the version comparison, since a guest is refused whatever the
                // versions are.
                return;
            }
            try {
                String mcVersion = MCVersionUtils.getMcVersion();
                String patchVersion = SelfUpgradeController.getPatchVersion();
                // A positive result from compareVersion cancels the upgrade; zero or negative lets
                // it go on, so equal versions are still allowed to self-upgrade.
                if (Tools.compareVersion(mcVersion, patchVersion) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前系统版本高于镜像补丁版本，无需进行自升级。", "MCAboutPlugin_3", "bos-mc-formplugin", new Object[]{}));
                    e.setCancel(true);
                }
            } catch (Exception ex) {
                // Any failure while reading either version also cancels, and its message is shown
                // as an error notification.
                e.setCancel(true);
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case OP_HISTORY:
                openHistoryForm();
                break;
            case OP_UPDATE:
                openUpdateUrl();
                break;
            default:
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        showAboutInfo();
        String year = DateFormatUtils.format(System.currentTimeMillis(), "yyyy");
        Label label = this.getControl("labelap");
        label.setText(
                String.format(ResManager.loadKDString("示例出品方 版权所有©1993-%s",
                        "MCAboutPlugin_0", "bos-mc-formplugin", new Object[0]), year
                )
        );
        Lang lang = RequestContext.get().getLang();
        Image image = this.getControl("imageap");
        // Only en_US gets the abbreviated logo; every other language, including any not listed,
        // falls back to the default image.
        if (lang == Lang.en_US) {
            image.setUrl("/images/pc/other/logo_cc_abbr_260_72.png");
        } else {
            image.setUrl("/images/pc/other/logo.png");
        }
    }

    private void openHistoryForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mc_selfupgrade_history");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list is shown through the parent view and its action is sent with this view's
        // response; with no parent, no list opens but the dialog still closes.
        IFormView mainView = getView().getParentView();
        if (Objects.nonNull(mainView)) {
            mainView.showForm(parameter);
            getView().sendFormAction(mainView);
        }
        getView().close();

    }

    /**
     * 打开自升级页面
     */
    private void openUpdateUrl() {
        // The language enum's text is appended as the lang query parameter next to selfUpdate=true
        // on the domain context URL.
        String lang = RequestContext.get().getLang().toString();
        getView().openUrl(SystemParam.getDomainContextUrl() + "?selfUpdate=true&lang=" + lang);
    }

    private void showAboutInfo() {
        // Product name comes from a new Constants instance each time the dialog binds.
        this.getModel().setValue(FIELD_PRODUCT_NAME, new Constants().getCosmicMcName());
        // 数据中心版本
        this.getModel().setValue(FIELD_DM_VER,
                String.format(ResManager.loadKDString("数据中心版本：%s", "MCAboutPlugin_1", "bos-mc-formplugin", new Object[0]),
                        MCVersionUtils.getMcVersion()));
    }

}
