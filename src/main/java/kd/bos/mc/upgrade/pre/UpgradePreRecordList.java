/*
 * Opens the detail form of a pre-upgrade record when a hyperlink in the list is clicked, in place
 * of the list's default link handling. The click reads the focused row's key, loads that record's
 * operation type, and picks one of two forms to open view-only in a new main tab. A page id for
 * each record key is kept in the page cache, so repeated clicks on the same record reuse one page
 * id.
 */
package kd.bos.mc.upgrade.pre;

import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

public class UpgradePreRecordList extends AbstractListPlugin {

	private static final Logger LOG = LoggerBuilder.getLogger(UpgradePreRecordList.class);

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		super.billListHyperLinkClick(e);
		// Cancelling stops the default hyperlink handling, so only the form chosen below opens.
		e.setCancel(true);
		BillList list = (BillList) e.getHyperLinkClickEvent().getSource();
		showRecord(list);
	}

	private void showRecord(BillList list) {
		try {
			Object pkId = list.getFocusRowPkId();
			// Only operatetype is loaded. Any failure while loading or opening ends in the catch,
			// which shows a notification and logs the error instead of throwing it on.
			DynamicObject record = BusinessDataServiceHelper.loadSingle(pkId, "mc_pre_record", "operatetype");
			showRecord(record);
		} catch (Exception ex) {
			getView().showErrorNotification(ResManager.loadKDString("查看操作日志异常。", "UpgradePreLogList_0", "bos-mc-formplugin", new Object[0]));
			LOG.error("showPreUpgradeLog error", ex);
		}

	}

	private void showRecord(DynamicObject record) {
		String operateType = record.getString("operatetype");
		Object pkId = record.get("id");
		String caption;
		// Type "0" opens mc_scan_big_table and type "1" opens mc_estimate_time, both with this
		// record's key. Any other value opens nothing.
		switch (operateType) {
			case "0":
				caption = ResManager.loadKDString("扫描大表详情", "UpgradePreLogList_1", "bos-mc-formplugin", new Object[0]);
				showRecord(caption, "mc_scan_big_table", pkId);
				break;
			case "1":
				caption = ResManager.loadKDString("大表执行时间预估", "UpgradePreLogList_2", "bos-mc-formplugin", new Object[0]);
				showRecord(caption, "mc_estimate_time", pkId);
				break;
			default:
		}
	}

	private void showRecord(String caption, String formId, Object pkId) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setBillStatus(BillOperationStatus.VIEW);
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setPkId(pkId);
		parameter.setFormId(formId);
		parameter.setCaption(caption);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		// The cache key embeds the record key, so key 100 gives pre_upgrade_record_100. The first
		// click stores a new 32-character id (a UUID without dashes), and later clicks reuse it.
		String pageId = getPageCache().get("pre_upgrade_record_" + pkId);
		if (StringUtils.isBlank(pageId)) {
			pageId = UUID.randomUUID().toString().replace("-", "");
			getPageCache().put("pre_upgrade_record_" + pkId, pageId);
		}
		parameter.setPageId(pageId);
		getView().showForm(parameter);
	}
}
