/*
 * Edits, in one form, either a data-center template (number and name) or one database-source row
 * inside a template's entry list. The "type" custom parameter picks which one. beforeBindData
 * loads the record into the model and hides the other mode's fields, and afterBindData locks
 * standard templates into view status. The save toolbar item validates the model, writes the
 * record with audit and user logs in a new transaction, then refreshes and notifies the parent
 * view and closes. The custom parameters "type", "id", "dbKeyId" and "parent" are read again from
 * the show parameter at each step rather than kept in fields.
 */
package kd.bos.mc.datacenter;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.auditlog.Log;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.auditlog.OpenrateTypeEnum;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.service.DbCenterTemplateService;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DbCenterTemplateOperatePlugin extends AbstractFormPlugin {

	/**
	 * Default mode used when "type" is empty; any other non-empty value selects database-source
	 * mode.
	 */
	private static final String TYPE_TEMPLATE = "dbTemplate";
	/**
	 * A parent equal to this value, like a missing or non-numeric one, makes a saved template
	 * top-level rather than a leaf.
	 */
	private static final String ROOT_ID = "0";

	/**
	 * Key of the template's database-source entry collection, also the prefix of the audited entry
	 * fields in monitorFields.
	 */
	private static final String MAIN_LIST = "entryentity";
	
	private static final String FIELD_NUMBER = "number";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_DB_NAME = "dbname";
	private static final String FIELD_DB_KEY = "dbkey";
	
	private static final String BUTTON_SAVE = "save";

	// 审计日志记录字段
	private static final String[] monitorFields = new String[] {
		FIELD_NUMBER, FIELD_NAME, "enable", "isleaf", "level", "status", "parent", MAIN_LIST + "." + FIELD_DB_NAME, MAIN_LIST + "." + FIELD_DB_KEY
	};
	
	@Override
	public void registerListener(EventObject e) {
		// Routes clicks on this toolbar to itemClick, which acts only on the save item.
		addItemClickListeners(new String[] {"toolbarap"});
	}

	@Override
	public void beforeBindData(EventObject e) {
		FormShowParameter fsp = getView().getFormShowParameter();

		String type = (String)fsp.getCustomParam("type");
		// A missing id becomes 0, which template mode treats as creating a new template.
		long id = getLong(fsp.getCustomParam("id"));

		if (StringUtils.isEmpty(type)) {
			type = TYPE_TEMPLATE;
		}

		if (TYPE_TEMPLATE.equals(type)) {
			// Each mode hides the other mode's fields so only the edited record's fields show.
			getView().setVisible(Boolean.FALSE, new String[]{FIELD_DB_NAME, FIELD_DB_KEY});
			showDbTemplate(id);
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{FIELD_NUMBER, FIELD_NAME});
			// A dbKeyId of 0 opens an empty source row that saving will append.
			showDbSource(id, getLong(fsp.getCustomParam("dbKeyId")));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter fsp = getView().getFormShowParameter();
		long id = getLong(fsp.getCustomParam("id"));
		// Standard templates, as judged by the service, open read-only; the id is read again
		// because nothing is kept between events.
		if (DbCenterTemplateService.isStandard(id)) {
			getView().setStatus(OperationStatus.VIEW);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if (!BUTTON_SAVE.equals(evt.getItemKey())) {
			return;
		}

		FormShowParameter fsp = getView().getFormShowParameter();

		String type = (String)fsp.getCustomParam("type");
		long id = getLong(fsp.getCustomParam("id"));

		if (StringUtils.isEmpty(type)) {
			type = TYPE_TEMPLATE;
		}

		// Validation messages and save failures thrown below become a tip on this form, which
		// stays open so the user can correct the input.
		try {
			if (TYPE_TEMPLATE.equals(type)) {
				saveDbTemplate(id);
			} else {
				saveDbSource(id, getLong(fsp.getCustomParam("dbKeyId")));
			}
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
			return;
		}
		
		IFormView parentView = getView().getParentView();
		if (Objects.nonNull(parentView)) {
			
			// The %s is filled with the localized word for template or for database source,
			// depending on the mode.
			String msg = String.format(ResManager.loadKDString("保存%s成功。", "DbCenterTemplateOperatePlugin_0", "bos-mc-formplugin", new Object[0]),
					TYPE_TEMPLATE.equals(type)
					? ResManager.loadKDString("模板", "DbCenterTemplateOperatePlugin_1", "bos-mc-formplugin", new Object[0])
					: ResManager.loadKDString("分库", "DbCenterTemplateOperatePlugin_2", "bos-mc-formplugin", new Object[0]));
			parentView.showSuccessNotification(msg);
			// The parent is refreshed and told of the result before this form closes, so its list
			// shows the saved record.
			parentView.updateView();
			getView().sendFormAction(parentView);
		}
		
		getView().close();
	}

	private void showDbTemplate(long id) {
		// A new template leaves the number and name fields empty.
		if (id == 0) {
			return;
		}
		DynamicObject template = DbCenterTemplateService.getTemplate(id);
		if (Objects.isNull(template)) {
			getView().showErrorNotification(String.format(ResManager.loadKDString("分库模板[%s]不存在。", "DbCenterTemplateOperatePlugin_3", "bos-mc-formplugin", new Object[0]), id));
			return;
		}

		getModel().setValue(FIELD_NUMBER, template.get(FIELD_NUMBER));
		getModel().setValue(FIELD_NAME, template.get(FIELD_NAME));
	}

	private void showDbSource(long id, long dbKeyId) {
		// getCurrentTemplate has already shown the error when the id or template is missing.
		DynamicObject template = getCurrentTemplate(id);
		if (template == null) {
			return;
		}
		if (dbKeyId == 0) {
			return;
		}

		DynamicObjectCollection dbSources = template.getDynamicObjectCollection(MAIN_LIST);
		for (DynamicObject dbSource : dbSources) {
			// The primary key is unboxed to long so the match compares values, not Long
			// references.
			if (dbKeyId == (Long)dbSource.getPkValue()) {
				getModel().setValue(FIELD_DB_NAME, dbSource.get(FIELD_DB_NAME));
				DynamicObjectCollection dbKeys = dbSource.getDynamicObjectCollection(FIELD_DB_KEY);
				// Drops multi-select rows whose referenced base-data id is null before copying the
				// collection into the model.
				dbKeys.removeIf(k -> Objects.isNull(k.get("fbasedataid")));
				getModel().setValue(FIELD_DB_KEY, dbKeys);
				break;
			}
		}
	}

	private void saveDbTemplate(long id) throws Exception {
		String number = (String)getModel().getValue(FIELD_NUMBER);
		if (StringUtils.isEmpty(number)) {
			throw new Exception(ResManager.loadKDString("请填写模板编码", "DbCenterTemplateOperatePlugin_4", "bos-mc-formplugin", new Object[0]));
		}

		String name = (String)getModel().getValue(FIELD_NAME);
		if (StringUtils.isEmpty(name)) {
			throw new Exception(ResManager.loadKDString("请填写模板名称", "DbCenterTemplateOperatePlugin_5", "bos-mc-formplugin", new Object[0]));
		}

		DynamicObject data;
		if (id == 0) {
			data = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
			// A new template gets its id from the table's id generator before it is first saved.
			data.set("id", DB.genLongId("t_mc_dbcentertemplate"));
		} else {
			data = DbCenterTemplateService.getTemplate4Modify(id);
			if (Objects.isNull(data)) {
				throw new Exception(String.format(ResManager.loadKDString("分库模板[%s]不存在。", "DbCenterTemplateOperatePlugin_3", "bos-mc-formplugin", new Object[0]), id));
			}
		}

		// New templates, and edits that change the number, are checked for a duplicate number.
		if ((id == 0 || !number.equals(data.get(FIELD_NUMBER))) && DbCenterTemplateService.exists(number)) {
			throw new Exception(String.format(ResManager.loadKDString("模板编码[%s]已存在", "DbCenterTemplateOperatePlugin_6", "bos-mc-formplugin", new Object[0]), number));
		}

		data.set(FIELD_NUMBER, number);
		data.set(FIELD_NAME, name);
		data.set("modifytime", new Date());
		// Every save, new or edit, re-enables the template and sets status "C".
		data.set("enable", "1");
		if (id == 0) {
			data.set("createtime", new Date());
		}

		String parent = (String)getView().getFormShowParameter().getCustomParam("parent");
		// Example: parent "123" gives isLeaf true, level 1 and parent 123; parent "0", null or
		// "abc" gives level 0 and leaves any stored parent untouched.
		boolean isLeaf = StringUtils.isNumeric(parent) && !ROOT_ID.equals(parent);
		data.set("isleaf", isLeaf);
		data.set("level", (isLeaf ? 1 : 0));
		data.set("status", "C");
		if (isLeaf) {
			data.set("parent", parent);
		}

		// Audit log, save and user log run in a fresh transaction. Any failure rolls all of them
		// back and is replaced by a KDException naming the number, so the original message is not
		// shown.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				// 审计日志
				MCAduitLog.saveOp(new DynamicObject[]{data}, monitorFields);
				// 保存数据
				SaveServiceHelper.save(new DynamicObject[]{data});
				// 用户日志
				Tools.addLog("datacenter_templat_entity", ResManager.loadKDString("保存", "DbCenterTemplateOperatePlugin_7", "bos-mc-formplugin", new Object[0]), String.format(ResManager.loadKDString("保存模板[%s]成功", "DbCenterTemplateOperatePlugin_8", "bos-mc-formplugin", new Object[0]), number));
			} catch (Exception e) {
				handle.markRollback();
				throw new KDException(String.format(ResManager.loadKDString("保存模板[%s]失败", "DbCenterTemplateOperatePlugin_9", "bos-mc-formplugin", new Object[0]), number));
			}
		}
	}

	private void saveDbSource(long id, long dbKeyId) throws Exception {
		String name = (String)getModel().getValue(FIELD_DB_NAME);
		if (StringUtils.isEmpty(name)) {
			throw new Exception(ResManager.loadKDString("请填写数据库名称", "DbCenterTemplateOperatePlugin_10", "bos-mc-formplugin", new Object[0]));
		}

		Object key = getModel().getValue(FIELD_DB_KEY);
		// A non-null value is cast to a collection, so the field is expected to hold multi-select
		// base data.
		if (Objects.isNull(key) || ((DynamicObjectCollection) key).isEmpty()) {
			throw new Exception(ResManager.loadKDString("请选择分库标识", "DbCenterTemplateOperatePlugin_11", "bos-mc-formplugin", new Object[0]));
		}

		DynamicObject template = getCurrentTemplate(id);
		if (template == null) {
			throw new Exception(String.format(ResManager.loadKDString("分库模板[%s]不存在。", "DbCenterTemplateOperatePlugin_3", "bos-mc-formplugin", new Object[0]), id));
		}

		// 处理分库列表

		DynamicObjectCollection dbSources = template.getDynamicObjectCollection(MAIN_LIST);
		DynamicObject data = null;

		// With dbKeyId 0, or an id that matches no row, a new row is appended, so an unknown id
		// creates a source instead of failing.
		if (dbKeyId > 0) {
			for (DynamicObject dbSource : dbSources) {
				if (dbKeyId == (Long)dbSource.getPkValue()) {
					data = dbSource;
					break;
				}
			}
		}

		if (data == null) {
			data = dbSources.addNew();
		}

		data.set(FIELD_DB_NAME, getModel().getValue(FIELD_DB_NAME));
		data.set(FIELD_DB_KEY, getModel().getValue(FIELD_DB_KEY));

		// The whole template is audited and saved, not just the row. The audit operation is
		// recorded as ADD even when an existing row is edited.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				// 审计日志
				MCAduitLog.customOpBuffer(new Log() {
					@Override
					public AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
						auditLogInfo.setOpname(OpenrateTypeEnum.ADD.getCode());
						return auditLogInfo;
					}
				},
				new DynamicObject[] { template },
				true,
				monitorFields);
				// 保存数据
				SaveServiceHelper.save(new DynamicObject[]{template});
				// 用户日志
				Tools.addLog("datacenter_templat_entity", ResManager.loadKDString("保存", "DbCenterTemplateOperatePlugin_7", "bos-mc-formplugin", new Object[0]), String.format(ResManager.loadKDString("保存分库[%s]成功", "DbCenterTemplateOperatePlugin_12", "bos-mc-formplugin", new Object[0]), name));
			} catch (Exception e) {
				handle.markRollback();
				throw new KDException(String.format(ResManager.loadKDString("保存分库[%s]失败", "DbCenterTemplateOperatePlugin_13", "bos-mc-formplugin", new Object[0]), name));
			}
		}
	}

	/**
	 * Returns null after showing an error notification; in save mode the caller also throws, so
	 * the user sees both the error and a tip.
	 */
	private DynamicObject getCurrentTemplate(long id) {
		if (id == 0) {
			getView().showErrorNotification(ResManager.loadKDString("分库模板ID不存在。", "DbCenterTemplateOperatePlugin_14", "bos-mc-formplugin", new Object[0]));
			return null;
		}
		DynamicObject template = DbCenterTemplateService.getTemplate(id);
		if (Objects.isNull(template)) {
			getView().showErrorNotification(String.format(ResManager.loadKDString("分库模板[%s]不存在。", "DbCenterTemplateOperatePlugin_3", "bos-mc-formplugin", new Object[0]), id));
			return null;
		}
		return template;
	}

	private long getLong(Object value) {
		if (Objects.isNull(value))
			return 0;
		if (value instanceof Integer)
			return Integer.toUnsignedLong((Integer)value);
		return (Long)value;
	}
}
