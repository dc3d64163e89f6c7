/*
 * Exercises the node dialog of the common-configuration tree: creating, renaming and deleting
 * group nodes, and the depth limit. Trees are seeded through ConfCommonShowPluginTest.node, which
 * saves rows directly with their parent path. The UI steps then act on the selected tree node.
 * Results are read back from common_conf_entity and from the operation log.
 */
package kd.bos.mc.environment;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.environment.ConfCommonShowPluginTest.PROP;
import static kd.bos.mc.environment.ConfCommonShowPluginTest.conf;
import static kd.bos.mc.environment.ConfCommonShowPluginTest.node;
import static kd.bos.mc.environment.ConfCommonShowPluginTest.shownNodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.HostSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ConfCommonFormPluginTest {

    @Test
    void newEditAndDeleteNodes() {
        Host host = HostSupport.start();
        host.step("open common_conf");
        host.step("tree treeviewap " + PROP);
        host.step("click baritemap");
        // The dialog shows the selected node as the parent, by its id and full path.
        assertTrue(printed(host, "parent items: 3 /root/config/common/prop"));
        host.step("set number app");
        host.step("click bar_save");
        // Child nodes under prop must end in .properties.
        assertTrue(printed(host, "[tip] 该节点下仅允许创建以[.properties]为后缀的子节点，请检查。"));
        host.step("set number app.properties");
        host.step("click bar_save");
        host.step("close");
        String app = conf("app.properties").getString("id");
        assertEquals("/root/config/common/prop", conf("app.properties").getString("path"));
        assertTrue(shownNodes(host).contains(app));
        // The newest operation-log entry records the saved node by its full path.
        DynamicObject[] logs = BusinessDataServiceHelper.load("mc_log_operation_list", "", null);
        assertEquals("保存公共配置项节点[/root/config/common/prop/app.properties]",
            logs[logs.length - 1].getString("opdescription"));

        host.step("tree treeviewap " + PROP);
        host.step("click baritemap");
        host.step("set number app.properties");
        host.step("click bar_save");
        // Numbers must be unique within a parent.
        assertTrue(printed(host, "[tip] 编码[app.properties]在父节点[/root/config/common/prop]下已存在，请检查。"));
        host.step("close");

        // Paths are stored as the parent's full path, so sub and its item k carry the old
        // app.properties name until the rename.
        String sub = node(app, "/root/config/common/prop/app.properties", "sub", false);
        node(sub, "/root/config/common/prop/app.properties/sub", "k", true);
        host.step("tree treeviewap " + app);
        host.step("click edit");
        host.step("set number application.properties");
        host.step("click bar_save");
        host.step("close");
        // Renaming rewrites the stored paths of every descendant, here two levels down.
        assertEquals("/root/config/common/prop/application.properties", conf("sub").getString("path"));
        assertEquals("/root/config/common/prop/application.properties/sub", conf("k").getString("path"));

        host.step("click delete");
        host.step("confirm yes");
        // The selected node is still the renamed one, which has sub under it.
        assertTrue(printed(host, "[tip] 该节点存在子节点或已有配置项数据，无法删除。"));
        host.step("tree treeviewap " + sub);
        host.step("entry entryentity 1");
        // Removing item k from sub's entry list and saving with confirmation empties sub, so
        // deleting sub then succeeds.
        host.step("click buttonap1");
        host.step("click save");
        host.step("confirm yes");
        host.step("click delete");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 删除公共配置项节点[/root/config/common/prop/application.properties/sub]成功。"));
        assertFalse(QueryServiceHelper.exists("common_conf_entity", new QFilter("number", "=", "sub").toArray()));
    }

    @Test
    void nodesGoNineLevelsDeep() {
        Host host = HostSupport.start();
        String parent = "2";
        String path = "/root/config";
        // Each pass saves one group one level deeper, with its path being the previous path plus
        // the previous node's number. For example, n3 is saved under /root/config/common, n4 under
        // /root/config/common/n3, and so on. The loop stops one level short of MAX_NODE_LEVEL, so
        // the UI can add exactly one more level.
        for (int level = 3; level < ConfCommonFormPlugin.MAX_NODE_LEVEL; level++) {
            path += "/" + (level == 3 ? "common" : "n" + (level - 1));
            parent = node(parent, path, "n" + level, false);
        }
        host.step("open common_conf");
        host.step("tree treeviewap " + parent);
        host.step("click baritemap");
        host.step("set number n9");
        host.step("click bar_save");
        host.step("close");
        host.step("click baritemap");
        host.step("set number n10");
        host.step("click bar_save");
        // The next level is refused, so n10 is never saved.
        assertTrue(printed(host, "[error] 创建节点层数已达上限，无法继续添加新节点。"));
        assertTrue(QueryServiceHelper.exists("common_conf_entity", new QFilter("number", "=", "n9").toArray()));
        assertFalse(QueryServiceHelper.exists("common_conf_entity", new QFilter("number", "=", "n10").toArray()));
    }
}
