package kd.bos.mc.upgrade.entity.validate;

/**
 * One check of a validation task to run: a row of its validate_detail (id), by the check's number.
 */
public class ValidateJob {
    private final long id;
    private final long taskId;
    private final String typeNumber;

    public ValidateJob(long id, long taskId, String typeNumber) {
        this.id = id;
        this.taskId = taskId;
        this.typeNumber = typeNumber;
    }

    public long getId() {
        return id;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getTypeNumber() {
        return typeNumber;
    }
}
