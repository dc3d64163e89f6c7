package kd.bos.mc.upgrade.entity.validate;

import kd.bos.dataentity.resource.ResManager;

/**
 * A group of pre-upgrade checks: what they look at (the patch, the cluster, the upgrade records).
 */
public class ValidateCategory {
    private final String number;
    private final String name;

    public ValidateCategory(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ValidateCategory_" + number, "bos-mc-formplugin");
    }
}
