package kd.bos.mc.upgrade;

import java.io.File;

import kd.bos.mc.mode.MCFile;

/**
 * The patches kept in the working folder.
 */
public class PatchXmlUtil {

    /**
     * Whether a separate patch (one outside the whole upgrade packages) waits in the folder patch/sep.
     */
    public static boolean existsSepPatch() {
        String[] files = new MCFile("patch" + File.separator + "sep").getFile().list();
        return files != null && files.length > 0;
    }
}
