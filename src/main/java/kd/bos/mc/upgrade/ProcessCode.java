package kd.bos.mc.upgrade;

/**
 * The segments of an upgrade run, by the code its status log gives each: the data centres' upgrade, the restart of
 * the cluster's services that the user does by hand, and the restart of the management centre after its own
 * upgrade.
 */
public enum ProcessCode {
    DATACNETER_UPDATE("datacenterUpdate"),
    TIPS_RESTART("tipsRestart"),
    SELF_RESTART("selfRestart");

    private final String processCode;

    ProcessCode(String processCode) {
        this.processCode = processCode;
    }

    public String getProcessCode() {
        return processCode;
    }
}
