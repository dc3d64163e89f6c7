/*
 * Consumes a queued database-creation task: it checks that the body is a pending task, loads the
 * task record, finds the data center, creates its databases and then synchronizes the data center.
 * Progress and outcome go into the task record through setProgressMessage, setSuccess and
 * setFailed. These share two instance fields: `data`, the loaded record, and `logs`, a JSON object
 * with a "logs" array and a "description" entry. Each of the three saves the record. Bodies that
 * are not tasks are acked, while already-consumed tasks and unknown data centers are denied. Once
 * the create step has run, the message is acked whatever the outcome.
 */
package kd.bos.mc.datacenter.async;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.main.ErrorCodeEnum;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataBaseTaskService;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.tenant.SyncDataCenterUpdater;
import kd.bos.mc.utils.DbExecHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class ExecuteDataBaseConsumer implements MessageConsumer {

    private DynamicObject data;
    private JSONObject logs = new JSONObject();

    private static final String LOG_KEY_DESC = "description";

    private final static Logger LOGGER = LoggerBuilder.getLogger(ExecuteDataBaseConsumer.class);

    @Override
    public void onMessage(Object body, String msgid, boolean duplicated, MessageAcker acker) {
        LOGGER.info("ExecuteDataBaseConsumer " + ResManager.loadKDString("开始消费建库任务消息", "ExecuteDataBaseConsumer_6",
                "bos-mc-formplugin", new Object[0]));
        // A body of any other type is acked and dropped, before any task record is loaded or
        // written.
        if (!(body instanceof DataBaseTask)) {
            LOGGER.error(ResManager.loadKDString("传入的参数对象不是执行建库任务。", "ExecuteDataBaseConsumer_7",
                    "bos-mc-formplugin", new Object[0]));
            acker.ack(msgid);
            return;
        }

        DataBaseTask task = (DataBaseTask) body;
        Long taskId = task.getId();
        // Only tasks whose status is "0" go on; any other status is denied without touching the
        // record.
        if (!"0".equals(task.getStatus())) {
            LOGGER.info(ResManager.loadKDString("任务[{}]已经消费过，不在重复消费", "ExecuteDataBaseConsumer_14",
                    "bos-mc-formplugin", new Object[0]), taskId);
            acker.deny(msgid);
            return;
        }
        // The record must be loaded before createDataBases runs, because the progress callback and
        // setSuccess/setFailed all write into `data` and save it.
        data = DataBaseTaskService.get(taskId);
        LOGGER.info(String.format(ResManager.loadKDString("建库任务[%s]消息开始消费", "ExecuteDataBaseConsumer_15",
                "bos-mc-formplugin", new Object[0]), taskId));

        Long dataCenterId = task.getDataCenterId();
        DataCenter dc = DataCenterService.getDataCenterById(dataCenterId);
        // Returning here leaves the task record unchanged, since nothing has been written to it
        // yet.
        if (dc == null) {
            LOGGER.info(ResManager.loadKDString("建库任务异常，数据中心[{}]信息不存在", "ExecuteDataBaseConsumer_4",
                    "bos-mc-formplugin", new Object[0]), dataCenterId);
            acker.deny(msgid);
            return;
        }

        List<DataBase> dbs = dc.getDataBaseList();
        // Each database's exist flag is refreshed from DbExecHelper.dbExistsIgnoredFailed before
        // creation, so createDataBases works on the current state.
        dbs.forEach(db -> db.setExist(DbExecHelper.dbExistsIgnoredFailed(db)));

        // Resets the progress array; setProgressMessage appends to it, and setSuccess/setFailed
        // save it next to the description.
        logs.put("logs", new JSONArray());
        boolean success = false;
        try {
            LOGGER.info(ResManager.loadKDString("任务[{}]开始执行建库", "ExecuteDataBaseConsumer_5", "bos-mc-formplugin",
                    new Object[0]), taskId);
            // Each progress message from the creation step goes through setProgressMessage, which
            // appends it and saves the record at once.
            DbExecHelper.createDataBases(dbs, this::setProgressMessage, null);
            Tools.addLog("mc_datacenter_entity",
                    ResManager.loadKDString("保存", "ExecuteDataBaseConsumer_0", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("数据中心[%s]调用接口提交建库成功", "ExecuteDataBaseConsumer_1",
                            "bos-mc-formplugin", new Object[0]), dataCenterId));
            success = true;
            setSuccess();
        } catch (Exception e) {
            setFailed(ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error(String.format(ResManager.loadKDString("任务[%d]执行建库失败", "ExecuteDataBaseConsumer_8",
                    "bos-mc-formplugin", new Object[0]), taskId), e);
        }

        // By this point creation has failed and setFailed has stored the stack trace, so the
        // message is acked and synchronization is skipped.
        if (!success) {
            LOGGER.info(ResManager.loadKDString("建库任务执行已失败，无法执行同步数据中心", "ExecuteDataBaseConsumer_9",
                    "bos-mc-formplugin", new Object[0]));
            acker.ack(msgid);
            return;
        }

        try {
            LOGGER.info(ResManager.loadKDString("任务[{}]执行建库成功，开始同步数据中心", "ExecuteDataBaseConsumer_10",
                    "bos-mc-formplugin", new Object[0]), taskId);
            // Synchronization runs only after creation succeeded. On success the data center is
            // flagged as synchronized and the record is marked successful again.
            SyncDataCenterUpdater.synchronizeDataCenter(dc, false, false);
            Tools.addLog("mc_datacenter_entity",
                    ResManager.loadKDString("保存", "ExecuteDataBaseConsumer_0", "bos-mc-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("数据中心[%s]调用接口同步成功", "ExecuteDataBaseConsumer_2",
                            "bos-mc-formplugin", new Object[0]), dataCenterId));
            DataCenterService.updateHasSynchronized(dc.getCenterId(), CommonUtils.getBooleanValue(true));
            setSuccess();
        } catch (Exception e) {
            // A sync failure replaces the success description with the stack trace and marks the
            // task failed, even though the databases were created.
            setFailed(ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error(String.format(ResManager.loadKDString("任务[%d]执行同步数据中心失败", "ExecuteDataBaseConsumer_12",
                    "bos-mc-formplugin", new Object[0]), taskId), e);
        } finally {
            LOGGER.info(ResManager.loadKDString("任务[{}]结束消费", "ExecuteDataBaseConsumer_13", "bos-mc-formplugin",
                    new Object[0]), taskId);
            // In finally, so the message is acked whether synchronization succeeded or threw.
            acker.ack(msgid);
        }
    }

    /**
     * Appends one message and saves the whole accumulated JSON with status "3". A run with n
     * progress messages therefore saves the record n times before the final status.
     */
    private void setProgressMessage(String message) {
        JSONArray items = logs.getJSONArray("logs");
        items.add(message);
        data.set("exelogs_tag", logs.toJSONString());
        data.set("exelogs", "302");
        data.set("exestatus", "3");
        SaveServiceHelper.save(new DynamicObject[] { data });
    }

    /**
     * Stores the stack trace as the description, sets status "2" and stamps consumetime. The
     * progress array written so far is kept in the saved JSON.
     */
    private void setFailed(String description) {
        logs.put(LOG_KEY_DESC, description);
        data.set("exelogs_tag", logs.toJSONString());
        data.set("exelogs", String.valueOf(ErrorCodeEnum.FAILED.getValue()));
        data.set("exestatus", "2"); // 执行失败
        data.set("consumetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { data });
    }

    /**
     * Writes the localized success text as the description, sets status "1" and stamps
     * consumetime. When called twice, the second call overwrites the first timestamp.
     */
    private void setSuccess() {
        logs.put(LOG_KEY_DESC, ResManager.loadKDString("建库任务已成功执行",
                "ExecuteDataBaseConsumer_3", "bos-mc-formplugin", new Object[0]));
        data.set("exelogs_tag", logs.toJSONString());
        data.set("exelogs", String.valueOf(ErrorCodeEnum.SUCCESS.getValue()));
        data.set("exestatus", "1"); // 执行结束
        data.set("consumetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { data });
    }
}
