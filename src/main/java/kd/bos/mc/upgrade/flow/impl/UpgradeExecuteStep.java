package kd.bos.mc.upgrade.flow.impl;

/**
 * The wizard's last step, the run: the wizard starts it as the tab opens; there is no going on or back from it.
 */
public class UpgradeExecuteStep extends UpgradeStep {
    public static final String TAB = "step_upgrade";

    @Override
    public String getCurrentTab() {
        return TAB;
    }

    @Override
    public String getNextTab() {
        return null;
    }
}
