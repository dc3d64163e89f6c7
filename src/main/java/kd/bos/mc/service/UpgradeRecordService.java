package kd.bos.mc.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpgradeRecordService {

    /**
     * Writes the text to a new temporary file named fileName, in a folder of the cluster's own.
     */
    public static File exportList(String fileName, String content, long clusterId) throws IOException {
        Path dir = Files.createTempDirectory("mc-export-" + clusterId + "-");
        return Files.writeString(dir.resolve(fileName), content, StandardCharsets.UTF_8).toFile();
    }
}
