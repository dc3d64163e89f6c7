/*
 * Opens the key/value editor as a modal child of a list page through ChildForm and checks what it
 * shows and what it hands back. The content parameter, a JSON array of objects, is split into one
 * row per key. OK returns the rows as an array of single-key objects whose values are strings.
 * Content that is not an array, empty cells and deleting the last row are each stopped with a tip.
 */
package kd.bos.mc.main;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;

class ConfigKeyValuePluginTest {

    @Test
    void editsTheRowsAndReturnsThemAsArray() {
        Host host = HostSupport.start();
        // ChildForm shows the dialog from host.current(), so a parent page must be open first.
        host.step("list mc_log_operation_list");
        ChildForm parent = ChildForm.open(host, "mc_config_key_value",
            Map.of("content", "[{\"a\":1,\"b\":\"x\"},{\"c\":\"y\"}]"));
        // Two objects holding three keys become three rows, and the index text is the 1-based row
        // number followed by a dot.
        assertTrue(printed(host, "entryentity[3] {id=0, index=3., key=c, value=y}"));
        host.step("click newentry");
        IDataModel model = host.current().getModel();
        assertEquals("4.", model.getValue("index", 3));
        model.setValue("key", "d", 3);
        model.setValue("value", "z", 3);
        host.step("click btnok");
        // The number 1 comes back as the string "1", and the first object's two keys come back as
        // two separate objects.
        assertEquals("[{\"a\":\"1\"},{\"b\":\"x\"},{\"c\":\"y\"},{\"d\":\"z\"}]", String.valueOf(parent.returned));
    }

    @Test
    void badContentEmptyCellsAndTheLastRow() {
        Host host = HostSupport.start();
        host.step("list mc_log_operation_list");
        // An object instead of an array is refused with a tip and leaves the table empty, which is
        // why the next new row is row 1.
        ChildForm parent = ChildForm.open(host, "mc_config_key_value", Map.of("content", "{\"a\":1}"));
        assertTrue(printed(host, "[tip] 已有参数非数组形式，无法解析"));
        host.step("click newentry");
        host.step("click btnok");
        assertTrue(printed(host, "[tip] 配置第[1]行，存在内容为空，请检查。"));
        host.step("entry entryentity 1");
        host.step("click deleteentry");
        assertTrue(printed(host, "[tip] 无法删除最后一行。"));
        assertEquals(1, host.current().getModel().getEntryRowCount("entryentity"));
        // Since no OK ever succeeds, the parent's callback never receives data.
        assertNull(parent.returned);
    }
}
