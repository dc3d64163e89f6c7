// Stand-in for the host platform's event in which list plug-ins add their filters to the list's query.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(Object source) {
        this(source, new ArrayList<>());
    }

    /** The event with the filters the user set on the list's filter panel, to which plug-ins may add. */
    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The order of the list's rows, as "field [asc|desc], ...". */
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
