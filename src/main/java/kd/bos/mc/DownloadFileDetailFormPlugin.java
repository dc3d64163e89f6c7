/*
 * Fills the detail form from the parameters it was opened with: the "suffix" value goes into a
 * label, and the "detail" value is wrapped in a div that wraps long text and scrolls vertically
 * before being set into an Html control.
 */
package kd.bos.mc;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DownloadFileDetailFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing key gives "txt", but a key stored with a null value becomes the text "null"
        // through String.valueOf.
        String suffix = String.valueOf(customParams.getOrDefault("suffix","txt"));
        Label label = this.getControl("lbl_suffix");
        label.setText(suffix);

        String detail = String.valueOf(customParams.getOrDefault("detail",""));
        String content = "<div style=\"white-space:normal; word-break:break-all;overflow-x:hidden;overflow-y:auto;\">"+detail+"</div>";
        Html html = this.getControl("html_detail");
        html.setConent(content);
    }


}
