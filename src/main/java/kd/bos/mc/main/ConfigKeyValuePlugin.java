/*
 * Edits a list of key/value pairs in a dialog and hands the result back to the calling page as a
 * JSON array. Before binding, the "content" custom parameter is parsed as a JSON array of objects,
 * and every entry of every object becomes one row of "entryentity". Any operation on the entry
 * renumbers the rows, and deleting the last row adds a new one back. Clicking save checks each row
 * and returns one single-pair object per row, so [{"a":"x","b":"y"}] loads as two rows and comes
 * back as [{"a":"x"},{"b":"y"}].
 */
package kd.bos.mc.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class ConfigKeyValuePlugin extends AbstractFormPlugin {

    private static final String BTN_SAVE = "btnok";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_SAVE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        String content = (String) fsp.getCustomParam("content");
        // Without content the form keeps whatever rows it was created with.
        if(StringUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONArray list = JSONArray.parseArray(content);
            // An empty array returns before the delete below, so the default rows are left in
            // place.
            if(list.isEmpty()) return;
            // Existing rows are cleared first so the parsed pairs are not appended after them.
            getModel().deleteEntryData("entryentity");
            for(Object o : list) {
                // A non-object element throws a ClassCastException here, which the catch below
                // reports in the same way as unparsable text.
                JSONObject param = (JSONObject) o;
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    int row = getModel().createNewEntryRow("entryentity");
                    getModel().setValue("key", entry.getKey(), row);
                    getModel().setValue("value", entry.getValue(), row);
                }
            }
            // 设置顺序
            setIndex();
        } catch (Exception ex) {
            // 不是json数组，无法解析
            getView().showTipNotification(String.format(ResManager.loadKDString("已有参数非数组形式，无法解析(%s)。", "ConfigKeyValuePlugin_0", "bos-mc-formplugin"), ex.getMessage()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // Only operations whose key contains "entry", such as newentry and deleteentry, renumber
        // the rows.
        if(!key.contains("entry")) {
            return;
        }
        setIndex();
        if("deleteentry".equals(key)) {
            // 当用户把所有行都删除了，给用户加一行
            int count = getModel().getEntryRowCount("entryentity");
            if(count != 0) return;
            getView().showTipNotification(ResManager.loadKDString("无法删除最后一行。","ConfigKeyValuePlugin_1", "bos-mc-formplugin"));
            getView().invokeOperation("newentry");
        }
    }

    /**
     * @Description 点击事件，返回一个json，依然是数组形式
     *
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if( !source.getKey().equals(BTN_SAVE) ) {
            return;
        }
        int count = getModel().getEntryRowCount("entryentity");
        // With no rows nothing is returned and the dialog stays open.
        if(count == 0) return;
        JSONArray list = new JSONArray(count);
        for (int i = 0; i < count; i++) {
            String k = (String) getModel().getValue("key", i);
            String v = (String) getModel().getValue("value", i);
            // Checking stops at the first row with an empty key or value, and the message shows a
            // 1-based row number: index 2 is shown as row 3.
            if(StringUtils.isEmpty(k) || StringUtils.isEmpty(v)){
                getView().showTipNotification(String.format(ResManager.loadKDString("配置第[%s]行，存在内容为空，请检查。","ConfigKeyValuePlugin_2","bos-mc-formplugin"), i + 1));
                return;
            }
            JSONObject o = new JSONObject();
            o.put(k, v);
            list.add(o);
        }
        getView().returnDataToParent(list);
        getView().close();
    }

    /**
     * @Description 设置编号
     *
     */
    private void setIndex() {
        int count = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < count; i++) {
            // The row numbers are text such as "1." and "2.", one for each row in current order.
            getModel().setValue("index", i + 1 + ".", i);
        }
    }
}
