/*
 * Exercises the upgrade run's detail form through a scripted host, with the run's progress driven
 * by rewriting its stored status log. Setup saves a cluster, a tenant, two data centres and a
 * running upgrade record, then opens that record's detail from the record list. Each test then
 * calls progress, which overwrites the record's statuslog JSON, saves it and ticks the progress
 * bar so the form polls it again. The test then checks the printed output or the form's controls.
 * The fields hold the host, the saved ids and the run record. The run record is shared and mutated
 * by progress and script, so every step assumes runningRun has already opened the detail.
 */
package kd.bos.mc.upgrade.flow;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.form.control.Label;
import kd.bos.mc.HostSupport;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;
import kd.bos.runner.Store;

class UpgradeDetailTest {
    private Host host;
    private Object env;
    private Object dc1;
    private Object dc2;
    /**
     * The upgrade record under test; progress overwrites its statuslog and script links script-log
     * rows to its primary key.
     */
    private DynamicObject run;

    /**
     * A status log: the run's state and percent; an app-store segment of two steps done, the data centres' segment
     * (dc1 done in a minute, dc2 in the given state; done once the restart runs) and the restart segment in the given
     * state.
     */
    private String statusLog(String stat, int process, String dc2State, String restart) {
        // Start times for dc2 and the data-centre segment are set relative to the current time, so
        // a running dc2 shows about 2 seconds: startTime = now - 2000 gives the asserted costtime
        // of 2秒.
        long now = System.currentTimeMillis();
        // dc1 runs from 1000 to 61000 ms, which is 60000 ms and is shown as 1分0秒. The
        // datacenterUpdate segment is SUCCESS only when restart is "RUNNING", so segments finish
        // in order. A null dc2State leaves dc2 out of dc_info, and the form then treats dc2 as not
        // started (NON_EXECUTION, 0秒). The app-store steps are keyed "2" before "1", yet entry[1]
        // is expected to be seq 1 (1000 ms shown as 1秒), so the rows follow seq, not key order.
        return "{\"process\":" + process + ",\"stat\":\"" + stat + "\",\"dcIds\":[\"" + dc1 + "\",\"" + dc2 + "\"],"
            + "\"info\":[{\"processCode\":\"upgradeAppstore\",\"status\":\"SUCCESS\",\"consumingTime\":3000,\"steps\":{"
            + "\"2\":{\"seq\":2,\"name\":\"部署静态资源\",\"costTime\":2000,\"state\":\"SUCCESS\"},"
            + "\"1\":{\"seq\":1,\"name\":\"部署应用\",\"costTime\":1000,\"state\":\"SUCCESS\"}}},"
            + "{\"processCode\":\"datacenterUpdate\",\"status\":\"" + ("RUNNING".equals(restart) ? "SUCCESS" : "RUNNING")
            + "\",\"processStartTime\":\"" + (now - 5000) + "\","
            + "\"dc_info\":{\"" + dc1 + "\":{\"status\":\"SUCCESS\",\"startTime\":1000,\"finishTime\":61000}"
            + (dc2State == null ? "" : ",\"" + dc2 + "\":{\"status\":\"" + dc2State + "\",\"startTime\":" + (now - 2000) + "}")
            + "}},{\"processCode\":\"tipsRestart\",\"status\":\"" + restart + "\"}]}";
    }

