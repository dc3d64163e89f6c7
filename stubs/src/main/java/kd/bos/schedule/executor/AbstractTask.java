// Stand-in for the host platform's contract of a scheduled task: the scheduler creates it by its class name and runs
// it with its job's parameters; a task may feed data back to the job form that runs it.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    protected void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    /** The data the task fed back, or null. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
