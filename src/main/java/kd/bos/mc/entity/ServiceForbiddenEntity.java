package kd.bos.mc.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * The service-forbidden (service downgrade) rule entity mc_service_forbidden.
 */
public class ServiceForbiddenEntity {

    /**
     * How the function of a rule is given, by the value of its entrymethod field: chosen from the form's functions,
     * or typed in.
     */
    public enum EntryMethodEnum {
        SELECT("select"),
        INPUT("input");

        private final String value;

        EntryMethodEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Whose function a rule forbids, by the value of its type field: the form's list or the form itself.
     */
    public enum FormTypeEnum {
        LIST("list"),
        FORM("form");

        private final String value;

        FormTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The state a rule is shown in: past its end, enabled or disabled.
     */
    public enum StateEnum {
        INEFFECTIVE("已失效", "ServiceForbiddenEntity_0"),
        ENABLE("已启用", "ServiceForbiddenEntity_1"),
        DISABLE("已禁用", "ServiceForbiddenEntity_2");

        private final String name;
        private final String resourceId;

        StateEnum(String name, String resourceId) {
            this.name = name;
            this.resourceId = resourceId;
        }

        public String getName() {
            return ResManager.loadKDString(name, resourceId, "bos-mc-formplugin");
        }
    }
}
