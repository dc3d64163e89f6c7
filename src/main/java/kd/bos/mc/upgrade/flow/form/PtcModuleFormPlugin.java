/*
 * Fills the "entity" entry grid with the PTC list that ExclusivePatchList.expandClick stores in
 * the shared cache. Before binding, it clears the grid, adds a first row holding localized column
 * titles as plain data, then adds one row per cached Ptc. Because the title row comes first, the
 * PTC rows start at the second grid row, and their "ptc_seq" numbering starts at 1.
 */
package kd.bos.mc.upgrade.flow.form;

import java.util.EventObject;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.CacheMCData;
import kd.bos.mc.xml.seppkg.ptc.Ptc;
import kd.bos.mc.xml.seppkg.ptc.PtcList;

public class PtcModuleFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("entity");
        // Clearing first keeps a repeated bind from adding rows on top of earlier ones. updateView
        // then pushes the rebuilt entries to the client.
        entryEntities.clear();
        setHeader(entryEntities);
        setEntity(entryEntities);
        getView().updateView("entity");
    }

    private void setHeader(DynamicObjectCollection entryEntities) {
        // The title texts are written into the same fields that later hold values, so this row
        // acts as the header.
        DynamicObject headerEntity = entryEntities.addNew();
        headerEntity.set("ptc_seq", ResManager.loadKDString("序号", "PtcModuleFormPlugin_0", "bos-mc-formplugin"));
        headerEntity.set("name", ResManager.loadKDString("补丁包名", "PtcModuleFormPlugin_1", "bos-mc-formplugin"));
        headerEntity.set("isv", ResManager.loadKDString("开发商标识", "PtcModuleFormPlugin_2", "bos-mc-formplugin"));
        headerEntity.set("product_name", ResManager.loadKDString("所属产品", "PtcModuleFormPlugin_3", "bos-mc-formplugin"));
        headerEntity.set("type", ResManager.loadKDString("补丁包类型", "PtcModuleFormPlugin_4", "bos-mc-formplugin"));
        headerEntity.set("version", ResManager.loadKDString("版本号", "PtcModuleFormPlugin_5", "bos-mc-formplugin"));
    }

    private void setEntity(DynamicObjectCollection entryEntities) {
        String content = CacheMCData.getAttribute("mc_exclusive_patch", "ptcList");
        PtcList ptcList = SerializationUtils.fromJsonString(content, PtcList.class);
        // When the cache holds no list, a null list or no items, for example after a non-"ptcm"
        // row was expanded, only the title row remains.
        if (ptcList == null || ptcList.getItems() == null || ptcList.getItems().isEmpty()) {
            return;
        }
        DataEntityPropertyCollection properties = entryEntities.getDynamicObjectType().getProperties();
        // Items come from a TreeSet, so rows and their sequence numbers follow that set's sort
        // order.
        TreeSet<Ptc> data = ptcList.getItems();
        int seq = 1;
        for (Ptc datum : data) {
            DynamicObject entryEntity = entryEntities.addNew();
            properties.get("ptc_seq").setValueFast(entryEntity, seq++);
            String displayName = datum.getDisplayName();
            String version = datum.getVersion();
            // The display part falls back to the version when the display name is blank. For
            // example, nameCN "X" with a blank display name and version "1.0" gives "X_1.0", and
            // with display name "D" it gives "X_D".
            String name = datum.getNameCN() + "_" + (StringUtils.isNotBlank(displayName) ? displayName : version);
            properties.get("name").setValueFast(entryEntity, name);
            // The developer id and the type "PTC" are fixed for every row. The product comes from
            // PatchXmlUtil.getProductOwn applied to the patch name.
            properties.get("isv").setValueFast(entryEntity, "kingdee");
            properties.get("product_name").setValueFast(entryEntity, PatchXmlUtil.getProductOwn(datum.getName()));
            properties.get("type").setValueFast(entryEntity, "PTC");
            properties.get("version").setValueFast(entryEntity, version);
        }
    }
}
