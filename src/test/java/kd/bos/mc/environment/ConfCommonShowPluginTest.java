/*
 * Covers the common-configuration page: the fixed tree of nodes, search, the item grid with its
 * save rules, the in-use guard on deletion, and export and import through the comparison list.
 * node and conf write and read common_conf_entity directly, so each test builds its tree without
 * the UI and then checks what the UI saved. shownNodes flattens the tree control for
 * order-sensitive assertions, and cell reads a grid value from the current model. The other test
 * classes in this package reuse PROP, conf and node.
 */
package kd.bos.mc.environment;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.HostSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.mc.HostSupport;
import kd.bos.mc.service.ConfCompareService;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ConfCommonShowPluginTest {
    /** The preset node config/common/prop. */
    static final String PROP = "3";

    /**
     * Temporary folder that holds the invalid import file.
     */
    @TempDir
    Path dir;

    static DynamicObject conf(String number) {
        // Takes the first match and throws an index error if there is none, so callers need the
        // number to exist.
        return BusinessDataServiceHelper.load("common_conf_entity", "",
            new QFilter("number", "=", number).toArray())[0];
    }

    /** A node (a group) or an item saved directly, with its path. */
    static String node(String parent, String path, String number, boolean leaf) {
        // path is the parent's full path, not the node's own path, and name copies number. The new
        // id is returned as a string, the form that the tree steps use.
        return save("common_conf_entity", "parent", parent, "path", path, "number", number, "name", number,
            "isleaf", leaf).getPkValue().toString();
    }

    static List<String> shownNodes(Host host) {
        TreeView tree = host.current().getControl("treeviewap");
        return ids(tree.getNodes());
    }

    private static List<String> ids(List<TreeNode> nodes) {
        // Walks the tree depth-first with each node before its children, so the list follows the
        // tree from top to bottom.
        return nodes.stream().flatMap(n -> Stream.concat(Stream.of(n.getId()), ids(n.getChildren()).stream()))
            .collect(Collectors.toList());
    }

    private static Object cell(Host host, String field, int row) {
        return host.current().getModel().getValue(field, row);
    }

    @Test
    void menuOpensTheTreeOfFixedNodesWithTheirPaths() {
        Host host = HostSupport.start();
        host.step("open mc_main_console");
        host.step("menu common_conf");
        // The fixed nodes come in tree order, not id order, which is why 7 comes before 5.
        assertEquals(List.of("root_id", "1", "2", "3", "7", "5", "8", "9", "6", "10", "11"), shownNodes(host));
        // config sits directly under the root, so its stored path is /root.
        assertEquals("/root", conf("config").getString("path"));
        assertEquals("/root/config/common/prop", conf("mc.server.url").getString("path"));
        host.step("tree treeviewap " + PROP);
        // Selecting a node shows its full path in label_path and loads its items into the grid.
        assertEquals("/root/config/common/prop", ((Label) host.current().getControl("label_path")).getText());
        assertEquals("mc.server.url", cell(host, "number", 0));
        host.step("tree treeviewap root_id");
        host.step("click baritemap");
        // The root refuses new children, and node 2 refuses deletion.
        assertTrue(printed(host, "[tip] 不允许在该节点进行新增操作。"));
        host.step("tree treeviewap 2");
        host.step("click delete");
        assertTrue(printed(host, "[tip] 不允许在该节点进行删除操作。"));
    }

    @Test
    void searchShowsTheMatchesWithTheirBranches() {
        Host host = HostSupport.start();
        String app = node(PROP, "/root/config/common/prop", "app.properties", false);
        node(app, "/root/config/common/prop/app.properties", "server.port", true);
        host.step("open common_conf");
        host.step("tree treeviewap " + app);
        host.step("search searchap port");
        // The search keeps only the branches that lead to a match. app holds server.port, so
        // root_id, 1, 2, 3 and app remain, and the grid shows the one match.
        assertEquals(List.of("root_id", "1", "2", "3", app), shownNodes(host));
        assertEquals(1, host.current().getModel().getEntryRowCount("entryentity"));
        host.step("search searchap nothing-like-this");
        // With no match, only the root remains.
        assertEquals(List.of("root_id"), shownNodes(host));
        assertEquals(0, host.current().getModel().getEntryRowCount("entryentity"));
        // An empty search clears the first box before the second one is used.
        host.step("search searchap");
        host.step("search searchap1 service");
        assertEquals(List.of("root_id", "1", "5", "9", "6", "11"), shownNodes(host));
    }

    @Test
    void savesItemsByTheirRules() {
        Host host = HostSupport.start();
        String app = node(PROP, "/root/config/common/prop", "app.properties", false);
        String db = node(PROP, "/root/config/common/prop", "db.properties", false);
        node(db, "/root/config/common/prop/db.properties", "db.url", true);
        host.step("open common_conf");
        host.step("tree treeviewap " + app);
        host.step("click buttonap");
        host.step("click save");
        // Rows are checked in order, and an empty number is reported with its 1-based row.
        assertTrue(printed(host, "[tip] 配置项第1行，编码为空，请检查。"));
        host.step("set number db.url");
        host.step("click save");
        // A number already saved under another node is refused too, here db.url under
        // db.properties.
        assertTrue(printed(host, "[tip] 配置项第1行，编码[db.url]在节点[/root/config/common/prop/db.properties]下已存在，请检查。"));
        host.step("set number redis.serversForCache");
        host.step("click save");
        // Some parameter numbers are not allowed, and the tip lists them back.
        assertTrue(printed(host, "[tip] 以下参数不可配置，请检查：redis.serversForCache。"));
        host.step("set number db.password");
        host.step("set isencrypt true");
        host.step("set value s3cret");
        host.step("click buttonap");
        host.step("set number db.password");
        host.step("click save");
        // A second grid row with the same number is reported at row 2.
        assertTrue(printed(host, "[tip] 配置项第2行，编码[db.password]重复，请检查。"));
        host.step("set number server.port");
        host.step("set value 8080");
        host.step("click save");
        assertTrue(printed(host, "[success] 保存成功。"));
        DynamicObject password = conf("db.password");
        assertEquals("s3cret", Encrypters.decode(password.getString("value")));
        // The value is stored encrypted, the new item gets app's full path, and the grid shows the
        // value masked.
        assertTrue(Encrypters.isEncrypted(password.getString("value")));
        assertEquals("/root/config/common/prop/app.properties", password.getString("path"));
        assertEquals("******", cell(host, "value", 1));

        host.step("entry entryentity 1");
        host.step("set value 9090");
        host.step("entry entryentity 2");
        host.step("click buttonap1");
        host.step("click save");
        // Save counts the removed row and asks before deleting it.
        assertTrue(printed(host, "[confirm] 该操作将删除[1]条公共配置项，请确认。"));
        host.step("confirm yes");
        DynamicObject[] items = BusinessDataServiceHelper.load("common_conf_entity", "",
            new QFilter("parent", "=", app).toArray());
        assertEquals(1, items.length);
        // Exactly one item remains under app, and it holds the edited value.
        assertEquals("9090", items[0].getString("value"));

        host.step("click buttonap");
        host.step("tree treeviewap " + PROP);
        // Switching nodes with an unsaved new row asks first. Answering yes discards the row and
        // loads PROP's items.
        host.step("confirm yes");
        assertTrue(printed(host, "[answer] 存在未保存的配置项，确认切换节点？ -> Yes"));
        assertEquals("mc.server.url", cell(host, "number", 0));
    }

    @Test
    void anItemAClusterUsesIsNotDeleted() {
        Host host = HostSupport.start();
        DynamicObject cluster = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        cluster.set("number", "c1");
        cluster.set("name", "cluster one");
        // The cluster entry points at item id 4, and the grid below shows that this is the only
        // item under PROP.
        cluster.getDynamicObjectCollection("entryentity").addNew().set("confproperty", 4L);
        Store.save(cluster);
        host.step("open common_conf");
        host.step("tree treeviewap " + PROP);
        host.step("entry entryentity 1");
        host.step("click buttonap1");
        // A referenced item cannot be deleted, and the message names each cluster that uses it.
        assertTrue(printed(host, "[message] 该配置已被以下集群继承，无法删除。\n集群名称：cluster one，集群编码：c1"));
        assertEquals(1, host.current().getModel().getEntryRowCount("entryentity"));
        node(PROP, "/root/config/common/prop", "free.item", true);
        // Selecting another node and then coming back reloads the grid with free.item.
        host.step("tree treeviewap 7");
        host.step("tree treeviewap " + PROP);
        host.step("entry entryentity 2 1");
        host.step("click buttonap1");
        // With both rows selected nothing is removed, because one of them is in use.
        assertEquals(2, host.current().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void anEditedValueAsksBeforeSwitchingNodes() {
        Host host = HostSupport.start();
        host.step("open common_conf");
        host.step("tree treeviewap " + PROP);
        host.step("entry entryentity 1");
        host.step("set value http://changed");
        // An edited value counts as unsaved, just like an added row.
        host.step("tree treeviewap 7");
        assertTrue(printed(host, "[confirm] 存在未保存的配置项，确认切换节点？"));
    }

    @Test
    void exportedFileImportsAsComparisonRows() throws Exception {
        Host host = HostSupport.start();
        String app = node(PROP, "/root/config/common/prop", "app.properties", false);
        node(app, "/root/config/common/prop/app.properties", "server.port", true);
        save("common_conf_entity", "parent", app, "path", "/root/config/common/prop/app.properties",
            "number", "db.password", "name", "db.password", "isleaf", true, "isencrypt", true,
            "value", Encrypters.encode("s3cret"));
        host.step("open common_conf");
        host.step("tree treeviewap " + PROP);
        host.step("click exp");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 导出成功，已导出公共配置数：5。"));
        String download = host.getOutput().stream().filter(l -> l.startsWith("[download] ")).findFirst().get();
        // The download line ends with " -> " followed by the file path.
        Path file = Path.of(download.substring(download.indexOf(" -> ") + 4));
        String content = Files.readString(file);
        // The exported file must not hold the secret in plain text.
        assertFalse(content.contains("s3cret"));

        // Changing one item and deleting another makes the file and the database differ in exactly
        // two items.
        Store.update("UPDATE t_mc_common_conf SET fvalue = '9090' WHERE fnumber = 'server.port'");
        Store.update("DELETE FROM t_mc_common_conf WHERE fnumber = 'db.password'");
        host.step("upload imp " + file);
        assertTrue(printed(host, "[open] mc_conf_compare list MainNewTabPage"));
        // Comparison rows are cached under the hash of the file text. server.port's new value is
        // empty because node saved it without one. The deleted db.password comes back from the
        // file with its secret and path.
        Map<String, DynamicObject> rows = ConfCompareService.get4Import(String.valueOf(content.hashCode())).stream()
            .collect(Collectors.toMap(r -> r.getString("number"), r -> r));
        assertEquals(2, rows.size());
        assertEquals("1", rows.get("server.port").getString("type"));
        assertEquals("", rows.get("server.port").getString("newvalue"));
        assertEquals("0", rows.get("db.password").getString("type"));
        assertEquals("s3cret", Encrypters.decode(rows.get("db.password").getString("newvalue")));
        assertEquals("/root/config/common/prop/app.properties", rows.get("db.password").getString("path"));

        host.step("click imp");
        // Import applies both rows, returns to common_conf, and recreates db.password with the
        // same secret.
        assertTrue(printed(host, "[success] 导入成功，已处理配置2项。"));
        assertEquals("common_conf", host.current().getEntityId());
        DynamicObject[] imported = BusinessDataServiceHelper.load("common_conf_entity", "",
            new QFilter("number", "in", List.of("server.port", "db.password")).toArray());
        assertEquals(2, imported.length);
        assertEquals("s3cret", Encrypters.decode(Arrays.stream(imported)
            .filter(c -> "db.password".equals(c.getString("number"))).findFirst().get().getString("value")));

        // A file that is not the system's encrypted export is rejected.
        Path bad = Files.writeString(dir.resolve("bad.dat"), "not an export");
        host.step("upload imp " + bad);
        assertTrue(printed(host, "[error] 导入文件不合法，必须是系统导出的加密文件。"));
    }

    @Test
    void exportIsShownWhenTheSettingSaysSo() {
        Host host = HostSupport.start();
        // The property makes export open the download-detail dialog, and the finally block clears
        // it so later tests get the default.
        System.setProperty("mc.download.showdetail", "true");
        try {
            host.step("open common_conf");
            host.step("tree treeviewap 7");
            host.step("click exp");
            host.step("confirm yes");
            assertTrue(printed(host, "[open] mc_download_file_detail Modal"));
            // Node 7 holds a single item.
            assertTrue(printed(host, "[success] 导出成功，已导出公共配置数：1。"));
        } finally {
            System.clearProperty("mc.download.showdetail");
        }
    }
}
