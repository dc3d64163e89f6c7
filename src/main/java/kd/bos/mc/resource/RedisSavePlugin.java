/*
 * Prepares Redis connection records for saving and writes audit and operation logs around save and
 * delete. Before the save transaction, each valid entity first has its password resolved to
 * plaintext and re-encoded. Its name and mode are then checked, and a display connection string is
 * written to "deployinfo". Any exception cancels the whole save with that exception's message.
 * Inside the transaction, saves and deletes are audit-logged with the same fixed field list. After
 * a save, one operation-log entry reports success or failure for the first selected row.
 */
package kd.bos.mc.resource;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.RedisService;
import kd.bos.mc.utils.Tools;

import org.apache.commons.lang3.StringUtils;

public class RedisSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String key = e.getOperationKey();
        switch (key) {
            case "save": {
                List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
                // Every valid entity is processed in turn.
                // Any exception from either step cancels the save and shows its message to the
                // user.
                try {
                    for (ExtendedDataEntity form : forms) {
                        // The primary key is cast to Long and unboxed. A null or non-Long key
                        // throws here, which the catch below turns into a cancelled save.
                        long id = (Long) form.getBillPkId();
                        // The password is handled before the required-field and name checks. A
                        // failing check still cancels the save, so the re-encoded password is
                        // never persisted on its own.
                        processEncryptedDate(form, id);
                        processConnection(form, id);
                    }
                } catch (Exception exp) {
                    e.setCancelMessage(exp.getMessage());
                    e.setCancel(true);
                }
                break;
            }
            case "delete": {
                break;
            }
        }
    }

    private void processConnection(ExtendedDataEntity form, long id) {
        // The name is a localized value. A missing field becomes "", so the required-field check
        // rejects it.
        String name = Optional.ofNullable(form.getValue("name"))
                .map(u -> ((OrmLocaleValue) u).getLocaleValue())
                .orElse("");
        String mode = (String) form.getValue("mode");
        // Both checks report failure by throwing a RuntimeException with a localized message. The
        // caller's catch uses that message as the cancel text.
        mustInArgsCheck(id, name, mode);
        // 组合展示用连接串
        form.setValue("deployinfo", composeDisplayConnection(form, mode));
    }

    private String processEncryptedDate(ExtendedDataEntity form, long id) {
        String origin = (String) form.getValue("password");
        // 确定密码明文
        String dwp = parsePsd(id, origin);
        // An empty plaintext is stored as "" rather than passed to Encrypters.encode.
        form.setValue("password", StringUtils.isEmpty(dwp) ? "" : Encrypters.encode(dwp));
        return dwp;
    }

    private void mustInArgsCheck(long id, String name, String mode) {
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(mode)) {
            throw new RuntimeException(ResManager.loadKDString("请输入表单必填项", "RedisSavePlugin_0", "bos-mc-formplugin", new Object[0]));
        }

        // The record's own id is passed along with the name. A false result from
        // RedisService.uniqueName rejects the save with the name shown in the message.
        if (!RedisService.uniqueName(id, name)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("名称[%s]已存在，请修改", "RedisSavePlugin_1", "bos-mc-formplugin", new Object[0]), name));
        }
    }

    // 如果是密文，则取数据库中的密码明文
    private String parsePsd(long id, String origin) {
        String res;
        if (CommonUtils.isCipherText(origin)) {
            String psd = RedisService.getPassword(id);
            res = Encrypters.isEncrypted(psd) ? Encrypters.decode(psd) : psd;
        } else {
            // A submitted value that is not the masked placeholder is returned unchanged when it
            // is plaintext. Otherwise it is decoded.
            if (!Encrypters.isEncrypted(origin)) {
                return origin;
            }
            res = Encrypters.decode(origin);
        }
        return res;
    }

    // 组合展示用连接串
    private String composeDisplayConnection(ExtendedDataEntity form, String mode) {
        String displayConnect = "";
        // Mode is non-empty here because the required-field check runs first. A mode other than
        // the three below leaves the display string as "".
        switch (mode) {
            case "redis":
                displayConnect = forRedis(form);
                break;
            case "cluster":
                displayConnect = forCluster(form);
                break;
            case "sentinel":
                displayConnect = forSentinel(form);
                break;
        }
        return displayConnect;
    }

    private String forSentinel(ExtendedDataEntity form) {
        String master = (String) form.getValue("master");
        String sentinels = (String) form.getValue("sentinels");
        // Commas become semicolons. For example, sentinels "h1:26379,h2:26379" with master "m1"
        // give "sentinel:h1:26379;h2:26379/?mastername=m1".
        return String.format("%s:%s/?mastername=%s", "sentinel", StringUtils.replace(sentinels, ",", ";"), master);
    }

    private String forCluster(ExtendedDataEntity form) {
        String urls = (String) form.getValue("urls");
        // Commas in the URL list become semicolons. For example, "a:7000,b:7001" gives
        // "cluster:a:7000;b:7001".
        return String.format("%s:%s", "cluster", StringUtils.replace(urls, ",", ";"));
    }

    private String forRedis(ExtendedDataEntity form) {
        String ip = (String) form.getValue("ip");
        int port = (Integer) form.getValue("port");
        return String.format("%s:%s:%s", "redis", ip, port);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        String key = e.getOperationKey();
        switch (key) {
            case "save": {
                // This runs inside the operation transaction, after
                // beforeExecuteOperationTransaction has rewritten password and deployinfo. The
                // audit record therefore sees the processed values.
                MCAduitLog.saveOp(e.getDataEntities()
                        , new String[]{"mode", "name",
                                "password", "ip", "port", "urls", "version", "master",
                                "deployinfo", "sentinels"});
                break;
            }
            case "delete": {
                MCAduitLog.delOp(e.getDataEntities()
                        , new String[]{"mode", "name",
                                "password", "ip", "port", "urls", "version", "master",
                                "deployinfo", "sentinels"});
                break;
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String key = e.getOperationKey();
        switch (key) {
            case "save": {
                List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
                // Only the first selected row is logged, even when several rows were saved.
                ExtendedDataEntity selectedRow = selectedRows.get(0);
                // Success is read from the plug-in's own operation result, so a failed save is
                // still logged, with the failure message.
                boolean result = getOperationResult().isSuccess();
                String name = Optional.ofNullable(selectedRow.getValue("name"))
                        .map(u -> ((OrmLocaleValue) u).getLocaleValue())
                        .orElse(null);
                String msg = result
                        ? ResManager.loadKDString("保存成功。", "RedisSavePlugin_2", "bos-mc-formplugin", new Object[0])
                        : ResManager.loadKDString("保存失败。", "RedisSavePlugin_3", "bos-mc-formplugin", new Object[0]);
                Tools.addLog("mc_redis_entity"
                        , ResManager.loadKDString("保存", "RedisSavePlugin_4", "bos-mc-formplugin", new Object[0])
                        , "Redis [" + name + "] " + msg
                );
                break;
            }
            case "delete": {
                break;
            }
        }
    }
}
