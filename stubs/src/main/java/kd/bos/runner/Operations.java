// Host stand-in: the operation service. Runs an operation's validators and service plug-ins around its transaction.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Builds the operation's plug-ins, gives each the shared result and the operation's options as
 * strings, then collects validators from them and drops every entity a validator reports. The
 * before-event runs only when entities remain, and a cancel ends the call. The rest are saved or
 * deleted by type inside a Store transaction. A RuntimeException rolls it back and becomes an
 * error, and after-events still run.
 */
public class Operations {
    public static void execute(FormMeta meta, String opKey, String type, DynamicObject[] entities,
        OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : meta.getOperationPlugins(opKey)) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Host.newInstance(className);
            plugin.setOperationResult(result);
            meta.getOperationOptions(opKey)
                .forEach((name, value) -> plugin.getOption().setVariableValue(name, String.valueOf(value)));
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        List<ExtendedDataEntity> valid = new ArrayList<>();
        Arrays.stream(entities).forEach(d -> valid.add(new ExtendedDataEntity(d)));
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(opKey, valid.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            validator.getErrors().forEach((entity, message) -> {
                result.addError(message);
                valid.remove(entity);
            });
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
        if (!valid.isEmpty()) {
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        }
        if (before.isCancel()) {
            result.addError(before.getCancelMessage());
        }
        if (valid.isEmpty() || before.isCancel()) {
            return;
        }
        entities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        Store.begin();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, entities);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            List<Object> ids = new ArrayList<>();
            for (DynamicObject entity : entities) {
                if ("save".equals(type)) {
                    Store.save(entity);
                }
                ids.add(entity.getPkValue());
            }
            if ("delete".equals(type)) {
                Store.delete(meta.getType(), ids);
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, entities);
            plugins.forEach(p -> p.endOperationTransaction(end));
            Store.end(true);
            result.getSuccessPkIds().addAll(ids);
        } catch (RuntimeException e) {
            Store.end(false);
            result.addError(e.getMessage());
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, entities);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
    }
}
