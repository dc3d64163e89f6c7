/*
 * Plugin for the validation record form. After data loads, it formats the header's total time and
 * each detail row's cost time, copies description into the "desc" column and refreshes both views.
 * After binding, it colours the header status, and grid binding colours each row's state cell by
 * its state. Clicking a row's "desc" link opens that row's description_tag text in a modal
 * large-text form.
 */
package kd.bos.mc.upgrade.flow.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.validate.service.ValidatorHelper;

/**
 * 校验记录界面插件
 */
public class UpgradeValidateRecordEdit extends AbstractBillPlugIn
        implements HyperLinkClickListener, EntryGridBindDataListener {

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("validate_detail");
        // Both listeners are registered here so that grid binding events and hyperlink clicks
        // reach this plugin.
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.updateData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.updateFieldStyle();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        Object source = e.getSource();
        if (source instanceof EntryGrid) {
            List<RowDataEntity> rows = e.getRows();
            // When there are no rows, setCellStyle is not called at all.
            if (rows == null || rows.isEmpty()) {
                return;
            }
            List<CellStyle> styles = new ArrayList<>(rows.size());
            for (RowDataEntity row : rows) {
                // Each row gets one style that targets only the state column at that row index,
                // with its fore colour chosen from the row's state by ValidatorHelper.
                int index = row.getRowIndex();
                DynamicObject entryEntity = row.getDataEntity();
                String state = entryEntity.getString("state");
                CellStyle style = new CellStyle();
                style.setForeColor(ValidatorHelper.getColorByState(state));
                style.setFieldKey("state");
                style.setRow(index);
                styles.add(style);
            }
            ((EntryGrid) source).setCellStyle(styles);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        // Only clicks on the desc column open the popup; other hyperlinks are ignored.
        if (StringUtils.equals(fieldName, "desc")) {
            int index = e.getRowIndex();
            this.showDesc(index);
        }
    }

    /**
     * 更新校验状态字段的字体颜色
     */
    private void updateFieldStyle() {
        String status = (String) this.getModel().getValue("status");
        // The header status gets its font colour through control metadata under the key fc, using
        // the same state-to-colour mapping as the grid rows.
        String color = ValidatorHelper.getColorByState(status);
        HashMap<String, Object> style = new HashMap<>(1);
        style.put("fc", color);
        this.getView().updateControlMetadata("status", style);
    }

    /**
     * 更新数据
     */
    private void updateData() {
        // The total time is formatted before the empty-entry check, so it still shows when there
        // are no detail rows.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long totalTime = dataEntity.getLong("totaltime");
        dataEntity.set("total_time", CommonUtils.formatTime(totalTime));
        this.getView().updateView("total_time");
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("validate_detail");
        if (entryEntities == null || entryEntities.isEmpty()) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            String desc = entryEntity.getString("description");
            // desc, the clickable column, mirrors description, while the popup reads
            // description_tag instead.
            entryEntity.set("desc", desc);
            long costTime = entryEntity.getLong("costtime");
            entryEntity.set("time", CommonUtils.formatTime(costTime));
        }
        this.getView().updateView("validate_detail");
    }

    private void showDesc(int index) {
        String desc = (String) this.getModel().getValue("description_tag", index);
        // A blank description opens nothing.
        if (StringUtils.isBlank(desc)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_largertextedit");
        parameter.setCaption(ResManager.loadKDString("详细描述", "UpgradeValidateRecordEdit_0", "bos-mc-formplugin"));
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("largeTextValue", desc);
        // The popup opens as a modal in add-new status, with the text passed as largeTextValue and
        // the lock flag set to true.
        parameter.setCustomParam("lock", true);
        this.getView().showForm(parameter);
    }
}
