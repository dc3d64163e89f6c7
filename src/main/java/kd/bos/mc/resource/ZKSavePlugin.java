/*
 * Guards and follows up saves and deletes of ZooKeeper connection records. Before the save
 * transaction, each valid record is checked by ZKFormPlugin.validate, and a failure cancels the
 * operation with a message. Inside the transaction, both save and delete are written to the audit
 * log with the connection fields. After a save, the result is logged through Tools.addLog, and the
 * record's url, root path and credentials are copied onto every environment that references it.
 */
package kd.bos.mc.resource;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ZKSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        if ("save".equals(args.getOperationKey())) {
            List<ExtendedDataEntity> forms = args.getValidExtDataEntities();
            // Every valid entity is checked; the first failure cancels the save.
            for (ExtendedDataEntity form : forms) {
                try {
                    if (!ZKFormPlugin.validate(form.getDataEntity(), true)) {
                        args.setCancelMessage(ResManager.loadKDString("连接失败，请检查zk地址格式以及zk服务是否可用。", "ZKSavePlugin_0", "bos-mc-formplugin"));
                        args.setCancel(true);
                    }
                } catch (UnknownHostException e) {
                    args.setCancelMessage(ResManager.loadKDString("请检查ZooKeeper服务地址格式是否正确。", "ZKSavePlugin_1", "bos-mc-formplugin"));
                    args.setCancel(true);
                } catch (IOException ex) {
                    args.setCancelMessage(String.format(ResManager.loadKDString("ZooKeeper服务连接失败：%s。", "ZKSavePlugin_2", "bos-mc-formplugin"), ex.getMessage()));
                    args.setCancel(true);
                } catch (Exception e) {
                    args.setCancelMessage(e.getMessage());
                    args.setCancel(true);
                }
                if (args.isCancel()) {
                    return;
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 日志记录
        switch (e.getOperationKey()) {
            case "save":
                // Save and delete pass the same six field names, so the audit records of both
                // operations cover the same fields.
                MCAduitLog.saveOp(e.getDataEntities(),
                        new String[]{"name", "url", "rootpath", "version", "username", "password"});
                break;
            case "delete":
                MCAduitLog.delOp(e.getDataEntities(),
                        new String[]{"name", "url", "rootpath", "version", "username", "password"});
                break;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        switch (e.getOperationKey()) {
            case "save":
                List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
                // Only the first selected row is read, both for the log text and for the
                // environment sync.
                ExtendedDataEntity selectedRow = selectedRows.get(0);

                boolean result = getOperationResult().isSuccess();
                // The name field holds a localized value; when the field is null, name stays null
                // and the log text reads "zookeeper [null]" followed by the result.
                String name = Optional.ofNullable(selectedRow.getValue("name"))
                        .map(u -> ((OrmLocaleValue) u).getLocaleValue()).orElse(null);
                String msg = result ? ResManager.loadKDString("保存成功。", "ZKSavePlugin_3",
                        "bos-mc-formplugin") : ResManager.loadKDString("保存失败。", "ZKSavePlugin_4",
                        "bos-mc-formplugin");
                Tools.addLog("mc_zookeeper_entity",
                        ResManager.loadKDString("保存", "ZKSavePlugin_5", "bos-mc-formplugin"),
                        "zookeeper [" + name + "] " + msg);

                // 同步环境中使用该 zookeeper 的环境
                // zk 基本信息
                long id = (long) selectedRow.getBillPkId();
                String url = (String) selectedRow.getValue("url");
                String rootpath = (String) selectedRow.getValue("rootpath");
                String username = (String) selectedRow.getValue("username");
                String passwd = (String) selectedRow.getValue("password");

                // Only environments whose zookeeper reference equals this record's primary key are
                // loaded, and only the four zk columns overwritten below are fetched; the cast of
                // getBillPkId to long above needs a Long.
                DynamicObject[] envs =
                        BusinessDataServiceHelper.load("mc_environment_entity", "zkurl,zkrootpath,zkusername,zkpassword",
                                new QFilter[]{new QFilter("zookeeper", "=", id)});
                // The same four values are copied onto every loaded environment; with no matching
                // environment the array is empty and the save below writes nothing.
                for (DynamicObject env : envs) {
                    env.set("zkurl", url);
                    env.set("zkrootpath", rootpath);
                    env.set("zkusername", username);
                    env.set("zkpassword", passwd);
                }
                SaveServiceHelper.save(envs);
                break;
            // Delete needs no follow-up here; its audit entry was already written in
            // beginOperationTransaction.
            case "delete":
                break;
        }
    }
}
