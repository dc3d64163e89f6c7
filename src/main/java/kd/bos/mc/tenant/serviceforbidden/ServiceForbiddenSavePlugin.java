/*
 * Runs behind the save and delete operations of service-forbidden rules. Inside the transaction it
 * first writes an audit record of the affected fields, and at the end of the transaction it pushes
 * saved rules to ForBiddenService or removes deleted ones per data center. Either call failing
 * throws, which fails the operation. After the operation it writes a success log entry, and before
 * it a ServiceForbiddenValidator is added to check the data.
 */
package kd.bos.mc.tenant.serviceforbidden;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.environment.EnvironmentFormPlugin;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.mc.utils.Tools;

import org.slf4j.Logger;

/**
 * 服务降级保存操作插件
 */
public class ServiceForbiddenSavePlugin extends AbstractOperationServicePlugIn {
    private static final Logger LOGGER = LoggerBuilder.getLogger(EnvironmentFormPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The operation loads only the fields it is asked for; the delete path reads datacenter to
        // group rows, and cluster and tenant go out with the entities on save.
        e.getFieldKeys().add("cluster");
        e.getFieldKeys().add("tenant");
        e.getFieldKeys().add("datacenter");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opName = e.getOperationKey();
        switch (opName) {
            case "save":
                // The audit record is written at the start of the transaction with the same six
                // fields for save and delete.
                MCAduitLog.saveOp(e.getDataEntities(),new String[]{"appname","formname","funname","starttime","endtime","enable"});
                break;
            case "delete":
                MCAduitLog.delOp(e.getDataEntities(),new String[]{"appname","formname","funname","starttime","endtime","enable"});
                break;
            default:
                break;
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String opName = e.getOperationKey();
        switch (opName) {
            case "save":
                try {
                    ForBiddenService.saveForBiddenInfo2Zk(Arrays.asList(e.getDataEntities()));
                } catch (Exception ex) {
                    LOGGER.error(ResManager.loadKDString("添加服务降级规则异常: {}","ServiceForbiddenSavePlugin_4","bos-mc-formplugin"),ex.getMessage(),ex);
                    // Rethrowing inside the transaction's end phase makes the save fail rather
                    // than leave a stored rule that was not pushed.
                    throw new RuntimeException(ex);
                }
                break;
            case "delete":
                try {
                    // 按数据中心分组删除
                    Map<Long, List<DynamicObject>> map = Arrays.stream(e.getDataEntities()).collect(Collectors.groupingBy(p -> {
                        return p.getDynamicObject("datacenter").getLong("id");
                    }));
                    ForBiddenService.delTenantForBiddenInfoByIdFromZk(map);
                } catch (Exception ex) {
                    LOGGER.error(ResManager.loadKDString("删除服务降级规则异常: {}","ServiceForbiddenSavePlugin_5","bos-mc-formplugin"),ex.getMessage(),ex);
                    // Delete failures surface as a KDException with code 609 and the cause's
                    // message, while save failures are wrapped in a plain RuntimeException.
                    ErrorCode errorCode = new ErrorCode(String.valueOf(609), ex.getMessage());
                    throw new KDException(errorCode, new Object[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction, so the success entry is written only when the end-phase
        // calls above did not throw.
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "save":
                Tools.addLog("mc_service_forbidden",ResManager.loadKDString(
                        "保存","ServiceForbiddenSavePlugin_0",
                        "bos-mc-formplugin"),ResManager.loadKDString(
                        "保存服务降级成功","ServiceForbiddenSavePlugin_1",
                        "bos-mc-formplugin"));
                break;
            case "delete":
                Tools.addLog("mc_service_forbidden",ResManager.loadKDString(
                        "删除","ServiceForbiddenSavePlugin_2",
                        "bos-mc-formplugin"),ResManager.loadKDString(
                        "删除服务降级成功","ServiceForbiddenSavePlugin_3",
                        "bos-mc-formplugin"));
                break;
            default:
                break;
        }
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The validator checks the data entities before the operation's transaction begins.
        super.onAddValidators(e);
        e.addValidator(new ServiceForbiddenValidator());
    }
}
