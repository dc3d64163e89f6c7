// Stand-in for the host platform's operation service helper: runs an entity's operation on data entities through the
// operation service, as the form would but without the form's events.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.FormMeta;
import kd.bos.runner.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        FormMeta meta = FormMeta.require(entityNumber);
        OperationResult result = new OperationResult();
        Operations.execute(meta, operationKey, meta.getOperationType(operationKey), dataEntities, result);
        return result;
    }
}
