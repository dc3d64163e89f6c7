/*
 * Holds one confirm-dialog finding as three text fields, filled at once by the static factory or
 * one by one through the setters; nothing checks or defaults them, so an unset field stays null.
 */
package kd.bos.mc.upgrade.entity.confirm;

/**
 * One finding shown in the upgrade's confirm dialog: the check (code), its state and its message.
 */
public class ConfirmContent {
    private String code;
    private String state;
    private String message;

    /**
     * Writes the three fields directly rather than through the setters; null arguments are stored
     * as given, and each call returns a new instance.
     */
    public static ConfirmContent create(String code, String state, String message) {
        ConfirmContent content = new ConfirmContent();
        content.code = code;
        content.state = state;
        content.message = message;
        return content;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
