/*
 * Edit form for a database-key record in mc_dbkey_entity, saved by hand on the save toolbar item.
 * It checks that number and name are filled, checks the number's format and uniqueness, then loads
 * or creates the stored record, copies the fields and saves it. After that it clears the deploy
 * cache of keys and writes a log entry. It then notifies and refreshes the parent view if there is
 * one and closes the form. Guest users get neither the save button nor the toolbar listener.
 */
package kd.bos.mc.resource;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DBKeyFormPlugin extends AbstractFormPlugin {

    /**
     * 保存按钮
     */
    private static final String BAR_SAVE = "bar_save";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(!UserUtils.isGuestUser(), BAR_SAVE);
    }

    @Override
    public void registerListener(EventObject e) {
        // With no listener for guests, itemClick never runs for them.
        if (!UserUtils.isGuestUser()) {
            this.addItemClickListeners("tbmain");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!BAR_SAVE.equals(evt.getItemKey())) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String number = dataEntity.getString("number");
        String name = dataEntity.getString("name");

        // A blank number or name makes the click do nothing, with no message.
        if (!StringUtils.isBlank(number) && !StringUtils.isBlank(name)) {
            // The pattern needs at least two characters, the first being a letter, underscore,
            // dollar or dot, the rest also allowing digits; "db1" passes, "1db" and a lone "a"
            // fail.
            if (Tools.validateValue(number, "^[A-Za-z_$.]+[A-Za-z_$.\\d]+$")) {
                //判断分库标识是否存在
                long id = dataEntity.getLong("id");
                // A number already in use stops the save with an error and leaves the form open.
                if (DbKeyService.isExistNumber(number, id)) {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("分库标识[%s]已存在。", "DBKeyFormPlugin_1",
                                    "bos-mc-formplugin")
                            , number));
                    return;
                }
                //保存数据
                Date now = new Date();
                // The stored record is reloaded by id; when none is found a new entity is built.
                DynamicObject data = DbKeyService.getById(id);
                if (Objects.isNull(data)) {
                    data = BusinessDataServiceHelper.newDynamicObject("mc_dbkey_entity");
                }

                // Create time is set only when empty, so an edit keeps the original time.
                if (Objects.isNull(data.get("createtime"))) {
                    data.set("createtime", now);
                }

                data.set("number", number);
                data.set("name", this.getModel().getValue("name"));
                data.set("modifytime", now);
                // Every save sets status C and enable 1, whatever they held before.
                data.set("status", "C");
                data.set("enable", "1");
                SaveServiceHelper.save(new DynamicObject[]{data});
                // Cleared after the save so later cache reads pick up the new key.
                DeployCacheManager.clearDbKeyCache();

                Tools.addLog("mc_dbkey_entity", ResManager.loadKDString("保存", "DBKeyFormPlugin_2", "bos-mc-formplugin")
                        , String.format(ResManager.loadKDString("编辑分库标识【%s】", "DBKeyFormPlugin_3", "bos-mc-formplugin"), number));
                IFormView parentView = this.getView().getParentView();
                if (Objects.nonNull(parentView)) {
                    parentView.showSuccessNotification(ResManager.loadKDString("保存分库标识成功！", "DBKeyFormPlugin_4", "bos-mc-formplugin"));

                    parentView.updateView();
                    this.getView().sendFormAction(parentView);
                }
                // Marking the model unchanged keeps the close from treating the form as holding
                // unsaved edits.
                this.getModel().setDataChanged(false);
                this.getView().close();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("分库标识只能由数字，字母(Aa-Zz)，_（下划线），.（英文句号）和$组成,且不能以数字开头。", "DBKeyFormPlugin_0", "bos-mc-formplugin"));
            }
        }
    }
}
