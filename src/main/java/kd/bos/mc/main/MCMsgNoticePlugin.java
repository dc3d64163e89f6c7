/*
 * A notice dialog form plugin: after binding, it fills two HTML controls from the "title" and
 * "content" custom parameters the opener passed. The "detail" custom parameter drives both
 * buttons. The detail button calls, by reflection, the no-argument method of this class with that
 * name, then closes the dialog. The OK button acts only when the detail id is the weak-database
 * one: it asks for confirmation, and on any answer other than No it records the notice time and
 * closes. With no detail id, clicks do nothing.
 */
package kd.bos.mc.main;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class MCMsgNoticePlugin extends AbstractFormPlugin {
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_CONTENT = "content";
    private static final String PARAM_DETAIL = "detail";
    private static final String PARAM_EXTRA = "extra";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_CONTENT = "message";
    private static final String BTN_DETAIL = "bar_detail";
    private static final String BTN_OK = "bar_ok";

    /**
     * Detail id that picks showWeakDbConnection for the detail button and enables the OK
     * confirmation; it must equal that private method's name exactly, since the name is resolved
     * by reflection.
     */
    private static final String DETAIL_WEAK_DB = "showWeakDbConnection";



    @Override
    public void registerListener(EventObject event) {
        this.addClickListeners(BTN_DETAIL,BTN_OK);
    }

    @Override
    public void afterBindData(EventObject event) {
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam(PARAM_TITLE);
        // When a parameter is absent, the control keeps whatever content it already had.
        if(Objects.nonNull(customParam)) {
            Html title = this.getControl(MCMsgNoticePlugin.FIELD_TITLE);
            title.setConent(customParam.toString());
        }
        customParam = formShowParameter.getCustomParam(PARAM_CONTENT);
        if(Objects.nonNull(customParam)) {
            Html content = this.getControl(MCMsgNoticePlugin.FIELD_CONTENT);
            content.setConent(customParam.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control src = (Control)evt.getSource();
        String key = src.getKey();
        // The detail id is read before the button key is checked, so when it is empty even the OK
        // button does nothing and the dialog stays open.
        String methodName = getDetailId();
        if (StringUtils.isEmpty(methodName)){
            return;
        }
        if (BTN_DETAIL.equals(key)) {
            Method method;
            try {
                // the detail id names a method of this plugin that shows the details
                method = this.getClass().getDeclaredMethod(methodName);
                // getDeclaredMethod searches only the runtime class, so in a subclass the private
                // method would not be found and the not-implemented notification path would apply.
                method.invoke(this);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            } catch (Exception e) {
                this.getView().showErrorNotification(String.format(
                	ResManager.loadKDString("未实现该消息类型：%s。", "MCMsgNoticePlugin_0", "bos-mc-formplugin", new Object[0]), methodName));
            }
            this.getView().close();
        }else if (BTN_OK.equals(key) && DETAIL_WEAK_DB.equals(methodName)){
            // The button key becomes the callback id, which confirmCallBack matches against
            // BTN_OK.
            this.getView().showConfirm(ResManager.loadKDString("30天内将不再进行弱密码提醒，确定吗？", "MCMsgNoticePlugin_1", "bos-mc-formplugin",
            	new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only an explicit No is ignored; any other result goes on to the callback id check.
        if(MessageBoxResult.No == event.getResult()){
            return;
        }
        String callBackId = event.getCallBackId();
        if(BTN_OK.equals(callBackId)){
            // The detail id is read again because the callback arrives as a separate event.
            String methodName = getDetailId();
            if (DETAIL_WEAK_DB.equals(methodName)){
                setWeakDbConnectionNoticeTime();
            }
            this.getView().close();
        }
    }

    private void showWeakDbConnection() {
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // Holds the ids of the weak-password connections and is used as the operand of the "in"
        // filter below.
        Object customParam = formShowParameter.getCustomParam(PARAM_EXTRA);
        if(Objects.isNull(customParam)){
            this.getView().showTipNotification(ResManager.loadKDString("未获取到存在弱密码的数据库信息，请刷新页面重新检测。", "MCMsgNoticePlugin_2", "bos-mc-formplugin",
            	new Object[0]));
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("mc_dbconnection_entity");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCaption(ResManager.loadKDString("数据库管理（弱密码）", "MCMsgNoticePlugin_3", "bos-mc-formplugin", new Object[0]));
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",customParam));
        listShowParameter.setCustomParam("isView", true);
        // The list opens in the parent view; with no parent, nothing is shown, though click still
        // closes this dialog.
        IFormView mainView = this.getView().getParentView();
        if (Objects.isNull(mainView)){
            return;
        }
        mainView.showForm(listShowParameter);
        this.getView().sendFormAction(mainView);
        this.getView().getParentView().updateView();
    }

    private void setWeakDbConnectionNoticeTime() {
        // Stored as epoch milliseconds in text form under the configuration key; a log entry is
        // then written against this form's entity.
        String noticeTime = String.valueOf(System.currentTimeMillis());
        SelfConfService.setMCSelfConf("weakdbpsdnoticetime", noticeTime);
        Tools.addLog(this.getView().getEntityId(), ResManager.loadKDString("弱口令更改提醒", "MCMsgNoticePlugin_4", "bos-mc-formplugin", new Object[0]),
        	ResManager.loadKDString("用户已触发不再提醒，将在30天后再次提醒。", "MCMsgNoticePlugin_5", "bos-mc-formplugin",
        	new Object[0]));
    }

    /**
     * Returns an empty string rather than null when the parameter is missing, so callers can use
     * equals and isEmpty without null checks; any other value is converted with toString.
     */
    private String getDetailId() {
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam(PARAM_DETAIL);
        if(Objects.isNull(customParam)){
            return StringUtils.getEmpty();
        }
        return customParam.toString();
    }
}
