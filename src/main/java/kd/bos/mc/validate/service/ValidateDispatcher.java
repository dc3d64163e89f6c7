package kd.bos.mc.validate.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The validation tasks of upgrades (mc_validate_task, table t_mc_validate_record): each row of a task's
 * validate_detail (t_mc_validate_detail) is a job, one check, which ValidateActuator runs and writes its state,
 * time taken (ms), description, full description (description_tag), solution and finish time to. A task is
 * finished by its worst job: an error (D), else a failure (C), else a warning (E), else success (A).
 */
public class ValidateDispatcher {
    private static final String TASK = "mc_validate_task";
    private static final String DETAIL = "t_mc_validate_detail";

    /** Saves a new task with its jobs, not run; its id. */
    public static long dispatchTask(DynamicObject validateTask) {
        validateTask.set("status", ValidateStatus.NOT_RUN.getCode());
        validateTask.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {validateTask});
        return validateTask.getLong("id");
    }

    /** The task's jobs by category. */
    public static Map<String, List<ValidateJob>> queryValidateJobs(long taskId) {
        return group(rows("fid = ?", taskId));
    }

    /** The jobs of the ids, by category. */
    public static Map<String, List<ValidateJob>> queryValidateJobs(List<Long> jobIds) {
        return group(rows(in(jobIds)));
    }

    public static int getTaskProgress(long taskId) {
        return progress(rows("fid = ?", taskId));
    }

    public static int getTaskProgress(List<Long> jobIds) {
        return progress(rows(in(jobIds)));
    }

    /** The jobs done: "result", a line "check：state" each, and their "count". */
    public static Map<String, String> queryCompleteValidateJobs(long taskId) {
        return complete(rows("fid = ?", taskId));
    }

    public static Map<String, String> queryCompleteValidateJobs(List<Long> jobIds) {
        return complete(rows(in(jobIds)));
    }

    /** Whether the task has finished (or was stopped). */
    public static boolean checkTaskStatus(long taskId) {
        return ValidateStatus.COMPLETE_STATUS.contains(task(taskId).getString("status"));
    }

    /** Finishes the task by its jobs' states, with the time it took. */
    public static void finishValidateTask(long taskId) {
        DynamicObject task = task(taskId);
        List<String> states = task.getDynamicObjectCollection("validate_detail").stream()
            .map(r -> r.getString("state")).collect(Collectors.toList());
        ValidateStatus status = ValidateStatus.SUCCESS;
        for (ValidateStatus worse : new ValidateStatus[] {ValidateStatus.WARNING, ValidateStatus.FAILED,
            ValidateStatus.ERROR}) {
            status = states.contains(worse.getCode()) ? worse : status;
        }
        end(task, status.getCode());
    }

    /** Stops the task: the jobs not done end in error, and so does the task. */
    public static void stopValidateTask(long taskId) {
        String stopped = ResManager.loadKDString("执行中断。", "ValidateDispatcher_0", "bos-mc-formplugin");
        DB.execute(DBRoute.base, "UPDATE " + DETAIL + " SET fstate = ?, fdescription = ?, fdescription_tag = ? "
            + "WHERE fid = ? AND fstate NOT IN ('A', 'E', 'C', 'D')", ValidateStatus.ERROR.getCode(), stopped, stopped,
            taskId);
        end(task(taskId), ValidateStatus.ERROR.getCode());
    }

    public static void updateValidateState(long taskId, String statusCode) {
        DynamicObject task = task(taskId);
        task.set("status", statusCode);
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    /** Links the task to the upgrade run it was made for. */
    public static void updateUpdateId(long taskId, long updateId) {
        DynamicObject task = task(taskId);
        task.set("updateid", updateId);
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    /** Sets the task's failed and errored jobs to run again; their ids. */
    public static List<Long> resetValidateJobs(long taskId) {
        return reset(taskId, " AND fstate IN ('C', 'D')");
    }

    /** Sets all the task's jobs to run again; their ids. */
    public static List<Long> resetAllValidateJobs(long taskId) {
        return reset(taskId, "");
    }

    private static List<Long> reset(long taskId, String condition) {
        List<Long> ids = rows("fid = ?" + condition, taskId).stream().map(r -> r.getLong("fentryid"))
            .collect(Collectors.toList());
        if (!ids.isEmpty()) {
            DB.execute(DBRoute.base, "UPDATE " + DETAIL + " SET fstate = ? WHERE " + in(ids),
                ValidateStatus.NOT_RUN.getCode());
            DynamicObject task = task(taskId);
            task.set("status", ValidateStatus.NOT_RUN.getCode());
            task.set("starttime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {task});
        }
        return ids;
    }

    private static void end(DynamicObject task, String status) {
        Date start = task.getDate("starttime");
        task.set("status", status);
        task.set("totaltime", start == null ? 0L : System.currentTimeMillis() - start.getTime());
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    private static DynamicObject task(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, TASK);
    }

    private static String in(List<Long> ids) {
        return "fentryid IN (" + (ids.isEmpty() ? "0" : ids.stream().map(String::valueOf)
            .collect(Collectors.joining(","))) + ")";
    }

    private static List<Row> rows(String where, Object... params) {
        List<Row> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("validateJobs", DBRoute.base, "SELECT fentryid, fid, fcategorynumber, "
            + "ftypenumber, ftype, fstate FROM " + DETAIL + " WHERE " + where + " ORDER BY fseq", params)) {
            ds.forEach(rows::add);
        }
        return rows;
    }

    private static Map<String, List<ValidateJob>> group(List<Row> rows) {
        Map<String, List<ValidateJob>> jobs = new LinkedHashMap<>();
        rows.forEach(r -> jobs.computeIfAbsent(r.getString("fcategorynumber"), c -> new ArrayList<>())
            .add(new ValidateJob(r.getLong("fentryid"), r.getLong("fid"), r.getString("ftypenumber"))));
        return jobs;
    }

    private static boolean done(Row row) {
        return ValidateStatus.COMPLETE_STATUS.contains(row.getString("fstate"));
    }

    private static int progress(List<Row> rows) {
        return rows.isEmpty() ? 100 : (int) (rows.stream().filter(ValidateDispatcher::done).count() * 100 / rows.size());
    }

    private static Map<String, String> complete(List<Row> rows) {
        List<Row> done = rows.stream().filter(ValidateDispatcher::done).collect(Collectors.toList());
        Map<String, String> info = new HashMap<>();
        info.put("result", done.stream().map(r -> r.getString("ftype") + "：" + ValidateStatus.getStatus(
            r.getString("fstate"))).collect(Collectors.joining("\n")));
        info.put("count", String.valueOf(done.size()));
        return info;
    }
}
