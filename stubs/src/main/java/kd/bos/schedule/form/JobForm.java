// Stand-in for the host platform's job form: it runs a job's task at once, in process, as the user who dispatched it,
// printing "[job] <caption> ..." as it starts and ends; then the form closes and its callback hears the task's state
// ({"taskinfo": TaskInfo as JSON}: ended, with the data the task fed back, none when it failed).
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        FormView form = (FormView) view;
        form.print("[job] " + info.getCaption() + " started");
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setTaskEnd(true);
        try {
            AbstractTask task = (AbstractTask) Host.newInstance(info.getJobInfo().getTaskClassname());
            task.execute(RequestContext.get(), info.getJobInfo().getParams());
            taskInfo.setData(task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData()));
            form.print("[job] " + info.getCaption() + " ended " + taskInfo.getData());
        } catch (RuntimeException e) {
            form.print("[job] " + info.getCaption() + " failed: " + e.getMessage());
        }
        CloseCallBack callBack = info.getCloseCallBack();
        if (callBack != null) {
            Map<String, Object> returnData = Collections.singletonMap("taskinfo", JSON.toJSONString(taskInfo));
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }
}
