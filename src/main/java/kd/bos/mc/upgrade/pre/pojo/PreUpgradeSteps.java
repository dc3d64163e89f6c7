package kd.bos.mc.upgrade.pre.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of the pre-upgrade in their order, each by the key of its tab.
 */
public class PreUpgradeSteps {
    private final List<PreUpgradeStep> steps = new ArrayList<>();

    /**
     * Adds a step after the last one.
     */
    public void addStep(String stepName) {
        PreUpgradeStep step = new PreUpgradeStep(stepName);
        if (!steps.isEmpty()) {
            PreUpgradeStep last = steps.get(steps.size() - 1);
            last.next = step;
            step.previous = last;
        }
        steps.add(step);
    }

    /**
     * The step of a tab key, or null.
     */
    public PreUpgradeStep findStep(String stepName) {
        return steps.stream().filter(s -> s.stepName.equals(stepName)).findFirst().orElse(null);
    }

    /**
     * A step, with the ones before and after it (null at either end).
     */
    public static class PreUpgradeStep {
        private final String stepName;
        private PreUpgradeStep previous;
        private PreUpgradeStep next;

        PreUpgradeStep(String stepName) {
            this.stepName = stepName;
        }

        public String getStepName() {
            return stepName;
        }

        public PreUpgradeStep getPrevious() {
            return previous;
        }

        public PreUpgradeStep getNext() {
            return next;
        }
    }
}