    @BeforeEach
    void runningRun() {
        host = HostSupport.start();
        env = HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1",
            "serviceurl", "http://127.0.0.1:1").getPkValue();
        Object tenant = HostSupport.save("mc_tenants", "billno", "t1", "cluster", env).getPkValue();
        dc1 = HostSupport.save("mc_datacenter_entity", "number", "dc1", "name", "数据中心1", "tenantid", tenant).getPkValue();
        dc2 = HostSupport.save("mc_datacenter_entity", "number", "dc2", "name", "数据中心2", "tenantid", tenant).getPkValue();
        run = HostSupport.save("mc_upgrade_record", "envid", env, "type", "1", "result", "RUNNING", "starttime", new Date(),
            "datacenters", dc1 + "," + dc2, "products", "[]", "statuslog", "");
        // Initial log: run RUNNING at 40%, dc1 done, dc2 absent and the restart not executed; with
        // one of two data centres done, the detail shows lbl_progress 1/2.
        run.set("statuslog", statusLog("RUNNING", 40, null, "NON_EXECUTION"));
        Store.save(run);
        // Opens the detail of the first row of the upgrade-record list; every test starts from
        // this form.
        host.step("list mc_upgrade_record");
        host.step("select 1");
        host.step("click detail");
    }

    /**
     * The save must come before the tick, because the tick makes the form reread the stored
     * statuslog.
     */
    private void progress(String stat, int process, String dc2State, String restart) {
        run.set("statuslog", statusLog(stat, process, dc2State, restart));
        Store.save(run);
        host.step("tick progress_bar");
    }

    /** A script the run ran on a data centre, a minute long (unfinished without a state). */
    private DynamicObject script(Object dcId, String name, String state) {
        // A fixed window of 1000 to 61000 ms makes a finished script's cost 1分0秒; a RUNNING state
        // leaves finishtime null.
        return HostSupport.save("mc_upgrade_dm_log", "excutenumber", run.getPkValue(), "datacenterid", dcId,
            "processcode", "datacenterUpdate", "scriptname", name, "starttime", new Date(1000), "finishtime",
            state.equals("RUNNING") ? null : new Date(61000), "state", state);
    }

    @Test
    void segmentsOfARunShownAndPolledToItsEnd() {
        assertTrue(printed(host, "  entry[1] {costtime=1秒, id=0, item=部署应用, number=1, result=成功}"));
        assertTrue(printed(host, "  dc_entry[1] {costtime=1分0秒, dc_name=数据中心1, dcid=" + dc1 + ", id=0, "
            + "serviceurl=http://127.0.0.1:1, state=SUCCESS, tenant=t1}"));
        assertTrue(printed(host, "  lbl_progress: 1/2"));
        assertTrue(printed(host, "  lbl_state: 升级中"));
        assertTrue(printed(host, "  progress_bar: 0% (running)"));

        // Percent 100 while the run is still RUNNING is expected to show as 99%, so the bar
        // reaches 100% only once the run has stopped.
        progress("RUNNING", 100, "RUNNING", "NON_EXECUTION");
        assertTrue(printed(host, "[progress] progress_bar 99%"));
        // Re-renders the data-centre panel so dc2's newly running row, with its 2-second cost, is
        // printed.
        host.step("in pnl_content2 show");
        assertTrue(printed(host, "  dc_entry[2] {costtime=2秒, dc_name=数据中心2, dcid=" + dc2));

        // The failed script is saved before the failed status is polled, so the poll that stops
        // the bar also reports the script error.
        script(dc2, "cosmic_fi/dm/1.sql", "FAILURE");
        progress("FAILURE", 100, "FAILURE", "NON_EXECUTION");
        assertTrue(printed(host, "[progress] progress_bar 100% (stopped)"));
        assertTrue(printed(host, "[error] 数据中心升级存在脚本错误请尝试重新升级。"));
        // After the stop the current view is a view opened over the detail, so the detail's labels
        // are read through its parent.
        FormView detail = host.current().getParent();
        assertEquals("升级失败", ((Label) detail.getControl("lbl_state")).getText());
        assertEquals("升级完毕", ((Label) detail.getControl("lbl_desc")).getText());
    }

    @Test
    void manualRestartConfirmedOnceReleasesTheMarker() {
        // The restart marker lock is named per cluster id; holding it here makes the test the
        // waiting side of the manual restart.
        String marker = "bos/mc/restart-marker-" + env;
        try (DLock waiting = DLock.create(marker)) {
            waiting.tryLock();
            // Two identical polls with the restart segment running must raise the manual-restart
            // confirmation only once, as the count of 1 below checks.
            progress("RUNNING", 80, "SUCCESS", "RUNNING");
            progress("RUNNING", 80, "SUCCESS", "RUNNING");
            assertEquals(1, host.getOutput().stream().filter(l -> l.equals(
                "[confirm] 请手动重启苍穹服务[集群1](mservice、web及mservice-qing)后点击'确定'。 (OK)")).count());
            host.step("confirm ok");
            // Confirming must release the marker, so a fresh lock on the same name can be taken
            // again.
            assertTrue(DLock.create(marker).tryLock());
        }
    }

    @Test
    void scriptLogOfADataCentre() {
        // The first script is saved under a long path, yet its row shows only 1.sql; the 3.sql
        // script belongs to dc2 and must not appear in dc1's log.
        DynamicObject done = script(dc1, "/warehouse/sep/eme_fi/cosmic_fi/dm/1.sql", "SUCCESS");
        script(dc1, "cosmic_fi/dm/2.sql", "RUNNING");
        script(dc2, "cosmic_fi/dm/3.sql", "SUCCESS");
        // dc2 has no entry in the status log's dc_info, so opening its card gives the not-started
        // tip even though dc2 has a script-log row.
        host.step("in pnl_content2 edit dc_entry 2");
        assertTrue(printed(host, "[tip] 数据中心“" + dc2 + "”还未开始升级。"));

        host.step("in pnl_content2 edit dc_entry 1");
        assertTrue(printed(host, "[open] mc_upgrade_dc_log MainNewTabPage"));
        assertTrue(printed(host, "  lbl_status: 成功"));
        assertTrue(printed(host, "  lbl_total_time: 1分0秒"));
        assertTrue(printed(host, "[form] mc_upgrade_dc_log \"升级数据中心日志\" ADDNEW"));
        assertTrue(printed(host, "  dm_logs row 1: scriptname=1.sql, "));
        assertTrue(printed(host, ", costtime=1分0秒, state=SUCCESS, (state #1BA854)"));
        assertTrue(printed(host, "  dm_logs row 2: scriptname=2.sql"));
        assertFalse(printed(host, "3.sql"));
        host.step("select dm_logs 1");
        host.step("click detail");
        // The detail link carries the primary key of the script-log row selected in the grid.
        assertTrue(printed(host, "[url] mcLogDetail.html?taskid=" + done.getPkValue()));
    }

    @Test
    void cardsFilteredByStateAndPanelsTheUserExpandedStayOpen() {
        // Filtering on NON_EXECUTION keeps only dc2, the one data centre absent from dc_info, so
        // one card remains, with a cost of 0秒.
        host.step("in pnl_content2 event custom_state_filter [\"NON_EXECUTION\"]");
        assertTrue(printed(host, "state=<span id=\"state_0\">未执行 ></span>}]}"));
        assertEquals(List.of("  dc_entry[1] {costtime=0秒, dc_name=数据中心2, dcid=" + dc2 + ", id=0, serviceurl="
            + "http://127.0.0.1:1, state=NON_EXECUTION, tenant=t1}"), shown("in pnl_content2 show", "  dc_entry["));

        // The user expands the first panel; after a poll in which the restart segment runs, panel
        // 1 must stay expanded (bottom arrow), panel 2 collapsed (right arrow) and panel 3
        // expanded.
        host.step("in pnl_content1 click vector");
        progress("RUNNING", 90, "SUCCESS", "RUNNING");
        assertEquals(List.of("  vector: kdfont kdfont-bottom"), shown("in pnl_content1 show", "  vector"));
        assertEquals(List.of("  vector: kdfont kdfont-right"), shown("in pnl_content2 show", "  vector"));
        assertEquals(List.of("  vector: kdfont kdfont-bottom"), shown("in pnl_content3 show", "  vector"));
    }

    /** The lines a step prints that start so. */
    private List<String> shown(String step, String start) {
        // The output size is recorded before the step, so only lines the step adds are filtered by
        // their prefix.
        int from = host.getOutput().size();
        host.step(step);
        return host.getOutput().subList(from, host.getOutput().size()).stream().filter(l -> l.startsWith(start))
            .collect(Collectors.toList());
    }
}
