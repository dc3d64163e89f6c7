/*
 * Shows a large text value in a dialog that may only be opened from a parent page, which supplies
 * the text and options through custom parameters. The text comes from "largeTextValue", and
 * "lock", which defaults to true, makes the dialog read-only. "isShowExport" controls the export
 * button. Confirming returns the edited text to the parent and closes. Export writes the text to a
 * file named after "type" and downloads it, showing the text on the page instead if that fails.
 */
package kd.bos.mc.main;

import java.io.File;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.utils.FileDownloadUtil;
import kd.bos.mc.service.UpgradeRecordService;

/**
 * 大文本编辑页面
 *
 */
public class LargeTextEditPlugin extends AbstractFormPlugin {

    private static final String KEY_AREA = "area";

    private static final String BTN_OK = "btnok";

    private static final String BTN_EXPORT = "btn_export";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A page with no parent page id is cancelled, so the dialog cannot be opened on its own.
        if (e.getFormShowParameter().getParentPageId() == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("本页面作为大文本编辑页面，不能单独打开。", "LargeTextEditPlugin_0", "bos-mc-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(
                BTN_OK,
                BTN_EXPORT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A missing value puts an empty string into the text area.
        Object value = customParams.getOrDefault("largeTextValue", "");
        getModel().setValue(KEY_AREA, value);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 只读
        boolean isLock = (boolean) customParams.getOrDefault("lock", Boolean.TRUE);
        if (isLock) {
            // 直接锁定
            getView().setEnable(Boolean.FALSE, KEY_AREA);
            // The OK button is the only path that returns data, so a locked dialog can only be
            // closed.
            getView().setVisible(Boolean.FALSE, BTN_OK);
            // 关闭的text也改一下
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty("btncancel", "text", ResManager.loadKDString("关闭", "LargeTextEditPlugin_1", "bos-mc-formplugin"));
        }
        // 是否展示导出按钮
        boolean isShowExport = (boolean) customParams.getOrDefault("isShowExport", Boolean.FALSE);
        getView().setVisible(isShowExport, BTN_EXPORT);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case BTN_OK:
                // 当做一个普通控件返回，在父页面中去处理
                Object value = getModel().getValue(KEY_AREA);
                getView().returnDataToParent(value);
                getView().close();
                break;
            case BTN_EXPORT:
                export();
                break;
        }
    }

    private void export() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String type = (String) customParams.getOrDefault("type", "");
        // 无需导出
        if (StringUtils.isBlank(type)) {
            // A blank type means this dialog has nothing to export, so clicking does nothing.
            return;
        }
        String str = String.valueOf(getModel().getValue(KEY_AREA));
        // The text after the first "：" is kept, starting with the newline: "Title：\nabc" gives
        // "\nabc". Without that marker, indexOf gives -1 and the whole text is kept.
        String content = str.substring(str.indexOf("：\n") + 1);
        String fileName = type + ".txt";
        File file = null;
        try {
            // The envId parameter is unboxed to a long, so a missing value throws inside the try
            // and leads to the fallback path.
            long clusterId = (long) getView().getFormShowParameter().getCustomParam("envId");
            // The file is built from the name, the trimmed content and the cluster id before being
            // handed to the download helper.
            file = UpgradeRecordService.exportList(fileName, content, clusterId);
            // 执行下载
            FileDownloadUtil.download(getView(), file, content);
        } catch (Exception ex) {
            // 文件下载失败，显示在页面上
            FileDownloadUtil.showDetail(getView(), fileName, content);
            // 删除
            FileDownloadUtil.deleteTempFile(file);
        }
    }
}
