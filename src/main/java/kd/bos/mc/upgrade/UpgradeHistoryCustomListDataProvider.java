package kd.bos.mc.upgrade;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The pages of an upgrade history list (mc_upgrade_record), newest run first; the number of runs the list's filters
 * match is kept in the page cache under the key it is given.
 */
public class UpgradeHistoryCustomListDataProvider extends ListDataProvider {
    private static final String ENTITY = "mc_upgrade_record";
    private final String realCountCacheKey;
    private final IPageCache pageCache;

    public UpgradeHistoryCustomListDataProvider(String realCountCacheKey, IPageCache pageCache) {
        this.realCountCacheKey = realCountCacheKey;
        this.pageCache = pageCache;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = getQFilters().toArray(new QFilter[0]);
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "", filters, "starttime desc");
        pageCache.put(realCountCacheKey, String.valueOf(rows.size()));
        getQueryResult().setDataCount(rows.size());
        return new DynamicObjectCollection(rows.getDynamicObjectType(),
            rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
    }

    public int getRealCount() {
        return Integer.parseInt(pageCache.get(realCountCacheKey));
    }
}
