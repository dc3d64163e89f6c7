/*
 * Fills the "entry" grid from the "updateSteps" JSON object passed in the custom params. Each key
 * becomes a row's number, and each value supplies the row's sequence, name, formatted cost time
 * and the label of its segment state. Rows are collected first and then sorted by sequence before
 * being added, so the grid order follows "seq" rather than the JSON key order.
 */
package kd.bos.mc.upgrade.flow.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;

/**
 * @Description 单步骤执行结果页
 **/
public class UpgradeStepsFormPlugin extends UpgradeAbstractFormPlugin {

    @Override
    public void initialize(Map<String, Object> customParams) {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entry");
        // 清空旧数据
        entryEntities.clear();
        JSONObject steps = (JSONObject) customParams.getOrDefault("updateSteps", null);
        // The grid has already been cleared, so a missing or empty step map leaves it with no rows
        // instead of stale ones.
        if (steps == null || steps.isEmpty()) {
            return;
        }
        List<DynamicObject> entities = new ArrayList<>(steps.size());
        DynamicObjectType type = entryEntities.getDynamicObjectType();
        for (Map.Entry<String, Object> entry : steps.entrySet()) {
            String number = entry.getKey();
            JSONObject detail = (JSONObject) entry.getValue();
            DynamicObject entryEntity = new DynamicObject(type);
            entryEntity.set("seq", detail.getIntValue("seq"));
            entryEntity.set("number", number);
            entryEntity.set("item", detail.getString("name"));
            long costTime = detail.getLongValue("costTime");
            entryEntity.set("costtime", CommonUtils.formatTime(costTime));
            entryEntity.set("result", SegmentStatusEnum.getByName(detail.getString("state")).getLabel());
            entities.add(entryEntity);
        }
        // Sorts ascending by seq, so steps with seq 3, 1, 2 become rows in the order 1, 2, 3.
        // Stream sorting is stable, so rows with equal seq keep their insertion order.
        List<DynamicObject> list = entities.stream().sorted(Comparator.comparing(x -> x.getInt("seq"))).collect(Collectors.toList());
        entryEntities.addAll(list);
    }
}
