package kd.bos.mc.common.utils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * Helpers of form views.
 */
public class FormUtil {

    /**
     * Shows another data entity of the form's entity in the same view, editable or read-only.
     */
    public static void reload(IFormView view, long pkId, boolean editable) {
        FormShowParameter fsp = view.getFormShowParameter();
        fsp.setPkId(pkId);
        fsp.setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        view.invokeOperation("refresh");
    }

    /**
     * Hides the settings button of a list in the view: the list gets the same style ("cstyles") that the upgrade
     * history gives its lists.
     */
    public static void hideListSetting(IFormView view, String listKey) {
        view.updateControlMetadata(listKey, Collections.singletonMap("cstyles",
            "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9"));
    }

    /**
     * Shows a tip in another view (the page that holds the current one), as if it came from that view.
     */
    public static void showTipInOtherView(IFormView current, IFormView target, String message) {
        target.showTipNotification(message);
        current.sendFormAction(target);
    }

    /**
     * Starts a new data entity in the view.
     */
    public static void createNewData(IFormView view) {
        FormShowParameter fsp = view.getFormShowParameter();
        fsp.setPkId(null);
        fsp.setStatus(OperationStatus.ADDNEW);
        view.invokeOperation("new");
    }

    /**
     * An operation result of its own: the keys done, the errors and whether it succeeded.
     */
    public static OperationResult createOperateResult(List<?> successPkIds, int billCount, List<OperateErrorInfo> errors,
        boolean success) {
        OperationResult result = new OperationResult();
        result.getSuccessPkIds().addAll(successPkIds);
        result.getAllErrorOrValidateInfo().addAll(errors);
        result.setSuccess(success);
        return result;
    }

    /**
     * Shows the messages of an operation result under a title, in the dialog of operation results (type 3).
     */
    public static void showOperateResult(IFormView view, OperationResult result, String operateName, String title,
        int type) {
        String details = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .collect(Collectors.joining("\n"));
        view.showMessage(title, operateName + "\n" + details, MessageTypes.Default);
    }

    /**
     * Shows another data entity of the form's entity in the same view, by its key.
     */
    public static void reload(IFormView view, Object pkId, boolean editable) {
        reload(view, Long.parseLong(String.valueOf(pkId)), editable);
    }
}
