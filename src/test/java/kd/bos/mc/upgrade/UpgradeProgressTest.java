/*
 * Tests the upgrade progress form, which shows a run's segments, their time taken and the overall
 * percent from its status log. The test rewrites the stored log between ticks, moving the run from
 * 40% to a running manual restart and then to success. A distributed lock keyed by the cluster id
 * is taken by the test before the restart prompt, and it must be obtainable again once the prompt
 * is confirmed.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.HostSupport.printed;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;
import kd.bos.runner.Store;

class UpgradeProgressTest {

    /** A status log: the run's percent and state, its data centres' segment done and the restart segment in a state. */
    private static String statusLog(int process, String stat, String restart) {
        // A consumingTime of 65000 ms is shown as 1分5秒, that is 65 s as 1 min 5 s. The restart
        // segment's start time lies 2 seconds in the past.
        return "{\"process\":" + process + ",\"stat\":\"" + stat + "\",\"info\":[{\"description\":\"升级数据中心\","
            + "\"status\":\"SUCCESS\",\"processCode\":\"datacenterUpdate\",\"consumingTime\":\"65000\"},"
            + "{\"description\":\"重启服务\",\"status\":\"" + restart + "\",\"processCode\":\"tipsRestart\","
            + "\"processStartTime\":\"" + (System.currentTimeMillis() - 2000) + "\"}]}";
    }

    @Test
    void segmentsOfARunningUpgradePolledUntilTheManualRestartIsConfirmed() {
        Host host = HostSupport.start();
        Object env = HostSupport.save("mc_environment_entity", "number", "env1", "name", "集群1", "enable", "1")
            .getPkValue();
        DynamicObject run = UpgradeHistoryTest.run(env, "1", "RUNNING", 1, statusLog(40, "RUNNING", "NON_EXECUTION"));
        host.step("open mc_upgrade_progress status=" + statusLog(40, "RUNNING", "NON_EXECUTION") + " updateId="
            + run.getPkValue() + " envId=" + env);
        assertTrue(printed(host, "  entryentity[1] {execute=升级数据中心, id=0, segconsumtime=1分5秒, status=成功}"));
        assertTrue(printed(host, "  entryentity[2] {execute=重启服务, id=0, segconsumtime=0秒, status=未执行}"));
        assertTrue(printed(host, "  progressbarap: 40% (running)"));

        run.set("statuslog", statusLog(60, "RUNNING", "RUNNING"));
        Store.save(run);
        String marker = "bos/mc/restart-marker-" + env;
        // The test holds the lock on restart-marker-<envId> while the prompt is answered. After
        // confirm ok, a fresh lock on the same name can be taken.
        try (DLock waiting = DLock.create(marker)) {
            waiting.tryLock();
            host.step("tick progressbarap");
            assertTrue(printed(host, "[confirm] 请手动重启苍穹服务[集群1](mservice、web及mservice-qing)后点击'确定'。 (OK)"));
            // While the confirmation is pending, the bar stays at 60% and is not stopped.
            assertTrue(printed(host, "[progress] progressbarap 60%"));
            host.step("tick progressbarap");
            host.step("confirm ok");
            assertTrue(DLock.create(marker).tryLock());
        }
        host.step("entry entryentity 1");
        host.step("click viewlog");
        // viewlog opens the log page with the run id, the selected segment's processCode and the
        // cluster id in its query.
        assertTrue(printed(host, "[url] mcLogTable.html?updateId=" + run.getPkValue()
            + "&processCode=datacenterUpdate&envId=" + env));

        run.set("statuslog", statusLog(100, "SUCCESS", "SUCCESS"));
        Store.save(run);
        host.step("tick progressbarap");
        assertTrue(printed(host, "[progress] progressbarap 100% (stopped)"));
        host.step("show");
        assertTrue(printed(host, "  entryentity[2] {execute=重启服务, id=0, segconsumtime=0秒, status=成功}"));
        // No exception may be printed across the whole sequence.
        assertFalse(printed(host, "[exception]"));
    }
}
