/*
 * Form for the light data warehouse built on the database-connection form. After a save operation
 * it writes a success or failure log entry naming the record. Changing the database type clears
 * the instance name.
 */
package kd.bos.mc.resource;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mc.utils.Tools;

/**
 * 轻数仓后台实体表单插件
 **/
public class DataWarehouseFormPlugin extends DbConnectionFormPlugin {

    //操作编码
    private static final String OP_SAVE = "save";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (!OP_SAVE.equals(args.getOperateKey())) {
            return;
        }
        //保存
        String name = ((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue();
        if (args.getOperationResult().isSuccess()) {
            Tools.addLog("mc_data_warehouse_entity", ResManager.loadKDString("保存", "DataWarehouseFormPlugin_0", "bos-mc-formplugin"), String.format(ResManager.loadKDString("轻数仓[%s]保存成功。", "DataWarehouseFormPlugin_3", "bos-mc-formplugin"), name));
        } else {
            Tools.addLog("mc_data_warehouse_entity", ResManager.loadKDString("保存", "DataWarehouseFormPlugin_0", "bos-mc-formplugin"), String.format(ResManager.loadKDString("轻数仓[%s]保存失败。", "DataWarehouseFormPlugin_4", "bos-mc-formplugin"), name));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent's handling runs before the reset below.
        super.propertyChanged(e);
        if ("dbtype".equals(e.getProperty().getName())) {
            // An instance name entered for one database type is not carried over to another.
            this.getModel().setValue("instancename", "");
        }
    }
}
