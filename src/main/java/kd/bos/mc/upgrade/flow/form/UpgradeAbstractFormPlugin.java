/*
 * Base plugin for upgrade-step panels shown inside a parent view. On new data it copies the ids
 * from the custom parameters into the model, sets the title, arrow icon, border, content
 * visibility and progress through UpgradeExecution, and then calls the subclass hook. The icon
 * class is stored in the page cache and acts as the fold state: "kdfont kdfont-bottom" shows the
 * content panel, while "kdfont kdfont-right" shows the border instead. Clicking the "vector" icon
 * switches the state and records this page's id in the parent cache entry "notExpand", which is
 * shared by panels of the same parent.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.upgrade.flow.service.UpgradeExecution;

public abstract class UpgradeAbstractFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Order matters: the model is filled first, then the controls, and the subclass hook runs
        // last so it can rely on both.
        bindData(customParams);
        initializeControl(customParams);
        initialize(customParams);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long updateId = (long) getModel().getValue("updateid");
        String processCode = (String) getModel().getValue("code");
        // Builds the log link from the bound model values. For example, updateId 5 and code "abc"
        // give "mcLogDetail.html?updateId=5&processCode=abc".
        String url = String.format("mcLogDetail.html?updateId=%s&processCode=%s", updateId, processCode);
        Hyperlink link = getControl("link_detail");
        link.setUrl(url);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Vector vector = getControl("vector");
        vector.addClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        if (StringUtils.equals("vector", key)) {
            Vector vector = (Vector) ctrl;
            vectorSwitch(vector);
        }
    }

    /**
     * Subclass hook that receives the same custom parameters after the base has bound the model
     * and controls.
     */
    public abstract void initialize(Map<String, Object> customParams);

    private void bindData(Map<String, Object> customParams) {
        // Missing ids default to 0 and a missing code to "". Present values must be Long and
        // String for the casts to succeed.
        long updateId = (long) customParams.getOrDefault("updateId", 0L);
        long envId = (long) customParams.getOrDefault("envId", 0L);
        String code = (String) customParams.getOrDefault("progressCode", "");
        getModel().setValue("updateid", updateId);
        getModel().setValue("envid", envId);
        getModel().setValue("code", code);
    }

    private void initializeControl(Map<String, Object> customParams) {
        String step = (String) customParams.get("updateStep");
        Label label = getControl("lbl_title");
        label.setText(step);
        UpgradeExecution execution = new UpgradeExecution(getView());
        String kdFont = (String) customParams.get("fontClass");
        Vector vector = getControl("vector");
        vector.setFontClass(kdFont);
        execution.showPanelBorder(StringUtils.equals(kdFont, "kdfont kdfont-right"));
        // The icon class is cached so that vectorSwitch can read the current state on later
        // clicks.
        getPageCache().put("kdfont", kdFont);
        getView().setVisible(StringUtils.equals(kdFont, "kdfont kdfont-bottom"), "pnl_content");
        long updateId = (long) customParams.getOrDefault("updateId", 0L);
        // "updateInfo" must be present as a JSONObject. Its status, elapsed time and progress
        // drive the progress display.
        JSONObject segment = (JSONObject) customParams.get("updateInfo");
        String status = segment.getString("status");
        long consumingTime = execution.getConsumingTime(segment);
        String progress = execution.getProgress(segment, updateId);
        execution.refreshProgress(status, consumingTime, progress);
    }

    private void vectorSwitch(Vector vector) {
        String kdFont = getPageCache().get("kdfont");
        UpgradeExecution execution = new UpgradeExecution(getView());
        Set<String> notExpandItem = getNotExpandItem();
        String pageId = getView().getPageId();
        // Any other cached icon class leaves the state and icon unchanged.
        switch (kdFont) {
            case "kdfont kdfont-bottom":
                // The parent cache keeps the page ids of panels expanded by hand, which
                // UpgradeExecution.foldPanel leaves open. Folding from the bottom icon removes this
                // page, and expanding from the right icon adds it.
                notExpandItem.remove(pageId);
                execution.bottomToRight(vector);
                break;
            case "kdfont kdfont-right":
                notExpandItem.add(pageId);
                execution.rightToBottom(vector);
                break;
        }
        // The set is written back after every click, even when it did not change.
        updateNotExpandItem(notExpandItem);
    }

    private void updateNotExpandItem(Set<String> notExpandItem) {
        IPageCache cache = getParentCache();
        // The entry is stored as a comma-joined string. HashSet order is not kept, so the stored
        // order may vary.
        cache.put("notExpand", String.join(",", notExpandItem));
    }

    private Set<String> getNotExpandItem() {
        IPageCache cache = getParentCache();
        String value = cache.get("notExpand");
        // A blank or missing entry means no page ids. Otherwise the string is split on commas.
        if (StringUtils.isBlank(value)) return new HashSet<>();
        return new HashSet<>(Arrays.asList(value.split(",")));
    }

    private IPageCache getParentCache() {
        IFormView parentView = getView().getParentView();
        // The cache belongs to the parent view, so every panel with the same parent reads and
        // writes the same "notExpand" entry.
        return parentView.getService(IPageCache.class);
    }
}
