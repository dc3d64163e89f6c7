/*
 * Builds the wizard step for a tab key as a new instance on each call, which needs initialize
 * before its view is used.
 */
package kd.bos.mc.upgrade.flow.service;

import kd.bos.mc.upgrade.flow.impl.UpgradeExecuteStep;
import kd.bos.mc.upgrade.flow.impl.UpgradeOptionStep;
import kd.bos.mc.upgrade.flow.impl.UpgradePatchStep;
import kd.bos.mc.upgrade.flow.impl.UpgradeValidateStep;

/**
 * The steps of the upgrade wizard by their tab.
 */
public class ServiceFactory {

    public static IUpgradeFlow getService(String tabKey) {
        switch (tabKey) {
            case UpgradePatchStep.TAB:
                return new UpgradePatchStep();
            case UpgradeOptionStep.TAB:
                return new UpgradeOptionStep();
            case UpgradeValidateStep.TAB:
                return new UpgradeValidateStep();
            // Any other key, the execute tab or an unknown one, gives the execute step.
            default:
                return new UpgradeExecuteStep();
        }
    }
}
