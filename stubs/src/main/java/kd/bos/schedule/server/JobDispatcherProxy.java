// Stand-in for the host platform's job scheduler. Jobs and their plans are kept in the host database (t_sch_job,
// t_sch_plan) and run in process: a plan runs its job's task once, at its start time, and is then done. A plan that
// came due while no session ran runs as the next session starts.
package kd.bos.schedule.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.executor.AbstractTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobDispatcherProxy {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobDispatcherProxy.class);
    private static final Map<String, ScheduledFuture<?>> TIMERS = new ConcurrentHashMap<>();
    private static ScheduledExecutorService timer;

    public String createJob(JobInfo job) {
        String id = String.valueOf(Store.newId());
        Store.update("INSERT INTO t_sch_job (fid, fnumber, ftaskclass, fparams) VALUES (?, ?, ?, ?)", id, job.getNumber(),
            job.getTaskClassname(), JSON.toJSONString(job.getParams()));
        return id;
    }

    public String createPlan(PlanInfo plan) {
        String id = String.valueOf(Store.newId());
        long start = plan.getStartTime().getTimeInMillis();
        Store.update("INSERT INTO t_sch_plan (fid, fjobid, fstarttime) VALUES (?, ?, ?)", id, plan.getJobId(), start);
        time(id, start);
        return id;
    }

    public void deletePlan(String planId) {
        ScheduledFuture<?> timed = TIMERS.remove(String.valueOf(planId));
        if (timed != null) {
            timed.cancel(false);
        }
        Store.update("DELETE FROM t_sch_plan WHERE fid = ?", planId);
    }

    public void deleteJob(String jobId) {
        Store.update("DELETE FROM t_sch_job WHERE fid = ?", jobId);
    }

    /** Starts the scheduler on the session's database: due plans run now, the others at their time. */
    public static synchronized void start() {
        if (timer != null) {
            timer.shutdownNow();
        }
        TIMERS.clear();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "scheduler");
            thread.setDaemon(true);
            return thread;
        });
        Store.update("CREATE TABLE IF NOT EXISTS t_sch_job (fid VARCHAR PRIMARY KEY, fnumber VARCHAR, ftaskclass VARCHAR,"
            + " fparams VARCHAR)");
        Store.update("CREATE TABLE IF NOT EXISTS t_sch_plan (fid VARCHAR PRIMARY KEY, fjobid VARCHAR, fstarttime BIGINT)");
        for (Row plan : DB.queryDataSet("sch", DBRoute.base, "SELECT fid, fstarttime FROM t_sch_plan", new Object[0])) {
            long start = Long.parseLong(plan.getString("fstarttime"));
            if (start <= System.currentTimeMillis()) {
                run(plan.getString("fid"));
            } else {
                time(plan.getString("fid"), start);
            }
        }
    }

    /** Runs the plan at its start time by the clock (the timer may wake a little early). */
    private static void time(String planId, long start) {
        long delay = Math.max(0, start - System.currentTimeMillis());
        TIMERS.put(planId, timer.schedule(() -> {
            if (System.currentTimeMillis() < start) {
                time(planId, start);
            } else {
                run(planId);
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    /** Runs the plan's job, if the plan is still there, then ends the plan. */
    private static synchronized void run(String planId) {
        TIMERS.remove(planId);
        for (Row job : DB.queryDataSet("sch", DBRoute.base, "SELECT j.ftaskclass, j.fparams FROM t_sch_plan p"
            + " JOIN t_sch_job j ON j.fid = p.fjobid WHERE p.fid = ?", new Object[] {planId})) {
            try {
                AbstractTask task = (AbstractTask) Host.newInstance(job.getString("ftaskclass"));
                task.execute(RequestContext.get(), JSON.parseObject(job.getString("fparams")));
            } catch (RuntimeException e) {
                LOGGER.error("plan {} failed", planId, e);
            }
            Store.update("DELETE FROM t_sch_plan WHERE fid = ?", planId);
        }
    }
}
