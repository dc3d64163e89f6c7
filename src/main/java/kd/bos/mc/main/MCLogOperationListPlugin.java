/*
 * Lists operation log records through a custom data provider that loads each page itself and fills
 * in display fields. For every non-empty page it counts the records matching the list filters
 * whose user is not -1, stores that count in the page cache as "realCount" and reports it as the
 * list's data count. Each record's user, application and object ids are looked up in cached data
 * to set readable names, with fallback text when no match is found. On the new platform the
 * operation name and description are taken from alternate fields. An empty page reports a count of
 * zero and returns an empty collection of the list entity type.
 */
package kd.bos.mc.main;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.MCLogOperationService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class MCLogOperationListPlugin extends AbstractListPlugin {

    private static final Logger LOGGER = LoggerBuilder.getLogger(MCLogOperationListPlugin.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new MCLogOperationListDataProvider());
    }

    /**
     * Inner class, so it can read the enclosing plugin's page cache, which is where the count from
     * getData is kept.
     */
    class MCLogOperationListDataProvider extends ListDataProvider {
        public MCLogOperationListDataProvider() {
        }

        /**
         * Reads the count cached by getData, giving 0 until a non-empty page has been loaded. An
         * empty page does not update the cached value.
         */
        public int getRealCount() {

            String realCount = MCLogOperationListPlugin.this.getPageCache().get("realCount");
            if (StringUtils.isEmpty(realCount)) {
                return 0;
            } else {
                return Integer.parseInt(realCount);
            }
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Empty collection of the list entity type, returned only when the page has no
            // records.
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("mc_log_operation_list"), null);
            // Paging is done by the service using start and limit together with the list's own
            // filters and sort order.
            DynamicObjectCollection mcLogOperations = MCLogOperationService.getAllMCLogOperation(getQFilters(),getOrderByExpr(),start, limit);
            if (mcLogOperations != null && !mcLogOperations.isEmpty()) {

                // The total counts only rows that match the list filters and whose user is not -1.
                // It is stored for getRealCount and also used as the list's data count.
                List<QFilter> countFilters = new ArrayList<>(getQFilters());
                countFilters.add(new QFilter("user", "!=", -1L));
                int count = MCLogOperationService.count4Log(countFilters.toArray(new QFilter[0]));
                MCLogOperationListPlugin.this.getPageCache().put("realCount", String.valueOf(count));

                // The platform check runs once per page rather than once per record.
                boolean newPlatform = MCLogOperationService.isNewPlatform();
                for (DynamicObject mcLogOperation : mcLogOperations) {
                    //1.设置用户、应用、对象名称
                    Long userId = mcLogOperation.getLong("user");
                    String bizAppId = mcLogOperation.getString("bizapp");
                    String bizObjId = mcLogOperation.getString("bizobj");

                    //用户
                    DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("mc_new_user",
                            "number,name,id",
                            new QFilter[]{new QFilter("id", "=", userId)});

                    //应用
                    DynamicObject bizAppObj = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
                            "number,name,id",
                            new QFilter[]{new QFilter("id", "=", bizAppId)});

                    //对象类型
                    DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache("bos_objecttype",
                            "number,name,id",
                            new QFilter[]{new QFilter("id", "=", bizObjId)});

                    // Each lookup that finds no match gets localized fallback text, so every
                    // record always has all three display names set.
                    mcLogOperation.set("v_user_name", userObj != null ? userObj.getString("name") : ResManager.loadKDString("未知用户", "MCLogOperationListPlugin_0", "bos-mc-formplugin"));
                    mcLogOperation.set("v_bizapp_name", bizAppObj != null ? bizAppObj.getString("name") : ResManager.loadKDString("未知应用", "MCLogOperationListPlugin_1", "bos-mc-formplugin"));
                    mcLogOperation.set("v_bizobj_name", bizObj != null ? bizObj.getString("name") : ResManager.loadKDString("未知对象", "MCLogOperationListPlugin_2", "bos-mc-formplugin"));

                    if (newPlatform) {
                        //2.设置操作名称和操作描述
                        mcLogOperation.set("opname", mcLogOperation.getString("opnamee"));
                        mcLogOperation.set("opdescription", mcLogOperation.getString("opdescriptione"));
                    }
                }
                // The reported total is the filtered count, not the size of this page, so paging
                // covers all matching records.
                getQueryResult().setDataCount(count);
                return mcLogOperations;
            } else {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(col);
                return col;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
