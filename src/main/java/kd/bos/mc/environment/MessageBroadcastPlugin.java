/*
 * Form plugin that sends a titled rich-text broadcast to chosen data centers of the cluster given
 * in the "envId" custom param. registerListener hooks the toolbar clicks and the data-center F7,
 * and beforeF7Select limits that picker to data centers enabled for the cluster. The broadcast
 * button validates duration, title, message and data centers, then asks for confirmation. Only a
 * Yes for that callback id runs messageBroadcast, which rereads the form, calls BroadcastUtils and
 * records the outcome under "broadcast_history".
 */
package kd.bos.mc.environment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.BroadcastUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * @description 消息广播
 */
public class MessageBroadcastPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Logger LOGGER = LoggerBuilder.getLogger(MessageBroadcastPlugin.class);

	/**
	 * Serves both as the toolbar item key and as the confirm callback id.
	 */
	private static final String BUTTON_BROADCAST = "broadcast";

	@Override
	public void registerListener(EventObject e) {
		super.addItemClickListeners("toolbarap");
		BasedataEdit userEdit = (BasedataEdit) this.getControl("datacenters");
		userEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// The same custom param is read again in messageBroadcast, so both depend on the form
		// being opened with an "envId" Long.
		Long envId = (Long) this.getView().getFormShowParameter().getCustomParam("envId");
		List<Long> enableDCIDByClusterID = DataCenterService.getEnableDCIDByClusterID(envId);
		FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
		// The data-center filter is applied only when the F7 opens as a list; other show
		// parameters are left unfiltered.
		if(showParameter instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) showParameter;
			listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", enableDCIDByClusterID));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if(BUTTON_BROADCAST.equals(itemKey)) {
			String title = (String) this.getModel().getValue("title");
			RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
			String message = richTextEditor.getText();
			Integer duringTime = (Integer) this.getModel().getValue("duringtime");

			// Only an exact 0 is rejected, and a null duration passes this check.
			if(Objects.equals(duringTime, 0)) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写广播的持续时间。", "MessageBroadcastPlugin_0", "bos-mc-formplugin"));
				return;
			}

			// Rejects a title or message that is null, empty or whitespace only.
			if(StringUtils.isAnyBlank(message, title)) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写需要广播的标题及消息内容。", "MessageBroadcastPlugin_1", "bos-mc-formplugin"));
				return;
			}

			DynamicObjectCollection datacenters = (DynamicObjectCollection) this.getModel().getValue("datacenters");

			if(Objects.isNull(datacenters) || datacenters.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要广播的数据中心。", "MessageBroadcastPlugin_2", "bos-mc-formplugin"));
				return;
			}

			// The callback id lets confirmCallBack tell this confirmation apart from others.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BUTTON_BROADCAST, this);
			this.getView().showConfirm(ResManager.loadKDString("该消息将会展示在苍穹页面，请确认是否发送。", "MessageBroadcastPlugin_3", "bos-mc-formplugin"),
					MessageBoxOptions.YesNo, confirmCallBackListener);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// No, or closing the box, ends here without sending.
		if(!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			return;
		}
		if(BUTTON_BROADCAST.equals(messageBoxClosedEvent.getCallBackId())) {
			messageBroadcast();
		}
	}

	/**
	 * The values are read again here instead of being carried over from itemClick, since this runs
	 * later from the confirmation callback.
	 */
	private void messageBroadcast() {
		Long envId = (Long) this.getView().getFormShowParameter().getCustomParam("envId");
		String title = (String) this.getModel().getValue("title");
		RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
		String message = richTextEditor.getText();
		Integer duringTime = (Integer) this.getModel().getValue("duringtime");

		DynamicObjectCollection datacenters = (DynamicObjectCollection) this.getModel().getValue("datacenters");
		List<String> dcIdCol = new ArrayList<>();
		// Each selected row contributes its data-center id from "fbasedataid_Id", joined with
		// commas, e.g. "101,102".
		for(DynamicObject datacenter : datacenters) {
			dcIdCol.add(datacenter.getString("fbasedataid_Id"));
		}
		String dcIds = String.join(",", dcIdCol);

		try {
			boolean broadcastSuccess = BroadcastUtils.messageBroadcast(envId, dcIds, title, message, duringTime);
			// The success notification appears only when the call returns true.
			if(broadcastSuccess) {
				this.getView().showSuccessNotification(ResManager.loadKDString("消息广播成功。", "MessageBroadcastPlugin_4", "bos-mc-formplugin"));
			}
			Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播", "MessageBroadcastPlugin_5", "bos-mc-formplugin"),
					ResManager.loadKDString("消息广播成功。", "MessageBroadcastPlugin_4", "bos-mc-formplugin"));
		} catch(IOException | KDException e) {
			// The user sees a generic failure notice, while the log entry keeps the exception
			// message and the stack trace goes to the logger.
			String msg = String.format(ResManager.loadKDString("消息广播失败，失败原因：%s", "MessageBroadcastPlugin_6", "bos-mc-formplugin"), e.getMessage());
			this.getView().showErrorNotification(ResManager.loadKDString("消息广播失败，详情请查看操作日志。",
					"MessageBroadcastPlugin_7", "bos-mc-formplugin"));
			Tools.addLog("broadcast_history", ResManager.loadKDString("消息广播", "MessageBroadcastPlugin_5", "bos-mc-formplugin"),
					msg);
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

}
