/*
 * List of database keys that hides the new and delete buttons for guest users and blocks deletion
 * of keys still in use. Before a delete it checks each selected key against data sources and then
 * against data-center templates. It collects the names of the keys in use and cancels the whole
 * delete with one tip listing them.
 */
package kd.bos.mc.resource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.utils.UserUtils;

public class DBKeyListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        if (UserUtils.isGuestUser()) {
            this.getView().setVisible(Boolean.FALSE, "tblnew", "tbldel");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if ("delete".equals(source.getOperateKey())) {
            ListSelectedRowCollection rows = args.getListSelectedData();
            if (rows.isEmpty()) {
                return;
            }
            boolean used;
            List<String> usedDbKeys = new ArrayList<>();
            for (ListSelectedRow row : rows) {
                // The cast to long unboxes the key, so it needs the primary key to be a Long.
                long dbKeyId = (long) row.getPrimaryKeyValue();
                used = DbSourceService.exists(dbKeyId);
                if (!used) {
                    // Templates are checked only when no data source uses the key.
                    used = DbCenterTemplateService.exists(dbKeyId);
                }
                if (used) {
                    usedDbKeys.add(row.getName());
                }
            }
            if (usedDbKeys.isEmpty()) {
                return;
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString("分库标识[%s]已被引用，无法删除。", "DBKeyListPlugin_0", "bos-mc-formplugin"), String.join(",", usedDbKeys)));
            // One key in use cancels the delete for every selected row; selecting A (in use) and B
            // (unused) deletes neither.
            args.setCancel(true);
        }
    }
}
