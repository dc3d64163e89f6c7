// Stand-in for the host platform's form view.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.upload.UploadOption;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    void showForm(FormShowParameter parameter);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int milliseconds);

    /** A message box with a title and the message. */
    void showErrMessage(String title, String msg);

    /** Sets the status of the view (edit, view). */
    void setStatus(OperationStatus status);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    <T> T getService(Class<T> serviceClass);

    void executeClientCommand(String command, Object... args);

    void updateView();

    void updateView(String key);

    IFormView getParentView();

    void showTipNotification(String msg, int milliseconds);

    void showLoading(LocaleString text);

    /** A loading mask with its text and percent. */
    void showProgressLoading(LocaleString text, int percent);

    void hideLoading();

    void updateControlMetadata(String key, Map<String, Object> config);

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    IFormView getView(String pageId);

    void sendFormAction(IFormView view);

    void openUrl(String url);

    void download(String url);

    void close();


    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    /** Data a child form hands this view before it closes (the parent reads it in its close callback). */
    void setReturnData(Object data);

    Object getReturnData();

    void showOperationResult(OperationResult result);

    /** Opens the upload dialog, whose files the control of the key hears of. */
    void showUpload(UploadOption option, String key);
}
