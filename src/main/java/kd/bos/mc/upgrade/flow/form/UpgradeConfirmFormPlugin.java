/*
 * Shows an upgrade confirmation dialog and hands the user's choice back to the parent view as a
 * JSON-serialized ConfirmResult. When the dialog opens, afterCreateNewData copies the type, title,
 * optional subtitle and content from the show parameters into the model and the labels. Each
 * button click is routed by control key. The upgrade and close buttons build a confirm or cancel
 * result for the stored type and then close the dialog. The more button opens a modal details form
 * for the environment id that was passed in.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.upgrade.entity.confirm.ConfirmResult;

/**
 * 确认升级插件
 */
public class UpgradeConfirmFormPlugin extends AbstractFormPlugin {

    private static final String BTN_UPGRADE = "btn_upgrade";
    private static final String BTN_CLOSE = "btn_close";
    private static final String BTN_MORE = "btn_more";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_UPGRADE, BTN_CLOSE, BTN_MORE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The type is copied into the model because confirmUpgrade and cancelUpgrade read it back
        // from the model, not from the show parameters.
        this.getModel().setValue("type", parameter.getCustomParam("type"));
        this.setTitle(parameter);
        this.setSubTitle(parameter);
        this.setContents(parameter);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case BTN_UPGRADE:
                this.confirmUpgrade();
                break;
            case BTN_CLOSE:
                this.cancelUpgrade();
                break;
            case BTN_MORE:
                this.showDetails();
                break;
            default:
                break;
        }
    }

    private void setTitle(FormShowParameter parameter) {
        Label title = this.getControl("title");
        title.setText((String) parameter.getCustomParam("title"));
    }

    private void setSubTitle(FormShowParameter parameter) {
        Label subTitle = this.getControl("sub_title");
        String message = (String) parameter.getCustomParam("sub_title");
        // A blank or missing subtitle hides the label instead of showing it empty.
        if (StringUtils.isBlank(message)) {
            this.getView().setVisible(Boolean.FALSE, "sub_title");
        } else {
            this.getView().setVisible(Boolean.TRUE, "sub_title");
            subTitle.setText(message);
        }
    }

    private void setContents(FormShowParameter parameter) {
        Object contents = parameter.getCustomParam("content");
        if (contents == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Each list entry is followed by a line separator, so the text ends with one. A single
        // string is cleaned by extractMessage instead.
        if (contents instanceof List) {
            List<String> list = (List<String>) contents;
            for (String text : list) {
                builder.append(text).append(System.lineSeparator());
            }
        } else {
            builder.append(extractMessage((String) contents));
        }
        this.getModel().setValue("content", builder.toString());
        // This is a reference comparison, so the more button stays visible only when hasMore is
        // the Boolean.TRUE instance. Any other value hides it, including null.
        if (Boolean.TRUE != parameter.getCustomParam("hasMore")) {
            this.getView().setVisible(Boolean.FALSE, "btn_more");
        }
    }

    private void confirmUpgrade() {
        String type = (String) this.getModel().getValue("type");
        ConfirmResult result = ConfirmResult.confirm(type);
        this.close(result);
    }

    private void cancelUpgrade() {
        String type = (String) this.getModel().getValue("type");
        ConfirmResult result = ConfirmResult.cancel(type);
        this.close(result);
    }

    // 显示明细
    private void showDetails() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_comfirm_details");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The cast unboxes the parameter, so the caller must have put a non-null long envId into
        // the dialog's show parameters.
        long envId = (long) this.getView().getFormShowParameter().getCustomParam("envId");
        parameter.setCustomParam("envId", envId);
        this.getView().showForm(parameter);
    }

    private void close(ConfirmResult result) {
        // The result is returned before the view closes, so the parent receives it along with the
        // close.
        this.getView().returnDataToParent(JSON.toJSONString(result));
        this.getView().close();
    }

    //  从弹框参数中提取消息
    private String extractMessage(String message) {
        // If the string starts with '>', it is returned unchanged. If it has no '>', the substring
        // below starts at 0 and the whole string is split.
        int index = message.indexOf('>');
        if (index == 0) {
            return message;
        }
        String[] lines = StringUtils.substring(message, message.indexOf('>') + 1).split("<br/>");
        StringBuilder builder = new StringBuilder();
        builder.append(lines[0]);
        // The loop stops before the last segment. For example, "p>a<br/>b<br/>c" splits into a, b
        // and c and yields "a", a line separator, then "b".
        for (int i = 1; i < lines.length - 1; i++) {
            builder.append(System.lineSeparator());
            builder.append(lines[i]);
        }
        return builder.toString();
    }


}
