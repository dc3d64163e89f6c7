/*
 * Supplies paged rows of current versions for one category and data center, and stores the total
 * match count in the page cache under a key such as eme_42 for getRealCount. Rows are reformatted
 * for display before they are returned.
 */
package kd.bos.mc.version;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.mc.entity.VersionMutexRuleEntity;
import kd.bos.mc.upgrade.UpgradeVersionService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * 数据分页
 *
 **/
class VersionsListDataProvider extends ListDataProvider {

    IPageCache cache;
    String cacheKey;

    public VersionsListDataProvider(IPageCache cache, String type, long dcId) {
        this.cache = cache;
        this.cacheKey = type + "_" + dcId;
    }

    /**
     * Reads the count that getData stored under the same key, so getData must run first.
     */
    public int getRealCount() {
        return Integer.parseInt(cache.get(cacheKey));
    }

    @Override
    public String getOrderByExpr() {
        // Product number ascending, then newest execution time first within each product.
        return String.format("%s asc, %s desc", "productnumber", "executetime");
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = getQFilters().toArray(new QFilter[0]);
        // The count uses the same filters as the page query, so the cached total matches the rows
        // being paged.
        int count = UpgradeVersionService.getDcCurrentVersionsCount(filters);
        cache.put(cacheKey, String.valueOf(count));
        String orderByExpr = getOrderByExpr();
        DynamicObjectCollection data = UpgradeVersionService.getCurrentVersions(filters, orderByExpr, start, limit);
        if (data == null || data.isEmpty()) {
            return data;
        }
        for (DynamicObject datum : data) {
            // region列增加中文映射
            String region = datum.getString("region");
            // Region codes are lower-cased before the mode lookup; codes with no mode name stay as
            // stored.
            String mode = VersionMutexRuleEntity.ModeTypeEnum.getNameByCode(region.toLowerCase());
            if (StringUtils.isNotBlank(mode)) {
                datum.set("region", mode);// 模式
            }
            // type列英文大写
            String type = datum.getString("type");
            if (StringUtils.isNotBlank(type)) {
                // For example, ptcm becomes PTCM.
                datum.set("type", type.toUpperCase());
            }
        }
        return data;
    }
}
