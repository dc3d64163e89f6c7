package kd.bos.mc.upgrade.flow.impl;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.mc.upgrade.flow.service.IUpgradeFlow;

/**
 * A step of the upgrade wizard: its page, the wizard's page cache, and the moves between the wizard's tabs (activating
 * a tab makes the wizard embed its page).
 */
abstract class UpgradeStep implements IUpgradeFlow {
    protected IFormView wizard;
    private String childPageId;

    @Override
    public void initialize(IFormView wizardView, String childPageId) {
        this.wizard = wizardView;
        this.childPageId = childPageId;
    }

    @Override
    public IFormView getView() {
        return wizard.getView(childPageId);
    }

    @Override
    public void next() {
    }

    @Override
    public void previous() {
    }

    @Override
    public void customOp(String operateKey) {
        getView().invokeOperation(operateKey);
    }

    protected IPageCache cache() {
        return wizard.getService(IPageCache.class);
    }

    protected void activate(String tabKey) {
        Tab tab = wizard.getControl("tab");
        tab.activeTab(tabKey);
    }
}
