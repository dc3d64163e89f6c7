package kd.bos.mc.main;

/**
 * The result codes of the management centre's tasks, as kept with them (a running task has 302).
 */
public enum ErrorCodeEnum {
    SUCCESS(200), FAILED(500);

    private final int value;

    ErrorCodeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
