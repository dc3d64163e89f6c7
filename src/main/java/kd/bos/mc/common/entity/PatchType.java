package kd.bos.mc.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The kind of patch chosen for an upgrade (kept as JSON in the wizard's page cache): 0 a whole upgrade package, 2 a
 * standard (v), 7 a release (r), 3 an emergency, 4 a language, 5 a customized (cp) and 6 an exclusive (ptc) separate
 * patch; the root sign names the kind (v, r, eme, lang, cp, ptc) and the selected patches are
 * "&lt;number&gt;#__&lt;version&gt;" each.
 */
public class PatchType {
    private int code;
    private String rootSign = "";
    private List<String> selectPatches = new ArrayList<>();

    public PatchType() {
    }

    public PatchType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getRootSign() {
        return rootSign;
    }

    public void setRootSign(String rootSign) {
        this.rootSign = rootSign;
    }

    public List<String> getSelectPatches() {
        return selectPatches;
    }

    public void setSelectPatches(List<String> selectPatches) {
        this.selectPatches = selectPatches;
    }
}
