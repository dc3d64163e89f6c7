package kd.bos.mc.upgrade.pre.impl;

import java.util.Map;

import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;

/**
 * A step of the pre-upgrade: whether it allows an operation (previous, next, scan, export) on what its page shows,
 * and what it does then beyond what the wizard does.
 */
public abstract class AbstractPreUpgrade {
    protected final PreUpgradeContext context;

    protected AbstractPreUpgrade(PreUpgradeContext context) {
        this.context = context;
    }

    /**
     * Whether the operation may go on, given what the step's page shows (the conditions).
     */
    public abstract PreUpgradeResult validate(String op, Map<String, Object> conditions);

    /**
     * Does the step's part of an allowed operation; nothing by default.
     */
    public void execute(String op) {
    }
}
