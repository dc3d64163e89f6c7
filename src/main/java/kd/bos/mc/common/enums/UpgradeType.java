package kd.bos.mc.common.enums;

/**
 * The kinds of cluster upgrade, by the code an upgrade record keeps: a general upgrade, a blue-green one (upgrading
 * the green cluster), a gray one and one of business data.
 */
public enum UpgradeType {
    GENERAL("1"),
    BLUE_GREEN("2"),
    GRAY("3"),
    BUSINESS_DATA("4");

    private final String code;

    UpgradeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
