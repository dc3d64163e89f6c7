package kd.bos.mc.common.entity;

/**
 * The kind of the patches chosen for an upgrade (0 a whole upgrade package, else a kind of separate patches) and the
 * root folder sign of that kind in the patch warehouse.
 */
public class PatchType {
    private final int code;
    private String rootSign;

    public PatchType(int code) {
        this.code = code;
    }

    public void setRootSign(String rootSign) {
        this.rootSign = rootSign;
    }
}
