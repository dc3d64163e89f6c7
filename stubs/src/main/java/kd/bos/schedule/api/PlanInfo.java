// Stand-in for the host platform's plan of a scheduled job: when it runs.
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {
    private String jobId;
    private String number;
    private String name;
    private RepeatModeEnum repeatMode;
    private boolean enable;
    private Calendar startTime;
    private Calendar endTime;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }
}
