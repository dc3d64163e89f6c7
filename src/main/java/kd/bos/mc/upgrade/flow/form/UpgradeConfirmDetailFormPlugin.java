/*
 * Shows an upgrade confirmation in an entry grid. The JSON in the parent view's
 * "paramConfirmMessage" parameter is parsed into UpgradeConfirm. Its type goes into the model, and
 * each content item becomes a row with sequence, code, state and message. After binding, the type
 * controls the operation column: environment-intercept types hide the whole column, while the two
 * validation types hide the export button on rows whose name is not one of the exportable validate
 * types. The "export" operation writes the current row's message to a file for download and shows
 * the text instead if that fails.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.utils.FileDownloadUtil;
import kd.bos.mc.service.UpgradeRecordService;
import kd.bos.mc.upgrade.entity.confirm.ConfirmContent;
import kd.bos.mc.upgrade.entity.confirm.UpgradeConfirm;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.servicehelper.TimeServiceHelper;

public class UpgradeConfirmDetailFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = getView().getParentView();
        String operationResult = (String) parentView.getFormShowParameter().getCustomParam("paramConfirmMessage");
        // Each missing piece returns early. A blank parameter or unparsable JSON leaves "type"
        // unset, and no contents leaves the grid untouched.
        if (StringUtils.isBlank(operationResult)) return;
        UpgradeConfirm confirm = JSON.parseObject(operationResult, UpgradeConfirm.class);
        if (confirm == null) return;
        getModel().setValue("type", confirm.getType());
        List<ConfirmContent> contents = confirm.getContents();
        if (contents == null || contents.isEmpty()) return;
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entity");
        entryEntities.clear();
        // Sequence numbers start at 1, and setVisible uses them to find each row's grid index.
        int seq = 1;
        for (ConfirmContent content : contents) {
            DynamicObject entryEntity = entryEntities.addNew();
            entryEntity.set("seq", seq++);
            entryEntity.set("name", content.getCode());
            entryEntity.set("state", content.getState());
            entryEntity.set("message_tag", content.getMessage());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String type = (String) getModel().getValue("type");
        // Types not listed here leave the operation column as it is.
        switch (type) {
            case "EnvInterceptDc":
            case "EnvInterceptApp":
                // 环境拦截时隐藏整个操作列
                getView().setVisible(Boolean.FALSE, "op");
                break;
            case "WarnValidate":
            case "RecordValidate":
                setVisible();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (StringUtils.equals(operateKey, "export")) {
            export();
        }
    }

    private void export() {
        int index = getModel().getEntryCurrentRowIndex("entity");
        // For example, name "A" with timestamp T gives "A_T.txt".
        String fileName = getModel().getValue("name", index) + "_" + TimeServiceHelper.getTimeStamp() + ".txt";
        String str = (String) getModel().getValue("message_tag", index);
        // Keeps the text from the newline after the first full-width colon followed by a line
        // break, so the result starts with that newline. If the marker is absent, indexOf returns
        // -1 and the whole message is kept.
        str = str.substring(str.indexOf("：\n") + 1);
        File file = null;
        try {
            // The environment id is read from this view's own parameters and must be a Long.
            long clusterId = (long) getView().getFormShowParameter().getCustomParam("envId");
            file = UpgradeRecordService.exportList(fileName, str, clusterId);
            FileDownloadUtil.download(getView(), file, str);
        } catch (Exception ex) {
            // On any failure the text is shown instead of downloaded. The temp file, which is
            // still null if the export itself failed, is then passed for deletion.
            FileDownloadUtil.showDetail(getView(), fileName, str);
            FileDownloadUtil.deleteTempFile(file);
        }
    }

    /**
     * 隐藏不可导出日志的升级内容行的“导出”按钮
     */
    private void setVisible() {
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entity");
        if (entryEntities == null || entryEntities.isEmpty()) {
            return;
        }
        EntryGrid entryGrid = getControl("entity");
        // Only the "export" item is hidden. Rows whose name passes isRecordValidate keep it.
        List<String> opeIds = new ArrayList<>();
        opeIds.add("export");
        for (DynamicObject entryEntity : entryEntities) {
            String type = entryEntity.getString("name");
            if (isRecordValidate(type)) {
                continue;
            }
            int seq = entryEntity.getInt("seq");
            // Sequence 1 maps to grid index 0, and Math.max keeps the index from going below 0
            // when the sequence is 0.
            int index = Math.max(seq - 1, 0);
            entryGrid.hideOperateItems("op", index, opeIds);
        }
    }

    /**
     * 判断可以导出日志的升级内容
     *
     * @param type 升级内容
     * @return true-是
     */
    private boolean isRecordValidate(String type) {
        // A row counts as exportable when its name equals the name of the ValidateType built from
        // 17, 18 or 19.
        return StringUtils.equals(type, new ValidateType(17).getName()) ||
                StringUtils.equals(type, new ValidateType(18).getName()) ||
                StringUtils.equals(type, new ValidateType(19).getName());
    }
}
