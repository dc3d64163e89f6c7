/*
 * Drives the database-template tree page through a scripted host, then checks the stored
 * templates, the audit log and the operation log after each action. Each test starts from the
 * standard templates that the list imports from its JSON. The reset in forgetSyncedTplJson must
 * run first so that this import happens against every fresh database. withTemplate builds a user
 * template t1 and leaves it selected. template looks rows up by number, so assertions see what was
 * actually saved. Row counts of mc_datacenter_db_rule are measured against the eight rows a fresh
 * deployment has, as the first test shows.
 */
package kd.bos.mc.datacenter;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.resource.DbConnectionTest.lastLog;
import static kd.bos.mc.resource.DbConnectionTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.HostSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DbCenterTemplateTest {

    /** Each test's database is a new deployment, so the list syncs the standard templates again. */
    @BeforeEach
    void forgetSyncedTplJson() throws Exception {
        // The field is static, so its value outlives a single test, and setInt(null, 0) is the
        // static form of the write. Without the reset, the list would treat the JSON as already
        // synced and skip the import for the new database.
        Field hash = DbCenterTemplateListPlugin.class.getDeclaredField("TPL_JSON_HASH");
        hash.setAccessible(true);
        hash.setInt(null, 0);
    }

    private static DynamicObject template(String number) {
        // Relies on template numbers being unique, which the duplicate-number tests below check.
        return BusinessDataServiceHelper.loadSingle("mc_datacenter_db_rule", "",
            new QFilter[] {new QFilter("number", "=", number)});
    }

    /** A new template t1 at the top of the tree, its node selected. */
    private static Host withTemplate() {
        Host host = HostSupport.start();
        host.step("list mc_datacenter_db_rule");
        host.step("tree treeview 0");
        host.step("click newtemplate");
        host.step("set number t1");
        host.step("set name 模板一");
        host.step("click save");
        // Selecting t1 by its primary key makes the later newtemplate, usedefault and tblnew
        // clicks act under t1. This is also why the child made in newEditAndDeleteTemplates gets
        // t1 as its parent.
        host.step("tree treeview " + template("t1").getPkValue());
        return host;
    }

    @Test
    void standardTemplatesFromTplJsonAreReadOnly() {
        Host host = HostSupport.start();
        host.step("list mc_datacenter_db_rule");
        // Output lines are matched exactly, so the leading spaces before each node must match as
        // printed.
        assertTrue(host.getOutput().containsAll(java.util.List.of("      1 标准模板(std)", "        3 系统库(std_sys)")));
        host.step("tree treeview 3");
        host.step("show");
        assertTrue(printed(host, "row 1: dbnumber=系统库, dbkeys=sys"));
        // The four refused clicks here, plus the dbnumber click below, give the five read-only
        // tips counted afterwards.
        for (String button : new String[] {"tblnew", "newtemplate", "edittemplate", "deltemplate"}) {
            host.step("click " + button);
        }
        host.step("select 1");
        host.step("click dbnumber");
        assertEquals(5, host.getOutput().stream().filter(l -> l.equals("[tip] 标准模板不可编辑。")).count());
        // Nothing was written, so the row count is still the eight of a fresh deployment.
        assertEquals(8, load("mc_datacenter_db_rule").length);
    }

    @Test
    void newEditAndDeleteTemplates() {
        Host host = withTemplate();
        assertTrue(printed(host, "[success] 保存模板成功。"));
        assertEquals("保存模板[t1]成功", lastLog());
        // The first audit entry is the template creation, logged as ADD.
        assertEquals("ADD", load("mc_audit_log")[0].getString("opname"));
        host.step("click newtemplate");
        host.step("set number t1_a");
        host.step("set name 子模板");
        host.step("click save");
        DynamicObject child = template("t1_a");
        // A new template made while t1 is selected is nested under t1 and marked as a leaf.
        assertEquals(template("t1").getPkValue(), child.getDynamicObject("parent").getPkValue());
        assertTrue(child.getBoolean("isleaf"));

        host.step("tree treeview " + child.getPkValue());
        host.step("click edittemplate");
        host.step("set name 子模板二");
        host.step("click save");
        assertEquals("子模板二", template("t1_a").getString("name"));

        host.step("tree treeview " + template("t1").getPkValue());
        host.step("click deltemplate");
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 删除模板成功。"));
        // Deleting t1 also removed its child t1_a, since the count returns to eight rather than
        // nine.
        assertEquals(8, load("mc_datacenter_db_rule").length);
    }

    @Test
    void templateDialogRules() {
        Host host = withTemplate();
        host.step("tree treeview 0");
        host.step("click newtemplate");
        host.step("set number t2");
        // A save without a name is refused.
        host.step("click save");
        assertTrue(printed(host, "[tip] 请填写模板名称"));
        host.step("set number t1");
        host.step("set name 重复");
        host.step("click save");
        assertTrue(printed(host, "[tip] 模板编码[t1]已存在"));
        // Eight standard rows plus t1 make nine, so neither refused save added a row.
        assertEquals(9, load("mc_datacenter_db_rule").length);
        host.step("close");
        host.step("click edittemplate");
        // After the dialog closes, edit with no template selected is refused with a prompt to
        // select one.
        assertTrue(printed(host, "[tip] 请先选择模板，再执行编辑操作。"));
    }

    @Test
    void editingATemplateToATakenNumberIsRefused() {
        Host host = withTemplate();
        host.step("tree treeview 0");
        host.step("click newtemplate");
        host.step("set number t2");
        host.step("set name 模板二");
        host.step("click save");
        host.step("tree treeview " + template("t2").getPkValue());
        host.step("click edittemplate");
        host.step("set number t1");
        host.step("click save");
        assertTrue(printed(host, "[tip] 模板编码[t1]已存在"));
        // Exactly one t1 remains, so the refused edit wrote no second t1.
        assertEquals(1, BusinessDataServiceHelper.load("mc_datacenter_db_rule", "id",
            new QFilter[] {new QFilter("number", "=", "t1")}).length);
    }

    @Test
    void databasesOfATemplate() {
        Host host = withTemplate();
        host.step("click tblnew");
        host.step("set dbname 主库");
        host.step("click save");
        // A database row needs at least one key before it can be saved.
        assertTrue(printed(host, "[tip] 请选择分库标识"));
        host.step("click dbkey");
        // Keys are picked by number in the dialog, and the table then lists them comma-joined.
        host.step("select sys fi");
        host.step("click btnok");
        host.step("click save");
        host.step("show");
        assertTrue(printed(host, "row 1: dbnumber=主库, dbkeys=sys,fi"));

        host.step("select 1");
        host.step("click dbnumber");
        host.step("click dbkey");
        host.step("select sys");
        host.step("click btnok");
        host.step("set dbname 系统库");
        host.step("click save");
        host.step("show");
        assertTrue(printed(host, "row 1: dbnumber=系统库, dbkeys=sys"));
        DynamicObject[] audits = load("mc_audit_log");
        // The audit records each changed field with its old (o) and new (n) value. Keys are stored
        // by id, so dropping fi turns [2,3] into [2], which matches fi being id 3 in
        // useDefaultChildren.
        assertTrue(audits[audits.length - 1].getString("modifycontent_tag")
            .contains("\"dbname\":{\"c\":\"dbname\",\"n\":\"系统库\",\"o\":\"主库\"},\"dbkey\":{\"c\":\"dbkey\",\"n\":[2],\"o\":[2,3]}"));

        host.step("select 1");
        host.step("click tbldel");
        // The confirmation names the template and counts the selected rows, here one.
        assertTrue(printed(host, "[confirm] 确认删除[模板一]下的1个分库？"));
        host.step("confirm yes");
        assertTrue(printed(host, "[success] 删除分库成功。"));
        assertEquals("删除模板[t1]下的分库[系统库]成功", lastLog());
        assertEquals("DEL", load("mc_audit_log")[load("mc_audit_log").length - 1].getString("opname"));
        assertTrue(template("t1").getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void useDefaultChildren() {
        Host host = withTemplate();
        host.step("click usedefault");
        // usedefault on a parent creates six children whose numbers are the parent's number plus
        // fixed suffixes. t1_fi gets the finance database keyed by id 3.
        assertTrue(printed(host, "[success] 子模板[t1_meta,t1_sys,t1_fi,t1_drp,t1_scm,t1_hr]创建成功。"));
        DynamicObject fi = template("t1_fi");
        assertEquals("财务库", fi.getString("name"));
        assertEquals(Arrays.asList(3L), fi.getDynamicObjectCollection("entryentity").get(0)
            .getDynamicObjectCollection("dbkey").stream().map(k -> k.getLong("fbasedataid")).toList());
        host.step("click usedefault");
        // A second click finds all six children already present and creates nothing.
        assertTrue(printed(host, "[success] 所有默认子模板已创建成功，可自行对各模板信息进行编辑。"));
        host.step("tree treeview " + fi.getPkValue());
        host.step("click usedefault");
        // A leaf such as t1_fi refuses the action.
        assertTrue(printed(host, "[tip] 只能对父节点进行新增操作。"));
        // Eight standard rows, plus t1, plus six children make 15, which confirms the repeated
        // click added none.
        assertEquals(15, load("mc_datacenter_db_rule").length);
    }
}
