/*
 * Server-side save hook for database connection records. Before the save transaction starts, it
 * builds the ip field of clustered connections from their entry rows. It then runs
 * DbConnectionFormPlugin.validate on each valid entity and cancels the whole operation with a
 * message on the first failure. When the transaction begins, it passes the entities to
 * MCAduitLog.saveOpBuffer with a field list chosen by entity type; only mc_dbconnection_entity
 * adds iscluster. Both hooks act only on the save operation key.
 */
package kd.bos.mc.resource;

import java.net.UnknownHostException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.auditlog.MCAduitLog;

public class DbConnectionSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (!"save".equals(e.getOperationKey())) {
            return;
        }
        List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
        // Every valid entity is normalized and tested; the first failure cancels the save.
        for (ExtendedDataEntity form : forms) {
            DynamicObject data = form.getDataEntity();
            boolean isCluster = data.getBoolean("iscluster");
            if (isCluster) {
                DynamicObjectCollection urls = data.getDynamicObjectCollection("entryentity");
                // For a cluster, the address rows in entryentity are converted and joined into one
                // string stored in ip. Validation and the audit log then see the combined address.
                data.set("ip", MCDBAddress.toString(MCDBAddress.convert(urls)));
            }

            try {
                // A false result from validate becomes a checked Exception, so it lands in the
                // generic catch below, where its message becomes the cancel reason.
                if (!DbConnectionFormPlugin.validate(data, true)) {
                    throw new Exception(ResManager.loadKDString("连接失败，详情请查看MC操作日志。", "DbConnectionSavePlugin_0", "bos-mc-formplugin", new Object[0]));
                }
            } catch (RuntimeException | UnknownHostException exp) {
                // Runtime failures and unresolvable hosts are both reported as a badly formatted
                // address. The label is the database one for mc_dbconnection_entity and the other
                // localized label for any other entity type.
                String name = data.getDataEntityType().getName();
                String desc = "mc_dbconnection_entity".equals(name) ? ResManager.loadKDString("数据库", "DbConnectionSavePlugin_1", "bos-mc-formplugin", new Object[0]) : ResManager.loadKDString("轻数仓", "DbConnectionSavePlugin_2", "bos-mc-formplugin", new Object[0]);
                e.setCancelMessage(String.format(ResManager.loadKDString("%s服务地址格式不正确，请检查。", "DbConnectionSavePlugin_3", "bos-mc-formplugin", new Object[0]), desc));
                e.setCancel(true);
                // Returning here ends the loop, so entities after the failing one are not
                // validated.
                return;
            } catch (Exception ex) {
                e.setCancelMessage(ex.getMessage());
                e.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!"save".equals(e.getOperationKey())) {
            return;
        }
        DynamicObject[] entities = e.getDataEntities();
        // An empty batch returns early, which also keeps entities[0] below within bounds.
        if (entities.length == 0) {
            return;
        }

        // Only the first entity's type is read, and that field list is applied to the whole batch.
        String entityName = entities[0].getDataEntityType().getName();
        if ("mc_dbconnection_entity".equals(entityName)) {
            MCAduitLog.saveOpBuffer(entities, new String[]{"name", "dbtype", "ip", "port", "username", "password", "instancename", "iscluster"});
        } else {
            MCAduitLog.saveOpBuffer(entities, new String[]{"name", "dbtype", "ip", "port", "username", "password", "instancename"});
        }
    }
}
