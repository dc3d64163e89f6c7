/*
 * Opens the download-file detail form with a suffix and a detail text as custom parameters, and
 * checks in the host's printed output that the suffix reaches a label and the text is wrapped in a
 * scrolling, word-breaking div.
 */
package kd.bos.mc;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.runner.Host;

class DownloadFileDetailFormPluginTest {

    @Test
    void showsTheSuffixAndTheText() {
        Host host = HostSupport.start();
        // Gives host.current() a view from which the detail form is then shown.
        host.step("list mc_log_operation_list");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_download_file_detail");
        fsp.setCustomParam("suffix", "log");
        fsp.setCustomParam("detail", "line1<br/>line2");
        host.current().showForm(fsp);
        assertTrue(printed(host, "lbl_suffix: log"));
        // The detail text is passed through unescaped, so its <br/> survives inside the div.
        assertTrue(printed(host, "html_detail: <div style=\"white-space:normal; word-break:break-all;"
            + "overflow-x:hidden;overflow-y:auto;\">line1<br/>line2</div>"));
    }
}
