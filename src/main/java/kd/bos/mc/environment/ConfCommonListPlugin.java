/*
 * Supplies a custom list data provider for configuration entries of common_conf_entity, each
 * labelled with its parent's name. The provider adds an isleaf condition to the list's filters and
 * queries rows with the list's sort. It looks up parent names in a second query and masks
 * encrypted values. A showparentname filter is then applied in memory through compare, because
 * that column is filled from the parent row rather than stored. Paging and the total count are
 * computed over the in-memory rows after that filter, and both are written into the query result.
 */
package kd.bos.mc.environment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ConfCommonListPlugin extends AbstractListPlugin {

    /**
     * Replaces the platform's default provider so that getData below builds each page.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new CommonConfListDataProvider());
    }

    static class CommonConfListDataProvider extends ListDataProvider{

        @Override
        public DynamicObjectCollection getData(int start, int limit) {

            // Empty collection typed as common_conf_entity. It is returned as is, with count 0,
            // when no row survives; otherwise it receives the page rows.
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("common_conf_entity"),null);

            List<QFilter> filters = this.getQFilters();

            //查询环境上层节点名称过滤条件
            QFilter showParentNameFilter = null;
            // The showparentname condition is taken out of the filter list because that name comes
            // from the parent row, not a queried field. Only the first such filter is kept, and it
            // is applied later.
            Iterator<QFilter> filterIterator = filters.iterator();
            while(filterIterator.hasNext()){
                QFilter qFilter = filterIterator.next();
                if(qFilter.getProperty().equals("showparentname")){
                    showParentNameFilter = qFilter;
                    filterIterator.remove();
                    break;
                }
            }

            //只查询叶子节点
            filters.add(new QFilter("isleaf","=",Boolean.TRUE));

            String orderStr = this.getOrderByExpr();
            // With no sort from the list, rows come in descending parent id order. A sort on
            // showparentname becomes the same direction on parent, e.g. "showparentname asc" turns
            // into "parent asc"; this expects a direction word after the field name.
            orderStr = StringUtils.isEmpty(orderStr)?"parent desc":orderStr;
            if(orderStr.split(" ")[0].equals("showparentname")){
                orderStr = "parent " + orderStr.split(" ")[1];
            }
            DynamicObjectCollection rawData = QueryServiceHelper.query("common_conf_entity","id,number,name,value,createtime,modifytime,parent,isencrypt",this.getQFilters().toArray(new QFilter[]{}),orderStr);
            // Distinct parent ids feed one lookup of all parent names instead of a query per row.
            Set<Long> parentIds = rawData.stream().map(d -> d.getLong("parent")).collect(Collectors.toSet());


            DynamicObjectCollection nodes = QueryServiceHelper.query("common_conf_entity","id,name",new QFilter[]{new QFilter("id","in",parentIds)});
            Map<Long,String> configNameMap = new HashMap<>(nodes.size());
            for(DynamicObject d : nodes){
                configNameMap.put(d.getLong("id"),d.getString("name"));
            }

            List<HashMap<String,Object>> data = new ArrayList<>();
            for(DynamicObject d : rawData){
                String parentId = d.getString("parent");
                // Rows whose parent is not numeric, or whose parent id has no name in the lookup,
                // are dropped, so they count toward neither the total nor paging.
                if(!StringUtils.isNumeric(parentId)){
                    continue;
                }
                String parentName = configNameMap.get(Long.valueOf(parentId));
                if(Objects.isNull(parentName)){
                    continue;
                }
                HashMap<String,Object> row = new HashMap<>();
                row.put("id",d.get("id"));
                row.put("number",d.get("number"));
                row.put("name",d.get("name"));
                // Encrypted values never reach the list: a non-empty value shows as six asterisks
                // and an empty one stays empty.
                if(d.getBoolean("isencrypt")){
                    if(StringUtils.isNotEmpty(d.getString("value"))){
                        row.put("value","******");
                    }else{
                        row.put("value","");
                    }
                }else{
                    row.put("value",d.get("value"));
                }
                row.put("isencrypt",d.getBoolean("isencrypt"));
                Object createTime = d.get("createtime");
                if(Objects.nonNull(createTime)){
                    // Dates are held as epoch milliseconds in the row map and turned back into
                    // Date when the page rows are built.
                    row.put("createtime",((Date)createTime).getTime());
                }
                Object modifyTime = d.get("modifytime");
                if(Objects.nonNull(modifyTime)){
                    row.put("modifytime",((Date)modifyTime).getTime());
                }
                row.put("parent",d.get("parent"));
                row.put("showparentname",parentName);
                data.add(row);
            }

            int total;
            // Total is the number of rows that pass the showparentname filter, not the page size,
            // so the pager can reach every page.
            if(showParentNameFilter == null){
                total = data.size();
            }else{
                total = 0;
                for(Map<String,Object> d : data){
                    String showParentName = (String) d.get("showparentname");
                    if(showParentName == null || !compare(showParentName,showParentNameFilter)){
                        continue;
                    }
                    total++;
                }
            }
            if (data.isEmpty()) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(col);
                return col;
            }

            // count numbers the matching rows from 1. Rows up to start are skipped, and the loop
            // stops once limit rows are added. For start 10 and limit 5, counts 1 to 10 are
            // skipped, 11 to 15 are added, and it breaks at count 15.
            int count = 0;
            for (Map<String,Object> d : data) {
                if(showParentNameFilter != null){
                    String tmp = (String) d.get("showparentname");
                    if(tmp == null || !compare(tmp,showParentNameFilter)){
                        continue;
                    }
                }
                count++;
                if (start > 0 && start >= count) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
                row.set("id",d.get("id"));
                row.set("number",d.get("number"));
                row.set("name",d.get("name"));
                row.set("value",d.get("value"));
                Object createTime = d.get("createtime");
                if(Objects.nonNull(createTime)){
                    row.set("createtime",new Date((Long) createTime));
                }
                Object modifyTime = d.get("modifytime");
                if(Objects.nonNull(modifyTime)){
                    row.set("modifytime",new Date((Long)modifyTime));
                }
                row.set("parent",d.get("parent"));
                row.set("showparentname",d.get("showparentname"));
                row.set("isencrypt",d.get("isencrypt"));
                col.add(row);
                if (count - start == limit) {
                    break;
                }
            }
            getQueryResult().setDataCount(total);
            getQueryResult().setCollection(col);
            return col;
        }
    }

    /**
     * Evaluates one list filter against an in-memory string. = and != compare exactly. like and
     * not like treat a leading or trailing % as a wildcard: both ends means contains, trailing
     * means starts with, leading means ends with. Any other operator yields false.
     */
    public static boolean compare(String text, QFilter qFilter) {
        String operation = qFilter.getCP();
        switch (operation) {
            case "=":
                return text.equals(qFilter.getValue());
            case "!=":
                return !text.equals(qFilter.getValue());
            case "like":
                // The filter value is cast to String, so like and not like expect a text value.
                String value = (String) qFilter.getValue();
                if(value.endsWith("%") && value.startsWith("%")){
                    value = value.substring(1,value.length() - 1);
                    return text.contains(value);
                }else if(value.endsWith("%") && !value.startsWith("%")){
                    value = value.substring(0,value.length() - 1);
                    return text.startsWith(value);
                }else if(!value.endsWith("%") && value.startsWith("%")){
                    value = value.substring(1);
                    return text.endsWith(value);
                }
                break;
            case "not like":
                String notValue = (String) qFilter.getValue();
                if(notValue.endsWith("%") && notValue.startsWith("%")){
                    notValue = notValue.substring(1,notValue.length() - 1);
                    return !text.contains(notValue);
                }else if(notValue.endsWith("%") && !notValue.startsWith("%")){
                    notValue = notValue.substring(0,notValue.length() - 1);
                    return !text.startsWith(notValue);
                }else if(!notValue.endsWith("%") && notValue.startsWith("%")){
                    notValue = notValue.substring(1);
                    return !text.endsWith(notValue);
                }
                break;
            default:
                return false;
        }
        return false;
    }

}
