package kd.bos.mc.upgrade.entity.confirm;

/**
 * What the upgrade's confirm dialog hands back: "confirm" (go on with the upgrade) or "cancel", for the kind of
 * findings it showed.
 */
public class ConfirmResult {
    private String result;
    private String type;

    public static ConfirmResult confirm(String type) {
        return of("confirm", type);
    }

    public static ConfirmResult cancel(String type) {
        return of("cancel", type);
    }

    private static ConfirmResult of(String result, String type) {
        ConfirmResult confirmResult = new ConfirmResult();
        confirmResult.result = result;
        confirmResult.type = type;
        return confirmResult;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
