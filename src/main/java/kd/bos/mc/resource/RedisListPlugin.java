/*
 * Guards deletion of Redis connection records from the list view. Before a delete it allows only
 * one selected row, and it refuses the delete if any environment uses that record as its algo,
 * cache or session Redis. After a successful delete it writes an operation log naming the deleted
 * record.
 */
package kd.bos.mc.resource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class RedisListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // redis删除前检查使用关系
        Object source = args.getSource();
        if (source instanceof Delete) {
            // 检查环境集群中使用关系
            Delete op = (Delete) source;
            ListSelectedRowCollection listSelectedData = op.getListSelectedData();
            // More than one selected row cancels the whole delete rather than deleting some rows.
            if (listSelectedData.size() > 1) {
                getView().showErrorNotification(ResManager.loadKDString("暂不支持删除多条Redis信息。",
                        "RedisListPlugin_0", "bos-mc-formplugin"));
                args.setCancel(true);
                return;
            }
            // 单条Redis信息删除，检查使用关系
            long id = (Long) listSelectedData.get(0).getPrimaryKeyValue();
            String name = listSelectedData.get(0).getName();
            // Loads only the number field of environments that reference this id; the or filters
            // combine, so a match in any one of the three Redis fields counts.
            DynamicObject[] envs = BusinessDataServiceHelper.load("mc_environment_entity", "number",
                    new QFilter[]{new QFilter("redisalgo", "=", id)
                            .or(new QFilter("rediscache", "=", id)
                            .or(new QFilter("redissession", "=", id)))});
            // Builds a list with a trailing comma, for example "ENV1,ENV2,", which removeEnd trims
            // to "ENV1,ENV2".
            StringBuilder usedEnvs = new StringBuilder();
            for (DynamicObject env : envs) {
                usedEnvs.append(env.getString("number")).append(',');
            }
            String msg = usedEnvs.toString();
            // A non-empty list means at least one environment uses this record, so the delete is
            // cancelled and their numbers are shown with the record name.
            if (StringUtils.isNotEmpty(msg)) {
                msg = org.apache.commons.lang3.StringUtils.removeEnd(msg, ",");
                getView().showErrorNotification(String.format(ResManager.loadKDString("已有集群 [%1$s] 关联此Redis信息 [%2$s]，不可删除。",
                                "RedisListPlugin_1", "bos-mc-formplugin"), msg, name));
                args.setCancel(true);
            }
        }
    }

    /**
     * 删除后记录日志
     * @param afterDoOperationEventArgs 操作后参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        Object source = afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Logs only for a Delete whose result is non-null and successful; the name comes from the
        // first selected row, which beforeDoOperation limits to one.
        if (source instanceof Delete && operationResult != null && operationResult.isSuccess()) {
            Delete op = (Delete) source;
            ListSelectedRowCollection listSelectedData = op.getListSelectedData();
            String name = listSelectedData.get(0).getName();
            Tools.addLog("mc_redis_entity",
                    ResManager.loadKDString("删除", "RedisListPlugin_2", "bos-mc-formplugin"),
                    String.format(ResManager.loadKDString("删除 [%s] 成功", "RedisListPlugin_3", "bos-mc-formplugin"), name));
        }
    }
}
