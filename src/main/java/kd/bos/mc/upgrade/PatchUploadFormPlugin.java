/*
 * Form plugin that turns files uploaded through the attachment panel into patches for the
 * environment named by the env_id custom parameter. After each client upload, every attachment map
 * is handed to an Upload obtained from UploadFactory, with AttachmentUploadAdapter as the pointcut
 * that drives a progress mask from 20 to 80 percent and then a success message. Failures hide the
 * mask, mark the attachment with status "error" and show the message. Results reported by the
 * client as the "uploadResultOfCommon" event are checked for errors too, and closing the form
 * always returns "reload" to the parent.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.implement.Upload;
import kd.bos.mc.upload.implement.UploadFactory;
import kd.bos.mc.utils.UploadUtils;

import org.slf4j.Logger;

/**
 * 补丁上传表单插件
 */
public class PatchUploadFormPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Shared by AttachmentUploadAdapter.exceptionCaught to log the cause before it is rethrown.
     */
    private static final Logger logger = LoggerBuilder.getLogger(PatchUploadFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent e) {
        Object[] attachments = e.getUrls();
        // No URLs means no files to process, so the method returns before touching any Upload.
        if (attachments == null) {
            return;
        }
        for (Object attachment : attachments) {
            @SuppressWarnings("unchecked")
            Map<String, Object> patch = (Map<String, Object>) attachment;
            patch.put("visible", "0001");
            // String.valueOf turns a missing key into the text "null" rather than a null
            // reference.
            String fileName = String.valueOf(patch.get("name"));
            String url = String.valueOf(patch.get("url"));

            // try-with-resources closes each Upload after its file, whether execute succeeds or
            // not; exceptions from UploadFactory.get or close are not caught here and leave the
            // loop.
            try (Upload upload = UploadFactory.get(envId(), url)) {
                // A new adapter per file keeps progress and success messages tied to that file's
                // name.
                AttachmentUploadAdapter handler = new AttachmentUploadAdapter(this.getView(), fileName);
                try {
                    upload.execute(handler);
                } catch (Throwable ex) {
                    this.getView().hideLoading();
                    patch.put("status", "error");
                    String msg = ex.getMessage();
                    this.getView().showErrorNotification(msg);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Every close, successful or not, sends "reload" back to the parent view.
        this.getView().returnDataToParent("reload");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Only this event with non-blank arguments is handled; e.g.
        // {"status":"error","name":"a.zip","description":"bad format"} produces a message naming
        // a.zip with reason "bad format", while any other status is ignored.
        if (StringUtils.equals(eventName, "uploadResultOfCommon") && StringUtils.isNotBlank(eventArgs)) {
            JSONObject result = JSON.parseObject(eventArgs);
            //上传失败，弹出异常提示
            if (StringUtils.equals(result.getString("status"), "error")) {
                this.getView().hideLoading();
                String msg = String.format(
                        ResManager.loadKDString("文件[%1$s]上传失败: %2$s。", "PatchUploadFormPlugin_0", "bos-mc-formplugin", new Object[0]),
                        result.getString("name"),
                        result.getString("description")
                );
                this.getView().showErrorNotification(msg);
            }
        }
    }

    private long envId() {
        // env_id must be a numeric String; a missing value makes parseLong throw
        // NumberFormatException, and a non-String value fails the cast.
        return Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("env_id"));
    }

    /**
     * 上传前置/后置逻辑
     */
    public static class AttachmentUploadAdapter implements Upload.Pointcut {

        protected final IFormView view;
        protected final String fileName;

        public AttachmentUploadAdapter(IFormView view, String fileName) {
            this.view = view;
            this.fileName = fileName;
        }

        @Override
        public void beforeParsePatchContext() {
            view.showProgressLoading(
                    ResManager.getLocaleString(String.format("开始解析[%s]补丁描述文件...", fileName), "PatchUploadFormPlugin_1", "bos-mc-formplugin"), 20
            );
        }

        @Override
        public void beforeValidatePatchContent() {
            view.showProgressLoading(ResManager.getLocaleString(String.format("开始校验[%s]补丁内容...", fileName), "PatchUploadFormPlugin_2", "bos-mc-formplugin"), 40
            );
        }

        @Override
        public void beforeUploadToPatchWarehouse() {
            view.showProgressLoading(ResManager.getLocaleString(String.format("开始上传补丁[%s]至服务端...", fileName), "PatchUploadFormPlugin_3", "bos-mc-formplugin"), 60
            );
        }

        @Override
        public void beforeUpdateReleaseFile() {
            view.showProgressLoading(ResManager.getLocaleString(String.format("开始注册[%s]补丁信息到补丁仓库描述文件...", fileName), "PatchUploadFormPlugin_4", "bos-mc-formplugin"), 80);
        }

        @Override
        public void afterUpload() {
            // The mask is hidden before the success notice, which is shown with a display time of
            // 1500.
            view.hideLoading();
            view.showSuccessNotification(
                    ResManager.loadKDString(String.format("补丁[%s]上传成功。", fileName), "PatchUploadFormPlugin_5", "bos-mc-formplugin", new Object[0]), 1500
            );
        }

        @Override
        public void exceptionCaught(Throwable throwable) {
            // The cause is logged, then rethrown as UploadException with a message built from the
            // throwable and file name; if it reaches afterUpload's catch, that message is what the
            // user sees.
            logger.error("upload patch failure.", throwable);
            throw new UploadException(UploadUtils.uploadExceptionAnalysis(throwable, fileName));
        }
    }
}
