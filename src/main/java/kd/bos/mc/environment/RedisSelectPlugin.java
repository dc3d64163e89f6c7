/*
 * Dialog plugin that edits three Redis selections (algorithm, cache, session): it copies the
 * parent form's current values in before binding and, on the confirm toolbar item, passes the
 * chosen values back to the parent and closes.
 */
package kd.bos.mc.environment;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Redis选择弹框
 */
public class RedisSelectPlugin extends AbstractFormPlugin {

    /** 算法Redis字段 */
    private static final String ALGO = "redisalgo";
    /** 缓存Redis字段 */
    private static final String CACHE = "rediscache";
    /** 会话Redis字段 */
    private static final String SESSION = "redissession";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        // Values are read from the parent's model under the same keys as this form's fields;
        // without a parent view the fields keep their defaults.
        if (Objects.nonNull(parentView)) {
            this.getModel().setValue(ALGO, parentView.getModel().getValue(ALGO));
            this.getModel().setValue(CACHE, parentView.getModel().getValue(CACHE));
            this.getModel().setValue(SESSION, parentView.getModel().getValue(SESSION));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_confirm".equals(evt.getItemKey())) {

            // The map carries the three selections under their field keys, including null when a
            // field is empty; setReturnData plus sendFormAction delivers it to the parent, and the
            // dialog closes even when no parent exists to receive it.
            Map<String, Object> returnData = new HashMap<>(3);
            DynamicObject redisAlgo = (DynamicObject) this.getModel().getValue(ALGO);
            DynamicObject redisCache = (DynamicObject) this.getModel().getValue(CACHE);
            DynamicObject redisSession = (DynamicObject) this.getModel().getValue(SESSION);
            returnData.put(ALGO, redisAlgo);
            returnData.put(CACHE, redisCache);
            returnData.put(SESSION, redisSession);

            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            if (Objects.nonNull(parentView)) {
                parentView.setReturnData(returnData);
                view.sendFormAction(parentView);
            }
            view.close();
        }
    }
}
