package kd.bos.mc.entity;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * The rules by which product versions exclude each other, here only the deployment modes (regions) a version record
 * names.
 */
public class VersionMutexRuleEntity {

    /**
     * The deployment modes a product version is released for, by the code a version record keeps in its region.
     */
    public enum ModeTypeEnum {
        CONSTELLATION("constellation", "星座旗舰");

        private final String code;
        private final String name;

        ModeTypeEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getName() {
            return ResManager.loadKDString(name, "VersionMutexRuleEntity_" + ordinal(), "bos-mc-formplugin");
        }

        /**
         * The display name of a mode by its code, null for a code of no mode.
         */
        public static String getNameByCode(String code) {
            return Arrays.stream(values()).filter(m -> m.code.equals(code)).findFirst().map(ModeTypeEnum::getName)
                .orElse(null);
        }
    }
}
