package kd.bos.mc.upgrade.pre;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * The page of a step of the pre-upgrade (a scan or an estimate, shown in the wizard mc_upgrade_pre): a new one is the
 * cluster's (custom parameter envId), by the current user, now; once shown, the wizard's buttons it needs
 * (getVisibleBtn) are shown.
 */
public class UpgradePreEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("cluster", getView().getFormShowParameter().getCustomParam("envId"));
        getModel().setValue("operator", RequestContext.get().getCurrUserId());
        getModel().setValue("operatetime", TimeServiceHelper.now());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getView().getParentView() != null && getVisibleBtn().length > 0) {
            getView().getParentView().setVisible(true, getVisibleBtn());
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * The wizard's buttons the page needs shown; none by default.
     */
    public String[] getVisibleBtn() {
        return new String[0];
    }
}
