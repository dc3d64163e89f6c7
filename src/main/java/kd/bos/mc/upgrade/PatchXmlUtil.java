package kd.bos.mc.upgrade;

import java.util.Arrays;
import java.util.List;

/**
 * The patches kept in the patch warehouse and their description files.
 */
public class PatchXmlUtil {

    /**
     * The format versions of separate patches (released per application; 3.0 standard, 3.1 emergency, 3.2 language,
     * 4.1 special, 4.2 exclusive). A patch of another format version, or of none, is a whole upgrade package.
     */
    public static final List<String> sepVersion = Arrays.asList("3.0", "3.1", "3.2", "4.1", "4.2");

    public static boolean isSepFormatVersion(String formatVer) {
        return sepVersion.contains(formatVer);
    }

    /**
     * Whether a product is a language pack: its number ends with "_lang" or has "_lang_" in it.
     */
    public static boolean isLangProdName(String productNumber) {
        return productNumber != null && (productNumber.endsWith("_lang") || productNumber.contains("_lang_"));
    }

    /**
     * Whether a separate patch (one outside the whole upgrade packages) is registered in the patch warehouse.
     */
    public static boolean existsSepPatch() {
        return PatchWarehouse.patches().stream().anyMatch(p -> isSepFormatVersion(p.get("formatver")));
    }
}
