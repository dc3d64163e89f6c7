/*
 * Supplies list rows for the "mc_exclusive_patch" entity from an in-memory list of patch JSON
 * objects instead of a query. getData ignores the paging arguments and returns every patch on each
 * call. It also sets both counts to the total, so the list shows all rows in their list order.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.list.ListDataProvider;

class ExclusivePatchListDataProvider extends ListDataProvider {

    /**
     * The list is held by reference and is read only inside getData.
     */
    private final List<JSONObject> patches;

    public ExclusivePatchListDataProvider(List<JSONObject> patches) {
        this.patches = patches;
    }

    @Override
    public DynamicObjectCollection getData(int startRowIndex, int pageSize) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("mc_exclusive_patch");
        DynamicObjectCollection data = new DynamicObjectCollection(entityType, null);
        for (JSONObject patch : patches) {
            DynamicObject datum = data.addNew();
            datum.set("name", patch.getString("name"));
            datum.set("isv", patch.getString("isv"));
            datum.set("product_name", patch.getString("productName"));
            datum.set("type", patch.getString("type"));
            datum.set("time", patch.getDate("modifyTime"));
            datum.set("version", patch.getString("ver"));
            datum.set("depend", patch.getString("dependOn"));
            // Each patch must carry a boolean "needUpgrade". It maps to status "1" when true and
            // "0" when false.
            boolean needUpgrade = (boolean) patch.get("needUpgrade");
            datum.set("status", needUpgrade ? "1" : "0");
        }
        int size = data.size();
        // The data count and the bill count both equal the number of patches, which keeps the list
        // from offering further pages.
        getQueryResult().setDataCount(size);
        getQueryResult().setBillDataCount(size);
        getQueryResult().setCollection(data);
        return data;
    }
}
