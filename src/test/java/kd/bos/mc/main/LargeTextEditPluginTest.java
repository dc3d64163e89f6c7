/*
 * Opens the large-text page as a modal child and checks its two modes: a read-only viewer with an
 * export button, and an editor whose OK returns the text. Export either writes the text to the
 * temp file cache and prints a download url, or opens a download-detail dialog that shows the
 * text. Opening the page without a parent is cancelled.
 */
package kd.bos.mc.main;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;

class LargeTextEditPluginTest {
    private static final String TEXT = "校验结果：\nline1\nline2";

    /**
     * ChildForm shows the dialog from the current view, so each test first opens this list as the
     * parent.
     */
    private static Host parentPage() {
        Host host = HostSupport.start();
        host.step("list mc_log_operation_list");
        return host;
    }

    @Test
    void readOnlyViewerExportsTheTextAsDownload() throws Exception {
        Host host = parentPage();
        ChildForm.open(host, "mc_largertextedit",
            Map.of("largeTextValue", TEXT, "isShowExport", true, "type", "check", "envId", 5L));
        FormView view = host.current();
        assertFalse(view.isEnabled("area"));
        assertFalse(view.isVisible("btnok"));
        assertTrue(view.isVisible("btn_export"));
        assertTrue(printed(host, "[action] setFieldProperty btncancel.text=关闭"));

        host.step("click btn_export");
        // The url is taken from the first printed "[url] " line, and 6 is the length of that
        // prefix.
        String url = host.getOutput().stream().filter(l -> l.startsWith("[url] ")).findFirst().orElseThrow()
            .substring(6);
        // The file name is built from the type parameter plus ".txt".
        assertTrue(url.endsWith("name=check.txt"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            // The leading "校验结果：" is stripped from the exported file, while the newline after it
            // stays.
            assertEquals("\nline1\nline2", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void editorReturnsTheText() {
        Host host = parentPage();
        // With lock false and no isShowExport, the area can be edited and export is hidden.
        ChildForm parent = ChildForm.open(host, "mc_largertextedit", Map.of("largeTextValue", "a=1", "lock", false));
        assertFalse(host.current().isVisible("btn_export"));
        host.step("set area a=2");
        host.step("click btnok");
        assertEquals("a=2", parent.returned);
    }

    @Test
    void openedAloneOrExportFailing() {
        Host host = parentPage();
        // Opened straight with no custom parameters, the page cancels itself with a notice.
        host.step("open mc_largertextedit");
        assertTrue(printed(host, "[cancel] 本页面作为大文本编辑页面，不能单独打开。"));

        // Without a type parameter, export opens no download-detail dialog.
        ChildForm.open(host, "mc_largertextedit", Map.of("largeTextValue", TEXT, "isShowExport", true));
        host.step("click btn_export");
        assertFalse(printed(host, "[open] mc_download_file_detail"));

        ChildForm parent = ChildForm.open(host, "mc_largertextedit",
            Map.of("largeTextValue", "<b>x</b>", "isShowExport", true, "type", "check"));
        host.step("click btn_export");
        assertFalse(printed(host, "[url]"));
        assertTrue(printed(host, "[open] mc_download_file_detail Modal"));
        assertTrue(printed(host, "lbl_suffix: txt"));
        assertTrue(printed(host, "&lt;b&gt;x&lt;/b&gt;</div>"));
        assertNull(parent.returned);
    }
}
