/*
 * List of light data warehouses built on the database-connection list. Before page data is
 * packaged, it loads the full records for the page's ids in one call and fills each row's ip
 * column from the matching record's address. Delete is cancelled for guest users with a message,
 * and after a delete a success or failure log entry is written. itemClick is overridden as empty,
 * so toolbar clicks get no handling here.
 */
package kd.bos.mc.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.service.DataWarehouseService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;

/**
 * 轻量化数据仓插件
 **/
public class DataWarehouseListPlugin extends DbConnectionListPlugin {

    //操作编码
    private static final String OP_DEL = "delete";

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection cols = e.getPageData();
        // The cast expects every primary key on the page to be a Long.
        List<Long> ids = cols.stream().map(DataEntityBase::getPkValue).map(id -> (Long) id).collect(Collectors.toList());
        DynamicObject[] dbs = DataWarehouseService.get4Save(ids);
        // Keyed by id so each row finds its record directly instead of scanning the array.
        Map<Long, DynamicObject> dbMap = new HashMap<>(dbs.length);
        for (DynamicObject db : dbs) {
            dbMap.put(db.getLong("id"), db);
        }
        for (DynamicObject col : cols) {
            long id = (long) col.getPkValue();
            DynamicObject db = dbMap.get(id);
            // Rows with no loaded record keep their existing ip value.
            if (Objects.isNull(db)) {
                continue;
            }
            col.set("ip", MCDBAddress.toString(db));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        if (!OP_DEL.equals(op.getOperateKey())) {
            return;
        }
        //删除前判断当前是否是guest用户
        if (UserUtils.isGuestUser()) {
            //guest用户，不允许删除
            args.setCancelMessage(ResManager.loadKDString("当前用户无该操作权限。", "DataWarehouseListPlugin_0", "bos-mc-formplugin"));
            // The cancel message explains the refusal to the guest.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (!OP_DEL.equals(args.getOperateKey())) {
            return;
        }
        OperationResult or = args.getOperationResult();
        // One log entry covers the whole delete, however many rows were selected.
        if (or.isSuccess()) {
            Tools.addLog("mc_data_warehouse_entity", ResManager.loadKDString("删除", "DataWarehouseListPlugin_1", "bos-mc-formplugin"), ResManager.loadKDString("轻数仓删除成功。", "DataWarehouseListPlugin_2", "bos-mc-formplugin"));
        } else {
            Tools.addLog("mc_data_warehouse_entity", ResManager.loadKDString("删除", "DataWarehouseListPlugin_1", "bos-mc-formplugin"), ResManager.loadKDString("轻数仓删除失败。", "DataWarehouseListPlugin_3", "bos-mc-formplugin"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }
}
