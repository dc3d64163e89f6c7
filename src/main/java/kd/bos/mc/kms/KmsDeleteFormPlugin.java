/*
 * Form plugin for scheduling deletion of a master key: the user picks a number of days from 7 to
 * 90, or a delete time, and saving creates a one-off scheduler job and plan that runs
 * KmsDeleteTask for the key. The key record's note holds the jobId and planId of its current
 * schedule, so each save first removes the schedule recorded there and then creates a fresh one.
 * The save runs in a new transaction that is rolled back when scheduling or saving throws. On
 * success the parent view is notified and the dialog closes.
 */
package kd.bos.mc.kms;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 密钥计划删除
 */
public class KmsDeleteFormPlugin extends AbstractFormPlugin {

    /** 增加按钮 */
    private static final String BUTTON_PLUS = "plus";
    /** 减少按钮 */
    private static final String BUTTON_SUBTRACT = "subtract";
    /** 保存按钮 */
    private static final String BUTTON_SAVE = "save";

    /** 计划天字段 */
    private static final String FIELD_PLAN = "plan";

    /** 计划删除时间字段 */
    private static final String FIELD_DELETE_TIME = "deletetime";

    /** 天数最小值 */
    private static final int DAY_MIN = 7;
    /** 天数最大值 */
    private static final int DAY_MAX = 90;

    private static final Logger LOGGER = LoggerBuilder.getLogger(KmsDeleteFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
       this.addClickListeners(new String[]{BUTTON_PLUS, BUTTON_SUBTRACT});
       this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void click(EventObject evt) {
        // Every click clamps the plan days into 7..90, even for keys other than plus and subtract;
        // for example 90 plus one becomes 91 and is clamped back to 90, and 7 minus one is raised
        // back to 7.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Integer value = (Integer) this.getModel().getValue(FIELD_PLAN);
        switch (key) {
            case BUTTON_PLUS:
                value++;
                break;
            case BUTTON_SUBTRACT:
                value--;
                break;
            default:
                break;
        }

        if (value < DAY_MIN) {
            value = DAY_MIN;
        }

        if (value > DAY_MAX) {
            value = DAY_MAX;
        }

        this.getModel().setValue(FIELD_PLAN, value);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        if (!BUTTON_SAVE.equals(key)) {
            return;
        }

        Integer day = (Integer) this.getModel().getValue(FIELD_PLAN);
        // Out-of-range days stop the save with a tip before any transaction is opened.
        if (day < DAY_MIN || day > DAY_MAX) {
            String msg = String.format(ResManager.loadKDString("请调整计划删除的时间范围，可选%1$s-%2$s天。", "KmsDeleteFormPlugin_0", "bos-mc-formplugin", new Object[0]), DAY_MIN, DAY_MAX);
            this.getView().showTipNotification(msg);
            return;
        }

        // requiresNew runs this work in its own transaction; an exception from planToDelete marks
        // it for rollback, shows a generic error and logs the cause.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                planToDelete(day);
            } catch (Exception ex) {
                handle.markRollback();
                String msg = ResManager.loadKDString("计划删除任务启动失败，详情请查看日志。", "KmsDeleteFormPlugin_5", "bos-mc-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                LOGGER.error("plan to delete kms failed", ex);
            }
        }
    }

