package kd.bos.mc.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Offers server files to the browser.
 */
public class FileDownloadUtil {
    /** The file-detail dialog (DownloadFileDetailFormPlugin). */
    private static final String DETAIL_FORM = "mc_download_file_detail";
    private static final int TIMEOUT_SECONDS = 3600;

    /**
     * Moves the file into the temporary file cache and sends the browser to its url. The content is not needed
     * here: callers show it with showDetail when the download fails.
     */
    public static void download(IFormView view, File file, String content) throws IOException {
        String url;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, TIMEOUT_SECONDS);
        }
        deleteTempFile(file);
        view.openUrl(url);
    }

    /**
     * Shows the text that could not be downloaded in the file-detail dialog, with the file name's suffix; the text
     * is escaped for the dialog's html.
     */
    public static void showDetail(IFormView view, String fileName, String content) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(DETAIL_FORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        int dot = fileName.lastIndexOf('.');
        fsp.setCustomParam("suffix", dot < 0 ? "txt" : fileName.substring(dot + 1));
        fsp.setCustomParam("detail", content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\n", "<br/>"));
        view.showForm(fsp);
    }

    /**
     * Deletes a temporary file, and the export folder it was written in (UpgradeRecordService.exportList); null or
     * a file already gone is fine.
     */
    public static void deleteTempFile(File file) {
        if (file == null) {
            return;
        }
        File dir = file.getParentFile();
        try {
            Files.deleteIfExists(file.toPath());
            if (dir != null && dir.getName().startsWith("mc-export-")) {
                Files.deleteIfExists(dir.toPath());
            }
        } catch (IOException e) {
            file.deleteOnExit();
        }
    }
}
