/*
 * Runs the history list of audit records for one user and business object, opened from the audit
 * log list with its filter and order already set. It shares that list's rules: refresh calls
 * MCAduitLog.flush, and setFilter rejects opdate ranges longer than 3 times 31 days. Before each
 * page is packaged, every row gets a bizobjname looked up by form id in the PageMenuManager app
 * items.
 */
package kd.bos.mc.auditlog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.main.PageMenuManager;
import kd.bos.orm.query.QFilter;

public class HistoryAuditLogListPlugin extends AbstractListPlugin {

    private static final String OP_REFRESH = "refresh";

    /**
     * Same ignored form ids as the audit log list, so both lists resolve names alike.
     */
    private static final List<String> IGNORE_MENU_FORM_IDS = Arrays.asList("mc_about", "mc_audit_log");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // Only the refresh key is handled; other operations pass through unchanged.
            switch (operateKey) {
                case OP_REFRESH:
                    MCAduitLog.flush();
                    break;

            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qfilters = e.getQFilters();
        // There is no tree here, so the only filter work is the date-range check.
        boolean checkResult = this.check(qfilters);
        if (!checkResult) {
            throw new KDBizException(String.format(ResManager.loadKDString("操作时间查询范围不能超过%d个月。", "HistoryAuditLogListPlugin_0", "bos-mc-formplugin"), 3));
        }
    }

    public void beforePackageData(BeforePackageDataEvent evt) {
        DynamicObjectCollection coll = evt.getPageData();
        if (coll.isEmpty()) {
            return;
        }
        // Fetched once per page and searched linearly for each row.
        List<JSONObject> menuNodes = getMenuNodes();

        try {
            for (DynamicObject c : coll) {
                String bizobjnumber = c.getString("bizobjnumber");
                // The first menu item whose formid matches the row's bizobjnumber gives the name;
                // unmatched rows are left as they are.
                Optional<JSONObject> optional = menuNodes.stream().filter(p -> p.getString("formid").equals(bizobjnumber)).findFirst();
                optional.ifPresent(jsonObject -> c.set("bizobjname",jsonObject.get("name")));
            }
        }catch (Exception e){
            // A failure stops naming the remaining rows and shows a tip to unhide the bizobjnumber
            // column.
            getView().showTipNotification(ResManager.loadKDString("业务对象编码字段[bizobjnumber]已被隐藏，请调整列表设置。", "HistoryAuditLogListPlugin_1", "bos-mc-formplugin"));
        }
    }

    /**
     * Checks only opdate filters with nested conditions, taking the first quoted value as start
     * and the second as end; e.g. opdate >= 'A' and opdate <= 'B' gives A and B.
     */
    private boolean check(List<QFilter> qfilters) {
        //查询日志时段不能查过3个月
        int intervalMonth = 3;
        boolean checkResult = true;
        if (qfilters == null || qfilters.isEmpty()) return true;
        String operateTimeFieldName = "opdate";
        for (QFilter filter : qfilters) {
            if (!operateTimeFieldName.equals(filter.getProperty())) continue;

            String filterStr = filter.toString();
            List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
            if (qfilterNests == null || qfilterNests.isEmpty()) continue;

            //从过滤条件文本中取出引号内的起止时间
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            String startTime = filterStr.substring(0, filterStr.indexOf('\''));
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
            String endTime = filterStr.substring(0, filterStr.indexOf('\''));

            try {
                //yyyy-MM-dd HH:mm:ss
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime start = LocalDateTime.parse(startTime, dateTimeFormatter);
                LocalDateTime end = LocalDateTime.parse(endTime, dateTimeFormatter);
                // E.g. 94 days exceeds 3 * 31 = 93 and fails, while 93 passes. Each opdate filter
                // overwrites the result, so the last one parsed decides.
                long duration = ChronoUnit.DAYS.between(start, end);

                if (duration > intervalMonth * 31) {
                    checkResult = false;
                } else {
                    checkResult = true;
                }
            } catch (Exception ex) {
                // An unparsable time returns the result so far without looking at later filters.
                return checkResult;

            }
        }

        return checkResult;
    }

    /**
     * Rebuilt from PageMenuManager on each call; items are cast to JSONObject and the ignored form
     * ids are removed.
     */
    public static List<JSONObject> getMenuNodes() {
        JSONArray appItems = new PageMenuManager().getAppItems();
        return appItems.stream().map(p -> ((JSONObject) p)).filter(p -> !IGNORE_MENU_FORM_IDS.contains(p.getString("formid"))).collect(Collectors.toList());
    }
}
