// Stand-in for the host platform's temporary file cache: uploaded files kept in a temporary folder, by url.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, Path> files = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path file = Files.createTempFile("tempfile", name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
            files.put(url, file);
            return url;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The local file kept for a url, or null. */
    public Path getPath(String url) {
        return files.get(url);
    }

    public InputStream getInputStream(String url) throws IOException {
        Path file = files.get(url);
        if (file == null) {
            throw new IOException("temp file not found: " + url);
        }
        return Files.newInputStream(file);
    }
}
