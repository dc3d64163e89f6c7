package kd.bos.mc.upgrade.flow.impl;

/**
 * The wizard's third step, the validation (mc_validate_task): going on keeps its task (taskId), to which the run is
 * linked.
 */
public class UpgradeValidateStep extends UpgradeStep {
    public static final String TAB = "step_validate";

    @Override
    public String getCurrentTab() {
        return TAB;
    }

    @Override
    public String getNextTab() {
        return UpgradeExecuteStep.TAB;
    }

    @Override
    public void next() {
        cache().put("taskId", String.valueOf(getView().getModel().getDataEntity(true).getLong("id")));
        activate(getNextTab());
    }

    @Override
    public void previous() {
        activate(UpgradeOptionStep.TAB);
    }
}
