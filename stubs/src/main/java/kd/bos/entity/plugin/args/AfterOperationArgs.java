// Stand-in for the host platform's arguments of the event after an operation's transaction.
package kd.bos.entity.plugin.args;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return Arrays.stream(dataEntities).map(ExtendedDataEntity::new).collect(Collectors.toList());
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
