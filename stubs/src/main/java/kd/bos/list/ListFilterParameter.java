// Stand-in for the host platform's filter of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> filters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        filters.clear();
        filters.add(filter);
    }

    public void setQFilters(List<QFilter> qFilters) {
        filters.clear();
        filters.addAll(qFilters);
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    private String orderBy;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
