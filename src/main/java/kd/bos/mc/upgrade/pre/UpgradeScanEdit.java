/*
 * Form plugin for the big-table scan step. It limits the data center picker to the enabled data
 * centers of the cluster passed in by the caller, and it overrides the inherited button list.
 */
package kd.bos.mc.upgrade.pre;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mc.service.DataCenterService;
import kd.bos.orm.query.QFilter;

/**
 * desc: kd.bos.mc.upgrade.pre.UpgradeScanEdit 扫描大表表单插件
 */
public class UpgradeScanEdit extends UpgradePreEdit implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MulBasedataEdit edit = this.getControl("datacenters");
		// Registering here is what makes beforeF7Select run when the datacenters picker opens.
		edit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();// 基础资料字段标识

		if (StringUtils.equals(key, "datacenters")) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			// The cluster id comes from the envId custom parameter. The added filter keeps only
			// ids in that cluster's enabled list.
			Long clusterId = (Long) parameter.getCustomParam("envId");
			List<Long> dcIds = DataCenterService.getEnableDCIDByClusterID(clusterId);
			QFilter filter = new QFilter("id", "in", dcIds);
			e.getCustomQFilters().add(filter);
		}
	}

	@Override
	public String[] getVisibleBtn() {
		return new String[]{"btn_export", "btn_next"};
	}


}
