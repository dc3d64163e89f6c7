package kd.bos.mc.entity;

/**
 * The cluster entity mc_environment_entity.
 */
public class EnvironmentEntity {

    /**
     * The kinds of cluster, by the value of its envtype field.
     */
    public enum EnvType {
        PRODUCT("product"),
        DEVELOP("develop");

        private final String value;

        EnvType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
