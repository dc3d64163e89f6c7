package kd.bos.mc.mode;

/**
 * A product a patch brings, in its version.
 */
public class ProductInfo {
    private final String number;
    private final String version;

    public ProductInfo(String number, String version) {
        this.number = number;
        this.version = version;
    }

    public String getNumber() {
        return number;
    }

    public String getVersion() {
        return version;
    }
}
