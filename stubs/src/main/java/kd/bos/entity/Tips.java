// Stand-in for the host platform's tip of a control (a list column's hover text).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString content;

    public void setType(String type) {
    }

    public void setTitle(LocaleString title) {
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setLink(boolean link) {
    }

    public void setTriggerType(String triggerType) {
    }
}
