/*
 * Form plugin for a monitor connection dialog: it fills username, password, URL, retry interval
 * and retry count from a JSON string passed in by the opening form, tests the connection, and
 * hands the settings back as JSON. beforeBindData loads the fields, and afterBindData relabels the
 * two numeric fields. Both the test button and the confirm operation go through testConnect.
 * Confirm returns data and closes only when testConnect succeeds; otherwise the operation is
 * cancelled and the dialog stays open.
 */
package kd.bos.mc.environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.monitor.Monitor;
import kd.bos.util.StringUtils;

/**
 * 监控配置前端插件
 *
 */
public class MonitorConfigPlugin extends AbstractFormPlugin {

	/** 测试连接按钮 */
	private static final String BTN_TEST_CONNECT = "test_connect";

	/** 用户名字段 */
	private static final String FIELD_USERNAME = "username";

	/** 密码字段 */
	private static final String FIELD_PASS = "pass";

	/** url字段 */
	private static final String FIELD_URL = "url";

	/** retrytimes字段 */
	private static final String FIELD_RETRY_TIMES = "retrytimes";

	/** 重试间隔字段 */
	private static final String FIELD_INTERVAL = "interval";

	/**
	 * Runs after binding so the metadata changes apply to the rendered controls; each update
	 * replaces the control item's display format (df) with a localized pattern carrying a unit
	 * suffix, seconds for interval and times for retrytimes.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 修改interval元数据，添加单位
		Map<String, Object> intervalProp = new HashMap<String, Object>(1);
		Map<String, Object> intervalItem = new HashMap<String, Object>(1);
		intervalProp.put("df", ResManager.loadKDString("##秒", "MonitorConfigPlugin_3", "bos-mc-formplugin", new Object[0]));
		intervalItem.put("item", intervalProp);
		this.getView().updateControlMetadata(FIELD_INTERVAL, intervalItem);

		Map<String, Object> retrytimesProp = new HashMap<String, Object>(1);
		Map<String, Object> retrytimesItem = new HashMap<String, Object>(1);
		retrytimesProp.put("df", ResManager.loadKDString("##次", "MonitorConfigPlugin_4", "bos-mc-formplugin", new Object[0]));
		retrytimesItem.put("item", retrytimesProp);
		this.getView().updateControlMetadata(FIELD_RETRY_TIMES, retrytimesItem);

	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BTN_TEST_CONNECT });
	}
	
	@Override
    public void beforeBindData(EventObject e) {
        initView();
    }
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		
		if (BTN_TEST_CONNECT.equals(key)) {
			testConnect();
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		if (source instanceof Donothing) {
			String operateKey = ((Donothing) source).getOperateKey();
			// Intercepts the confirm operation: a passing connection test sends the JSON from
			// toJSONString to the parent and closes the view, while a failing one cancels the
			// operation so nothing is returned.
			if (operateKey.equals("confirm")) {
				if (testConnect()) {
					this.getView().returnDataToParent(toJSONString());
					this.getView().close();
				} else {
					args.setCancel(true);
				}
			}
		}
		
		
	}
	
	/**
	 * 测试连接
	 */
	private boolean testConnect() {
		
		// 地址合法性校验
		String url = (String) this.getModel().getValue(FIELD_URL);
		// Checks run in order and stop at the first failure, each showing its own error: spaces in
		// the URL, then URL form via HttpsHelper, then a live connection, then whether the
		// environment runs in a container.
		if (url.contains(" ")) {
			this.getView().showErrorNotification(ResManager.loadKDString("地址不能包含空格，请修改。", "MonitorConfigPlugin_5", "bos-mc-formplugin", new Object[0]));
			return false;
		}
		boolean isValidHttpUrl = HttpsHelper.isValidHttpURL(url);
		if (!isValidHttpUrl) {
			this.getView().showErrorNotification(ResManager.loadKDString("请输入正确的http地址。", "MonitorConfigPlugin_6", "bos-mc-formplugin", new Object[0]));
			return false;
		}
		
		
		String user = (String) this.getModel().getValue(FIELD_USERNAME);
		String pass = (String) this.getModel().getValue(FIELD_PASS);
		Monitor monitor = new Monitor(url, user, pass);
		// isConnectable reports failure by throwing; its message is inserted into the localized
		// failure text, and its return value is not used.
		try {
			monitor.isConnectable();
		} catch (Exception e) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("测试连接失败，%s。", "MonitorConfigPlugin_7", "bos-mc-formplugin", new Object[0]), e.getMessage()));
			return false;
		}
		if (!monitor.isRunningInsideContainer()) {
			this.getView().showErrorNotification(ResManager.loadKDString("测试连接失败，当前苍穹环境未运行在容器下，不可使用此功能。", "MonitorConfigPlugin_8", "bos-mc-formplugin", new Object[0]));
			return false;
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("测试连接成功。", "MonitorConfigPlugin_2", "bos-mc-formplugin", new Object[0]));
		return true;
	}

	/**
	 * @return 配置项字符串
	 */
	private String toJSONString() {
		JSONObject object = new JSONObject();
		object.put(FIELD_USERNAME, this.getModel().getValue(FIELD_USERNAME));
		String pass = (String) this.getModel().getValue(FIELD_PASS);
		// A password loaded by initView from a saved config may already be encrypted, so only
		// plaintext is encoded; a reopened and re-confirmed config is therefore not encoded twice.
		if (!Encrypters.isEncrypted(pass)) {
			pass = Encrypters.encode(pass);
		}
		object.put(FIELD_PASS, pass);
		object.put(FIELD_URL, this.getModel().getValue(FIELD_URL));
		object.put(FIELD_INTERVAL, this.getModel().getValue(FIELD_INTERVAL));
		object.put(FIELD_RETRY_TIMES, this.getModel().getValue(FIELD_RETRY_TIMES));
		return object.toJSONString();
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		String monitorConfig = (String) this.getView().getFormShowParameter().getCustomParam("monitorConfig");
		// With no monitorConfig parameter, or an empty one, the fields keep the form's own initial
		// values.
		if (StringUtils.isEmpty(monitorConfig)) {
			return;
		}
		JSONObject object = JSON.parseObject(monitorConfig);
		this.getModel().setValue(FIELD_USERNAME, object.get(FIELD_USERNAME));
		this.getModel().setValue(FIELD_PASS, object.get(FIELD_PASS));
		this.getModel().setValue(FIELD_URL, object.get(FIELD_URL));
		int interval = object.getInteger(FIELD_INTERVAL) == null ? 20 : object.getInteger(FIELD_INTERVAL);
		this.getModel().setValue(FIELD_INTERVAL, interval);
		int retryTimes = object.getInteger(FIELD_RETRY_TIMES) == null ? 30 : object.getInteger(FIELD_RETRY_TIMES);
		this.getModel().setValue(FIELD_RETRY_TIMES, retryTimes);
	}
}
