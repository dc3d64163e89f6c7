/*
 * Runs only for the save operation and checks each rule on its own: it collects the labels of
 * every empty field into one list, reports them together as a single error, and compares the start
 * and end times only when nothing is missing.
 */
package kd.bos.mc.tenant.serviceforbidden;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

/**
 * Checks a service-forbidden rule before it is saved: its data centre, form and function (key and method) are
 * given, and it has a time span that ends after it starts.
 */
public class ServiceForbiddenValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any other operation key returns before any entity is looked at.
        if (!"save".equals(getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject rule = entity.getDataEntity();
            List<String> missing = new ArrayList<>();
            if (rule.getDynamicObject("datacenter") == null) {
                missing.add(ResManager.loadKDString("数据中心", "ServiceForbiddenValidator_0", "bos-mc-formplugin"));
            }
            if (StringUtils.isEmpty(rule.getString("formid"))) {
                missing.add(ResManager.loadKDString("表单编码", "ServiceForbiddenValidator_1", "bos-mc-formplugin"));
            }
            // Either function parameter being empty adds the same single label, so the message
            // never names it twice.
            if (StringUtils.isEmpty(rule.getString("funkeyparams")) || StringUtils.isEmpty(rule.getString("funmethodnameparams"))) {
                missing.add(ResManager.loadKDString("功能参数", "ServiceForbiddenValidator_2", "bos-mc-formplugin"));
            }
            Date start = rule.getDate("starttime");
            Date end = rule.getDate("endtime");
            if (start == null || end == null) {
                missing.add(ResManager.loadKDString("生效时间", "ServiceForbiddenValidator_3", "bos-mc-formplugin"));
            }
            // Joins the labels with 、 into one message per entity; the time order check sits in
            // the else branch, so start and end are never null there.
            if (!missing.isEmpty()) {
                addErrorMessage(entity, String.format(ResManager.loadKDString("请填写%s。", "ServiceForbiddenValidator_4",
                    "bos-mc-formplugin"), String.join("、", missing)));
            } else if (!end.after(start)) {
                // An end equal to the start also fails, since after is strict.
                addErrorMessage(entity, ResManager.loadKDString("结束时间须晚于开始时间。", "ServiceForbiddenValidator_5",
                    "bos-mc-formplugin"));
            }
        }
    }
}
