/*
 * After data is bound, rebuilds the mobileapp combo's item list from its property definition
 * without the cloudHub entry. The remaining entries keep their order. When the field is blank or
 * still holds cloudHub, the last retained item is selected.
 */
package kd.bos.mc.tenant;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 消息推送渠道插件
 *
 */
public class MCMessageChannelPlugin extends AbstractFormPlugin {

    private static final String MOBILE_APP = "mobileapp";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 从下拉选项中去除云枢（cloudHub）
        ComboEdit mobileApp = getControl(MOBILE_APP);
        ComboProp comboProp = mobileApp.getProperty();
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        if (comboItems != null && !comboItems.isEmpty()) {
            List<ComboItem> items = new ArrayList<>(comboItems.size());
            String lastValue = "";
            // Each kept item uses its value as both id and value and its name as caption. For
            // example, items [a, cloudHub, b] give the list [a, b] and lastValue b.
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                if (!StringUtils.equals(value, "cloudHub")) {
                    ComboItem item = new ComboItem();
                    item.setId(value);
                    item.setValue(value);
                    item.setCaption(comboItem.getName());
                    items.add(item);
                    lastValue = value;
                }
            }
            mobileApp.setComboItems(items);
            // 默认选择最后一个保留的选项
            String current = (String) getModel().getValue(MOBILE_APP);
            // A non-blank choice other than cloudHub is left as it is.
            if (StringUtils.isBlank(current) || StringUtils.equals(current, "cloudHub")) {
                getModel().setValue(MOBILE_APP, lastValue);
            }
        }
    }
}
