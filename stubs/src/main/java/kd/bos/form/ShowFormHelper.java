// Stand-in for the host platform's helper building the parameters of a lookup (F7) list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(formId);
        lsp.setLookUp(true);
        lsp.setMultiSelect(isMultiSelect);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        return lsp;
    }
}
