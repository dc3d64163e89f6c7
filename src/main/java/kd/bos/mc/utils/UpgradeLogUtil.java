package kd.bos.mc.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The pages and operations of upgrade runs. On an upgrade history list, a run (the selected row) is shown, started
 * again (restart, a run that failed) or rolled back (rollback, a run that succeeded) after the user confirms; the
 * operation key may carry the list's prefix ("normal_restart"), which the confirm's callback id then starts with.
 */
public class UpgradeLogUtil {
    private static final String DETAIL = "detail";
    private static final String RESTART = "restart";
    private static final String ROLLBACK = "rollback";

    /**
     * Opens the detail and progress of an upgrade run (mc_upgrade_detail) of its cluster in a new tab; history is true
     * when it is opened from the upgrade history.
     */
    public static void showLogDetail(IFormView view, Long updateId, boolean history) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_upgrade_detail");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParam("updateId", updateId);
        fsp.setCustomParam("envId", BusinessDataServiceHelper.loadSingle(updateId, "mc_upgrade_record").getLong("envid"));
        fsp.setCustomParam("isFromHistory", history);
        view.showForm(fsp);
    }

    /**
     * Fills a row's cell of the operations column with the operations its run allows: its detail, a rollback when it
     * succeeded, a restart when it failed.
     */
    public static void customPackageData(PackageDataEvent e, String columnKey) {
        if (!columnKey.equals(e.getColKey())) {
            return;
        }
        String result = e.getRowData().getString("result");
        List<String> operations = new ArrayList<>();
        operations.add(ResManager.loadKDString("详情", "UpgradeLogUtil_0", "bos-mc-formplugin"));
        if (UpgradeStatusEnum.SUCCESS.name().equals(result)) {
            operations.add(ResManager.loadKDString("回滚", "UpgradeLogUtil_1", "bos-mc-formplugin"));
        } else if (UpgradeStatusEnum.FAILURE.name().equals(result)) {
            operations.add(ResManager.loadKDString("重新升级", "UpgradeLogUtil_2", "bos-mc-formplugin"));
        }
        e.setFormatValue(String.join(" | ", operations));
    }

    /**
     * Runs an operation (detail, restart or rollback, perhaps after a list prefix) on the run selected in the list.
     */
    public static void operate(IFormView view, String listKey, String operateKey) {
        ListSelectedRow row = ((BillList) view.getControl(listKey)).getCurrentSelectedRowInfo();
        if (row == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择升级记录。", "UpgradeLogUtil_3", "bos-mc-formplugin"));
            return;
        }
        long updateId = ObjectUtil.parseLong(row.getPrimaryKeyValue());
        DynamicObject run = BusinessDataServiceHelper.loadSingle(updateId, "mc_upgrade_record");
        String result = run.getString("result");
        String callbackId = operateKey + ":" + updateId;
        switch (operateKey.substring(operateKey.lastIndexOf('_') + 1)) {
            case DETAIL:
                showProgress(view, run);
                break;
            case RESTART:
                if (!UpgradeStatusEnum.FAILURE.name().equals(result)) {
                    view.showTipNotification(ResManager.loadKDString("只有升级失败的记录可以重新升级。", "UpgradeLogUtil_4",
                        "bos-mc-formplugin"));
                    return;
                }
                view.showConfirm(ResManager.loadKDString("确定要重新执行该升级吗？", "UpgradeLogUtil_5", "bos-mc-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackId));
                break;
            case ROLLBACK:
                if (!UpgradeStatusEnum.SUCCESS.name().equals(result)) {
                    view.showTipNotification(ResManager.loadKDString("只有升级成功的记录可以回滚。", "UpgradeLogUtil_6",
                        "bos-mc-formplugin"));
                    return;
                }
                view.showConfirm(ResManager.loadKDString("回滚将使各数据中心恢复升级前的版本，确定要回滚该升级吗？",
                    "UpgradeLogUtil_7", "bos-mc-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(callbackId));
                break;
            default:
                break;
        }
    }

    /**
     * Does the operation the user confirmed (callback id: the operation key, ':' and the run's id), then reloads the
     * list.
     */
    public static void callback(IFormView view, String listKey, String callbackId) {
        String operateKey = callbackId.substring(0, callbackId.indexOf(':'));
        long updateId = Long.parseLong(callbackId.substring(callbackId.indexOf(':') + 1));
        boolean rollback = operateKey.endsWith(ROLLBACK);
        try {
            if (rollback) {
                UpdateService.rollback(updateId);
            } else {
                UpdateService.restart(updateId);
            }
            view.showSuccessNotification(rollback
                ? ResManager.loadKDString("回滚成功。", "UpgradeLogUtil_8", "bos-mc-formplugin")
                : ResManager.loadKDString("重新升级成功。", "UpgradeLogUtil_9", "bos-mc-formplugin"));
        } catch (KDException | IOException e) {
            view.showErrorNotification(String.format(ResManager.loadKDString("操作失败：%s", "UpgradeLogUtil_10",
                "bos-mc-formplugin"), e.getMessage()));
        }
        ((BillList) view.getControl(listKey)).refresh();
    }

    /**
     * Opens the detail of a run from the history; says so when the run has no status log.
     */
    private static void showProgress(IFormView view, DynamicObject run) {
        JSONObject statusLog = UpdateService.getStatusLog(run.getLong("id"));
        if (statusLog == null) {
            view.showErrorNotification(ResManager.loadKDString("升级状态信息无法获取，可能相关日志已删除。", "UpgradeLogUtil_11",
                "bos-mc-formplugin"));
            return;
        }
        showLogDetail(view, run.getLong("id"), true);
    }
}
