package kd.bos.mc.mode;

import java.io.File;

/**
 * A file of the management centre's working folder (setting mc.home, default &lt;tmp&gt;/mc-home), by its path
 * relative to that folder.
 */
public class MCFile {
    private final File file;

    public MCFile(String relativePath) {
        String home = System.getProperty("mc.home", System.getProperty("java.io.tmpdir") + File.separator + "mc-home");
        this.file = new File(home, relativePath);
    }

    public File getFile() {
        return file;
    }
}