    /**
     * 计划删除密钥
     *
     * @param day 计划删除的天
     */
    private void planToDelete(Integer day) {
        long now = System.currentTimeMillis();
        // A filled deletetime field takes precedence over the day count; otherwise the time is now
        // plus DateUtils.getDayTimestamp(day).
        long deleteTime = now + DateUtils.getDayTimestamp(day);
        Object dt = this.getModel().getValue(FIELD_DELETE_TIME);
        if (Objects.nonNull(dt)) {
            deleteTime = ((Date)dt).getTime();
        }

        // The key id comes from the custom parameter id; if KmsService finds no record, an error
        // is shown and the method returns without throwing, so nothing is scheduled or saved and
        // no rollback is marked.
        long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        // 拿最新的mc_kms_entity信息
        DynamicObject kms = KmsService.getKms4Save(id);
        if (Objects.isNull(kms)) {
            this.getView().showErrorNotification(ResManager.loadKDString("密钥信息不存在，请重新执行计划删除操作。", "KmsDeleteFormPlugin_1", "bos-mc-formplugin", new Object[0]));
            return;
        }

        // 先删除历史计划删除调度器
        deleteHistoryPlan(kms.getString("note"));

        // 新建计划删除调度器
        JSONObject rs = planToDelete(kms.getLong("id"), deleteTime);

        // 计划删除调度器信息
        String jsonStr = rs.toJSONString();
        LOGGER.info(ResManager.loadKDString("已创建主密钥计划删除调度：", "KmsDeleteFormPlugin_2", "bos-mc-formplugin", new Object[0]) + "{}", jsonStr);
        // 将计划删除的时间保存到db中
        kms.set(FIELD_DELETE_TIME, deleteTime);
        // The note stores the new jobId and planId JSON, so a later save can find and remove this
        // schedule through deleteHistoryPlan.
        kms.set("note", jsonStr);
        // key状态设置为计划删除
        kms.set("keystatus", String.valueOf(KmsCmkStatus.DELETED.getStatus()));
        SaveServiceHelper.save(new DynamicObject[]{kms});

        IFormView parentView = this.getView().getParentView();
        // Logging, the success message and closing happen only when a parent view exists; without
        // one the record is still saved but the dialog stays open.
        if (Objects.nonNull(parentView)) {
            // 插入一条日志
            String msg = String.format(ResManager.loadKDString("密钥[%s]执行计划删除成功！", "KmsDeleteFormPlugin_3", "bos-mc-formplugin", new Object[0]), kms.get("name"));
            Tools.addLog("mc_kms_entity", ResManager.loadKDString("计划删除", "KmsDeleteFormPlugin_4", "bos-mc-formplugin", new Object[0]), msg);
            parentView.showSuccessNotification(msg);
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    /**
     * 计划删除密钥
     *
     * @param cmkId           主密钥id
     * @param deleteTimeStamp 删除的日期时间戳
     */
    private static JSONObject planToDelete(long cmkId, long deleteTimeStamp) {
        // 创建计划删除调度任务
        Map<String, Object> params = new HashMap<>();
        params.put("id", cmkId);

        JobDispatcherProxy proxy = new JobDispatcherProxy();
        JobInfo job = new JobInfo();
        // Job number and name both derive from the key id, for example id 42 gives delete_kms_42;
        // the job runs as the current request user and receives the id in its params.
        String number = "delete_kms_" + cmkId;
        job.setNumber(number);
        job.setName(number);
        job.setJobType(JobType.BIZ);
        job.setParams(params);
        job.setTaskClassname(KmsDeleteTask.class.getName());
        job.setRunConcurrently(true);
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setEnable(true);
        String jobId = proxy.createJob(job);

        // 指定时间执行一次
        PlanInfo plan = new PlanInfo();
        plan.setJobId(jobId);
        plan.setNumber(job.getNumber());
        plan.setName(job.getName());
        plan.setRepeatMode(RepeatModeEnum.NONE);
        plan.setEnable(true);

        // Start and end time are both the delete time and the repeat mode is NONE, so the plan
        // fires once at that moment.
        Calendar deleteTime = Calendar.getInstance();
        deleteTime.setTimeInMillis(deleteTimeStamp);
        plan.setStartTime(deleteTime);
        plan.setEndTime(deleteTime);
        String planId = proxy.createPlan(plan);

        // The returned jobId and planId pair is the format deleteHistoryPlan parses back from the
        // note.
        JSONObject rs = new JSONObject();
        rs.put("jobId", jobId);
        rs.put("planId", planId);
        return rs;
    }

    /**
     * 删除历史密钥计划删除调度
     * @param planInfo 计划信息
     */
    private static void deleteHistoryPlan(String planInfo) {
        if (StringUtils.isEmpty(planInfo)) {
            return;
        }

        // An empty or unparsable note means there is no earlier schedule to remove, so the method
        // returns quietly instead of failing the save.
        JSONObject plan = null;
        try {
            plan = JSONObject.parseObject(planInfo);
        } catch (Exception e) {
            // ignore
        }

        if (null == plan) {
            return;
        }

        JobDispatcherProxy proxy = new JobDispatcherProxy();
        // 删除历史调度任务
        String planId = plan.getString("planId");
        // The plan is deleted before the job it refers to.
        proxy.deletePlan(planId);

        String jobId = plan.getString("jobId");
        proxy.deleteJob(jobId);
    }
}
