package kd.bos.mc.upgrade.flow.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The panel of one segment of an upgrade run on its detail page (mc_upgrade_dc_card or mc_upgrade_step_table, shown
 * in a container of mc_upgrade_detail): its state, time and progress, and whether it is expanded (arrow "kdfont
 * kdfont-bottom", content shown) or folded (arrow "kdfont kdfont-right", a border instead).
 */
public class UpgradeExecution {
    /** The codes of the segments that upgrade data centres: their panel is a card of the data centres. */
    public static final Collection<String> UPGRADE_DC_STEPS =
        Collections.singletonList(ProcessCode.DATACNETER_UPDATE.getProcessCode());
    private static final String BOTTOM = "kdfont kdfont-bottom";
    private static final String RIGHT = "kdfont kdfont-right";

    private final IFormView view;

    public UpgradeExecution(IFormView view) {
        this.view = view;
    }

    /**
     * How far the segment is, "done/all": of the run's data centres for a data-centre segment, else of its steps;
     * empty for a segment of neither.
     */
    public String getProgress(JSONObject segment, long updateId) {
        int done = 0;
        int all;
        if (UPGRADE_DC_STEPS.contains(segment.getString("processCode"))) {
            DynamicObject run = BusinessDataServiceHelper.loadSingle(updateId, "mc_upgrade_record");
            all = run == null ? 0 : CommonUtils.getIds(run.getString("datacenters")).size();
            JSONObject dcInfo = segment.getJSONObject("dc_info");
            for (String dcId : dcInfo == null ? Collections.<String>emptySet() : dcInfo.keySet()) {
                done += DMStatusEnum.getByName(dcInfo.getJSONObject(dcId).getString("status")).getUltimate() ? 1 : 0;
            }
        } else {
            JSONObject steps = segment.getJSONObject("steps");
            all = steps == null ? 0 : steps.size();
            for (String number : steps == null ? Collections.<String>emptySet() : steps.keySet()) {
                done += DMStatusEnum.getByName(steps.getJSONObject(number).getString("state")).getUltimate() ? 1 : 0;
            }
        }
        return all == 0 ? "" : done + "/" + all;
    }

    /**
     * The time the segment took: for a running one, from its start (processStartTime) to now, else its consumingTime
     * (0 when it has none).
     */
    public long getConsumingTime(JSONObject segment) {
        String start = segment.getString("processStartTime");
        if (SegmentStatusEnum.RUNNING.name().equals(segment.getString("status")) && StringUtils.isNotBlank(start)) {
            return System.currentTimeMillis() - Long.parseLong(start);
        }
        return segment.getLongValue("consumingTime");
    }

    /**
     * Shows the segment's state (in its colour), time and progress on its panel.
     */
    public void refreshProgress(String status, long consumingTime, String progress) {
        SegmentStatusEnum state = SegmentStatusEnum.getByName(status);
        ((Label) view.getControl("lbl_status")).setText(state.getLabel());
        view.updateControlMetadata("lbl_status", Collections.singletonMap("fc", state.getColor()));
        ((Label) view.getControl("lbl_time")).setText(CommonUtils.formatTime(consumingTime));
        ((Label) view.getControl("lbl_progress")).setText(progress);
    }

    /**
     * Draws a border round the folded panel, or none round the expanded one.
     */
    public void showPanelBorder(boolean show) {
        String side = show ? "1px_solid_#e5e5e5" : "0px_solid_#e5e5e5";
        Map<String, Object> border = new HashMap<>(4);
        Arrays.asList("t", "r", "b", "l").forEach(s -> border.put(s, side));
        view.updateControlMetadata("pnl_step", Collections.singletonMap("s", Collections.singletonMap("b", border)));
    }

    /**
     * Folds the panels of the run's other segments on the detail page, all but those the user expanded by hand (the
     * page ids the detail page keeps under "notExpand"), as the segment of this panel starts to run.
     */
    public void foldPanel() {
        IFormView detail = view.getParentView();
        IPageCache cache = detail.getService(IPageCache.class);
        String expanded = cache.get("notExpand");
        Set<String> keep = new HashSet<>(StringUtils.isBlank(expanded) ? Collections.emptyList()
            : Arrays.asList(expanded.split(",")));
        Object updateId = view.getModel().getValue("updateid");
        for (ProcessCode code : ProcessCode.values()) {
            String pageId = cache.get(code.getProcessCode() + "_" + updateId);
            IFormView other = pageId == null || pageId.equals(view.getPageId()) || keep.contains(pageId) ? null
                : detail.getView(pageId);
            if (other != null) {
                new UpgradeExecution(other).bottomToRight(other.getControl("vector"));
            }
        }
    }

    /**
     * Folds the panel: the arrow points right, the content is hidden and a border drawn.
     */
    public void bottomToRight(Vector vector) {
        switchTo(vector, RIGHT);
    }

    /**
     * Expands the panel: the arrow points down and the content shows.
     */
    public void rightToBottom(Vector vector) {
        switchTo(vector, BOTTOM);
    }

    private void switchTo(Vector vector, String kdFont) {
        vector.setFontClass(kdFont);
        view.setVisible(BOTTOM.equals(kdFont), "pnl_content");
        showPanelBorder(RIGHT.equals(kdFont));
        view.getPageCache().put("kdfont", kdFont);
    }
}
