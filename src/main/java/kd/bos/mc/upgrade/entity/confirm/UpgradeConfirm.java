/*
 * Holds the findings of one kind as a type string and its list of contents, in a plain bean with a
 * no-argument constructor and setters.
 */
package kd.bos.mc.upgrade.entity.confirm;

import java.util.ArrayList;
import java.util.List;

/**
 * The findings of one kind (WarnValidate, RecordValidate, EnvInterceptDc, EnvInterceptApp) that the upgrade's
 * confirm dialog shows.
 */
public class UpgradeConfirm {
    private String type;
    /**
     * Starts empty so that an instance made by the no-argument constructor returns a list, not
     * null, from getContents.
     */
    private List<ConfirmContent> contents = new ArrayList<>();

    public UpgradeConfirm() {
    }

    public UpgradeConfirm(String type, List<ConfirmContent> contents) {
        this.type = type;
        this.contents = contents;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ConfirmContent> getContents() {
        return contents;
    }

    public void setContents(List<ConfirmContent> contents) {
        this.contents = contents;
    }
}
