package kd.bos.mc.environment;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The preview of a broadcast of the history (custom param broadcastId): its title and its message as the pages
 * show it.
 */
public class PreviewBroadcastMsgPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        Object broadcastId = this.getView().getFormShowParameter().getCustomParam("broadcastId");
        DynamicObject broadcast = BusinessDataServiceHelper.loadSingle(broadcastId, "broadcast_history");
        if (broadcast != null) {
            this.getModel().setValue("title", broadcast.getString("title"));
            ((Html) this.getControl("content")).setConent(broadcast.getString("message"));
        }
    }
}
