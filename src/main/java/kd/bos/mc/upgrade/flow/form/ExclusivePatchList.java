/*
 * Lists the exclusive patches passed to the form as a JSON array in the custom parameter
 * "exclusivePatches", and checks the rows the user selects. getPatches parses that parameter again
 * on every event. Row indexes from list events can therefore be used directly as positions in the
 * array, which is the same order ExclusivePatchListDataProvider uses for its rows. A valid
 * selection is saved to the page cache as "selectPatches". Expanding a "ptcm" row loads its PTC
 * list into the shared cache that PtcModuleFormPlugin reads. The "detail" operation opens a
 * patch-detail form for the current row.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.form.field.events.ListExpandListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mc.common.utils.FormUtil;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.pojo.PatchDetail;
import kd.bos.mc.utils.CacheMCData;
import kd.bos.mc.xml.seppkg.ptc.PtcList;

public class ExclusivePatchList extends AbstractFormPlugin
        implements CreateListDataProviderListener, ListExpandListener, SelectRowsEventListener, CreateListColumnsListener {

    @Override
    public void initialize() {
        super.initialize();
        // The other callbacks in this class fire only because this plugin registers itself here on
        // the "list" control for data provision, row expansion, selection changes and column
        // creation.
        BillList list = getControl("list");
        list.addCreateListDataProviderListener(this);
        list.addListExpandListener(this);
        list.addSelectRowsListener(this);
        list.addCreateListColumnsListener(this);
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs e) {
        // The cast to ListColumn assumes the "type" column is a plain list column. The hover tip
        // tells PTC, a single exclusive patch, apart from PTCM, several exclusive patches merged
        // into one package.
        IListColumn listColumn = e.getListColumn("type");
        Tips tips = new Tips();
        tips.setType("text");
        tips.setTitle(null);
        tips.setContent(ResManager.getLocaleString("PTC：专属补丁\r\nPTCM：多个专属补丁合并成一个补丁包", "ExclusivePatchList_2", "bos-mc-formplugin"));
        tips.setLink(false);
        tips.setTriggerType("hover");
        ((ListColumn) listColumn).setCtlTips(tips);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormUtil.hideListSetting(getView(), "list");
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
        List<JSONObject> patches = getPatches();
        // Rows come from the in-memory patch array rather than a database query.
        e.setListDataProvider(new ExclusivePatchListDataProvider(patches));
    }

    @Override
    public void expandClick(ListExpandEvent e) {
        List<JSONObject> patches = getPatches();
        // The expanded row index is used as a position in the patch array.
        int index = e.getRowIndex();
        JSONObject patch = patches.get(index);
        String type = patch.getString("type");
        // For any type other than "ptcm", ptcList stays null and that null is stored. This
        // replaces whatever an earlier expand cached under the same key.
        PtcList ptcList = null;
        if (StringUtils.equals(type, "ptcm")) {
            String path = patch.getString("path");
            ptcList = PatchXmlUtil.loadPtcList(path);
        }
        CacheMCData.setAttribute("mc_exclusive_patch", "ptcList", SerializationUtils.toJsonString(ptcList));
    }

    @Override
    public void selectRowsChange(SelectRowsEvent e) {
        List<JSONObject> patches = getPatches();
        List<Integer> newRows = e.getNewRows();
        // Collects the distinct types of the new selection. For example, rows of types "ptc" and
        // "ptcm" give size 2 and are rejected. Two "ptcm" rows give size 1 but two rows and are
        // also rejected. Two "ptc" rows are accepted.
        Set<String> types = new HashSet<>(1);
        List<JSONObject> selectPatches = new ArrayList<>(newRows.size());
        for (Integer row : newRows) {
            JSONObject patch = patches.get(row);
            String type = patch.getString("type");
            types.add(type);
            selectPatches.add(patch);
        }
        // The event source is the list control, and it is cast so the selection can be cleared
        // when rejected.
        BillList list = (BillList) e.getSource();
        int size = types.size();
        if (size > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持同时升级PTCM和PTC。",
                    "ExclusivePatchList_0", "bos-mc-formplugin"));
            list.clearSelection();
            return;
        }
        if (size == 1) {
            String type = types.iterator().next();
            if (StringUtils.equals(type, "ptcm") && newRows.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("不支持同时升级多个PTCM。",
                        "ExclusivePatchList_1", "bos-mc-formplugin"));
                list.clearSelection();
                return;
            }
        }
        // Only accepted selections reach this line, including an empty one, which caches "[]". A
        // rejected selection returns early, so the previously cached value stays.
        getPageCache().put("selectPatches", SerializationUtils.toJsonString(selectPatches));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (StringUtils.equals(e.getOperateKey(), "detail")) {
            BillList list = getControl("list");
            // The row key of the current selected row is used as the index into the patch array.
            int index = list.getCurrentSelectedRowInfo().getRowKey();
            List<JSONObject> patches = getPatches();
            JSONObject patch = patches.get(index);
            String path = patch.getString("path");
            PatchDetail detail = PatchXmlUtil.createSepPatchDetail(path);
            FormShowParameter parameter = PatchXmlUtil.createPatchDetailFp(detail);
            getView().showForm(parameter);
        }
    }

    private List<JSONObject> getPatches() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The parameter object is turned into text and parsed back by fastjson, so each call
        // returns fresh JSONObject instances.
        String param = String.valueOf(customParams.getOrDefault("exclusivePatches", null));
        return JSON.parseArray(param, JSONObject.class);
    }
}
