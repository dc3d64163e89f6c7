/*
 * Encodes plain text from the form's source field into its password field, using the type field to
 * choose Encrypters.encode or a DAbcEncrypter class loaded by name. The toolbar's encode item runs
 * the encoding and then locks the password field. The reset operation unlocks the field again once
 * the password is empty. Field changes never leave the form marked as changed.
 */
package kd.bos.mc.resource;

import java.lang.reflect.Method;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class MCCoderFormPlugin extends AbstractFormPlugin implements ItemClickListener {

    private static final String TOOLBAR = "toolbarap";
    private static final String BUTTON_ENCODE = "encode";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_SOURCE = "source";
    private static final String FIELD_PW = "password";

    private static final String TYPE_DEFAULT = "defaultEncrypter";
    private static final String TYPE_DABC = "dabcEncrypter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = (Toolbar) this.getControl(TOOLBAR);
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        if (BUTTON_ENCODE.equals(key)) {
            String source = (String) this.getModel().getValue(FIELD_SOURCE);
            if (StringUtils.isEmpty(source)) {
                getView().showErrorNotification(ResManager.loadKDString("请输入明文！", "MCCoderFormPlugin_0", "bos-mc-formplugin"));
                return;
            }

            String type = (String) this.getModel().getValue(FIELD_TYPE);
            // An empty type falls back to the default encrypter.
            if (StringUtils.isEmpty(type)) {
                type = TYPE_DEFAULT;
            }

            // If the type matches neither known value, res stays empty and that empty value is
            // written to the password field.
            String res = StringUtils.getEmpty();
            if (TYPE_DEFAULT.equals(type)) {
                res = Encrypters.encode(source);
            }
            if (TYPE_DABC.equals(type)) {
                String clazz = "kd.bos.encrypt.impl.DAbcEncrypter";
                // The encrypter class and its encode0 method are reached by reflection on a fresh
                // instance; any failure in loading, lookup or invocation shows a not-found error
                // and leaves the password unchanged.
                try {
                    Class<?> cz = Class.forName(clazz);
                    Method method = cz.getDeclaredMethod("encode0", String.class);
                    res = (String) method.invoke(cz.newInstance(), source);
                } catch (Exception e) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("未找到对应解密类[%s]。",
                            "MCCoderFormPlugin_1", "bos-mc-formplugin"), clazz));
                    return;
                }
            }
            getModel().setValue(FIELD_PW, res);
            // The result is made read-only so it is not edited by hand; afterDoOperation
            // re-enables the field after a reset.
            getView().setEnable(Boolean.FALSE, FIELD_PW);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Clearing the changed flag on every property change keeps these encode-only inputs from
        // being treated as unsaved edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("reset".equals(afterDoOperationEventArgs.getOperateKey())) {
            String password = (String) getModel().getValue(FIELD_PW);
            if (StringUtils.isEmpty(password)) {
                getView().setEnable(Boolean.TRUE, FIELD_PW);
            }
        }
    }
}
