// Stand-in for the host platform's list data provider: reads one page of an entity's rows with the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private final QueryResult queryResult = new QueryResult();

    public static class QueryResult {
        private long dataCount;
        private DynamicObjectCollection collection;

        public void setDataCount(long dataCount) {
            this.dataCount = dataCount;
        }

        /** The count of the list's bills; the stand-in's list shows the data count only. */
        public void setBillDataCount(long billDataCount) {
        }

        public long getDataCount() {
            return dataCount;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }

        public DynamicObjectCollection getCollection() {
            return collection;
        }
    }

    public void setEntity(String entityName, List<QFilter> filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The type of the list's rows: the fields of the list's entity. */
    public EntityType getEntityType() {
        EntityType type = new EntityType(entityName, null);
        type.getFields().putAll(BusinessDataServiceHelper.type(entityName).getFields());
        return type;
    }

    public String getOrderByExpr() {
        return orderBy == null ? "" : orderBy;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The count of all rows the list's filters give. */
    public int getRealCount() {
        return QueryServiceHelper.query(entityName, "", filters.toArray(new QFilter[0])).size();
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all =
            QueryServiceHelper.query(entityName, "", filters.toArray(new QFilter[0]), getOrderByExpr());
        queryResult.setDataCount(all.size());
        return new DynamicObjectCollection(BusinessDataServiceHelper.type(entityName),
            all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
    }
}
