package kd.bos.mc.utils;

import kd.bos.mc.mode.MCFile;

public class FileUtils {

    /**
     * Makes a folder of the working folder, with the folders above it that are missing.
     */
    public static void createDir(String relativePath) {
        new MCFile(relativePath).getFile().mkdirs();
    }
}
