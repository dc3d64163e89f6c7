/*
 * Server-side operation plugin for light data warehouses. A validator is added for every operation
 * but acts only on delete, reporting an error for each warehouse that a data center uses. At the
 * start of the transaction it writes an audit log of chosen fields for save and delete.
 */
package kd.bos.mc.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;

/**
 * 轻数仓操作插件
 **/
public class DataWarehouseOpPlugin extends AbstractOperationServicePlugIn {

    //删除操作编码
    private static final String OP_DELETE = "delete";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //删除前校验轻数仓是否被引用
        e.addValidator(new DataWarehouseDeleteValidator());
    }

    static class DataWarehouseDeleteValidator extends AbstractValidator {
        @Override
        public void validate() {
            String key = this.getOperateKey();
            if (!OP_DELETE.equals(key)) {
                return;
            }
            ExtendedDataEntity[] entities = this.getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                Long id = (Long) entity.getBillPkId();
                OrmLocaleValue name = (OrmLocaleValue) entity.getDataEntity().get("name");
                List<String> sub = new ArrayList<>(8);
                //查询使用该轻量化数据仓的数据中心
                DynamicObject dc = DataCenterService.getByDataWarehouse(id);
                if (Objects.isNull(dc)) {
                    continue;
                }
                String dcName = dc.getString("name");
                String tenantNumber = TenantService.getNumber(dc.getLong("tenantid"));
                // The bill number is set to the warehouse name so the error is shown against it.
                entity.setBillNo(name.getLocaleValue());
                sub.add(String.format(ResManager.loadKDString("数据中心[%1$s]，所属租户[%2$s]", "DataWarehouseOpPlugin_0", "bos-mc-formplugin"), dcName, tenantNumber));
                // For warehouse W1 used by data center DC of tenant T, the error reads
                // 轻数仓[W1]被引用如下：, then 数据中心[DC]，所属租户[T], each on its own line.
                addErrorMessage(entity, String.format(ResManager.loadKDString("轻数仓[%1$s]被引用如下：\n%2$s\n", "DataWarehouseOpPlugin_1", "bos-mc-formplugin")
                        , name.getLocaleValue(), String.join("\n", sub)));
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        switch (e.getOperationKey()) {
            case "save":
                // Save and delete audit the same field list, password included.
                MCAduitLog.saveOp(e.getDataEntities(), "name", "number", "dbtype", "ip", "port", "password", "instancename");
                break;
            case "delete":
                MCAduitLog.delOp(e.getDataEntities(), "name", "number", "dbtype", "ip", "port", "password", "instancename");
                break;
            // Other operations write no audit log.
            default:
                //不处理
        }
    }
}
