/*
 * Checks that a progress dialog built from an empty AbstractProgressFormPlugin subclass takes its
 * progress only from its own page cache, and closes itself once that progress reaches 100. The
 * test writes to the cache directly, ticks the bar, and reads the results back from the host's
 * printed lines.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mc.HostSupport;
import kd.bos.mc.common.cache.TaskCache;
import kd.bos.mc.progress.AbstractProgressFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;

class ProgressDialogTest {

    /** A progress dialog whose task is its worker's: the test reports for it through the page cache. */
    public static class Dialog extends AbstractProgressFormPlugin {
    }

    @Test
    void dialogShowsItsTaskAndClosesOnlyWhenItHasFinished() {
        Host host = HostSupport.start();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_progress");
        fsp.addCustPlugin(Dialog.class.getName());
        host.showForm(null, fsp);
        FormView dialog = host.current();
        assertTrue(printed(host, "  lbl_desc: 开始执行"));
        assertTrue(printed(host, "  progress_bar: 0% (running)"));
        host.step("close");
        host.step("tick progress_bar");
        host.step("close");
        // With nothing in the cache yet, neither close request, before or after a tick, may take
        // the dialog away.
        assertEquals(dialog, host.current());

        IPageCache cache = dialog.getPageCache();
        cache.put(TaskCache.PROGRESS, "40");
        cache.put(TaskCache.PROGRESS_DESC, "导入中");
        host.step("tick progress_bar");
        host.step("show");
        assertTrue(printed(host, "  lbl_desc: 导入中"));
        // Progress 100 together with return data makes the next tick close the form.
        cache.put(TaskCache.PROGRESS, "100");
        cache.put(TaskCache.RETURN_DATA, "{\"count\":3}");
        host.step("tick progress_bar");
        assertTrue(printed(host, "[close] mc_progress"));
        // The JSON text put under RETURN_DATA comes back parsed as a map holding count 3.
        assertEquals(Map.of("count", 3), dialog.getReturnData());
    }
}
