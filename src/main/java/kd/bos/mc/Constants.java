package kd.bos.mc;

import kd.bos.dataentity.resource.ResManager;

/**
 * Constants of the management centre.
 */
public class Constants {

    public String getCosmicMcName() {
        return ResManager.loadKDString("管理中心", "Constants_0", "bos-mc-formplugin");
    }
}
