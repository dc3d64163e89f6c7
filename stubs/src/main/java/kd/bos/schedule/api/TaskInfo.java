// Stand-in for the host platform's state of a job's task, as a job form hands it back when it closes: whether the
// task has ended and the data it fed back (JSON), none when it failed.
package kd.bos.schedule.api;

public class TaskInfo {
    private boolean taskEnd;
    private String data;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
