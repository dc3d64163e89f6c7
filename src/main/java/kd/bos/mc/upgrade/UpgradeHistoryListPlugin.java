/*
 * List plugin for the upgrade history bill list. Rows are post-processed by UpgradeLogUtil,
 * limited by environment through setFilter, and loaded through
 * UpgradeHistoryCustomListDataProvider. Detail, restart and rollback are passed to UpgradeLogUtil
 * for the "billlistap" list, and their confirmation boxes come back through confirmCallBack, which
 * forwards only Yes answers.
 */
package kd.bos.mc.upgrade;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;

/**
 * 升级历史列表界面插件
 */
public class UpgradeHistoryListPlugin extends AbstractListPlugin {


    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // "op" is the field key UpgradeLogUtil uses when customizing each packaged row.
        UpgradeLogUtil.customPackageData(e, "op");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // An explicit envIds parameter takes priority and filters to those ids for any user;
        // without it, normal users are limited to their permitted clusters, and other users get no
        // extra filter.
        String envIds = (String) this.getView().getFormShowParameter().getCustomParam("envIds");
        if(StringUtils.isNotEmpty(envIds)){
            List<Long> clusterIds = CommonUtils.getIds(envIds);
            QFilter filter = new QFilter("envid", "in", clusterIds);
            e.addCustomQFilter(filter);
        } else if (UserUtils.isNormalUser()) {
            List<Long> clusterIds = PermissionServiceHelper.getClusterPerm();
            QFilter filter = new QFilter("envid", "in", clusterIds);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        // Replaces the default data provider for every query, giving it the page cache and the
        // "RealCount" key.
        e.setListDataProvider(new UpgradeHistoryCustomListDataProvider("RealCount", this.getPageCache()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            // These three cases fall through to one call, with the operation key telling
            // UpgradeLogUtil which action to run.
            case "detail":
            case "restart":
            case "rollback":
                UpgradeLogUtil.operate(this.getView(), "billlistap", operateKey);
                break;
            case "refresh":
                refresh();
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any answer other than Yes, such as No or Cancel, drops the callback without acting.
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        String callbackId = e.getCallBackId();
        UpgradeLogUtil.callback(this.getView(), "billlistap", callbackId);
    }

    private void refresh() {
        BillList list = this.getControl("billlistap");
        list.refresh();
        // Selection is cleared after refresh so later operations cannot act on rows picked before
        // the reload.
        list.clearSelection();
    }

}
