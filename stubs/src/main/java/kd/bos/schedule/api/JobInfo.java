// Stand-in for the host platform's scheduled job: a task class run with parameters as a user.
package kd.bos.schedule.api;

import java.util.Map;

/**
 * Holds a scheduled job's settings; the job type, concurrency, run-by user and enabled flag can be
 * set but have no getters here.
 */
public class JobInfo {
    private String number;
    private String name;
    private JobType jobType;
    private Map<String, Object> params;
    private String taskClassname;
    private boolean runConcurrently;
    private long runByUserId;
    private boolean enable;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
