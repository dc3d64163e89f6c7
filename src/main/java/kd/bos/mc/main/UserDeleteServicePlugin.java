/*
 * Works with the platform's delete operation for users: it sets the ignorerefentityids option to
 * the operation log list, and after the operation's transaction it writes one mc_user log entry
 * per selected row, with the row's number and whether the whole operation succeeded.
 */
package kd.bos.mc.main;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.mc.utils.Tools;

/**
 * 操作插件
 */
public class UserDeleteServicePlugin extends AbstractOperationServicePlugIn {

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    String pages = "mc_log_operation_list";
    // Sets mc_log_operation_list as the value of the ignorerefentityids option before the
    // validators run.
    this.getOption().setVariableValue("ignorerefentityids", pages);
  }

  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    // 记录删除用户的操作日志
    if ("delete".equals(e.getOperationKey())) {
      List<ExtendedDataEntity> list = e.getSelectedRows();
      // The result covers the whole operation, so every selected row is logged with the same result.
      boolean result = this.getOperationResult().isSuccess();
      String msg = result ? ResManager.loadKDString("成功。", "UserDeleteServicePlugin_0", "bos-mc-formplugin", new Object[0])
        : ResManager.loadKDString("失败。", "UserDeleteServicePlugin_1", "bos-mc-formplugin", new Object[0]);
      // Each selected row's number is logged.
      for (ExtendedDataEntity row : list) {
        // The number is read from each row's data entity and goes into the logged message.
        String number = row.getDataEntity().getString("number");
        Tools.addLog("mc_user",
          ResManager.loadKDString("删除", "UserDeleteServicePlugin_2", "bos-mc-formplugin", new Object[0]),
          String.format(ResManager.loadKDString("删除用户[%1$s]%2$s", "UserDeleteServicePlugin_3", "bos-mc-formplugin", new Object[0]),
            number, msg));
      }
    }
  }
}
