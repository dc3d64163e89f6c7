/*
 * Syncs the route-key table from the bundled tpl.json template before the list binds its data. The
 * static TPL_JSON_HASH holds the hash of the last template applied without error. Once it is
 * non-zero, beforeBindData skips the sync entirely. updateRouteKeys reads the template and
 * resolves each route's "key" to a db-key id. It then updates the matching route-key record or
 * creates a new one, and saves all of them in one batch inside a new transaction. A failed batch
 * is rolled back and leaves the hash unchanged, so the next bind retries.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class RouteKeyListPlugin extends AbstractBasePlugIn {
    private static final Logger LOGGER = LoggerBuilder.getLogger(RouteKeyListPlugin.class);

    private static int TPL_JSON_HASH = 0;

    @Override
    public void beforeBindData(EventObject e) {
        // This check runs outside the lock. Two views can both pass it, and the second one is
        // stopped later by the hash comparison in updateRouteKeys.
        if (TPL_JSON_HASH != 0) {
            return;
        }
        try {
            getView().showLoading(new LocaleString(ResManager.loadKDString("更新路由表数据...", "RouteKeyListPlugin_2", "bos-mc-formplugin", new Object[0])));
            // Locking on the class serialises concurrent syncs, because they share the static hash
            // and write the same records.
            synchronized (RouteKeyListPlugin.class) {
                updateRouteKeys();
            }
        } catch (Exception ex) {
            // Errors raised while reading the template reach this catch. They are logged and
            // written to the operation log, and the loading mask is still hidden in finally.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            Tools.addLog("routekey_entity", ResManager.loadKDString("更新路由表数据", "RouteKeyListPlugin_0", "bos-mc-formplugin", new Object[0]), String.format(ResManager.loadKDString("执行失败：%s", "RouteKeyListPlugin_1", "bos-mc-formplugin", new Object[0]), ex.getMessage()));
        } finally {
            getView().hideLoading();
        }
    }


    public void updateRouteKeys() throws Exception {
        JSONObject src = MCProperties.getResource(getClass(), "tpl.json");
        // An unchanged template, judged by its hash, needs no database work.
        if (src.hashCode() == TPL_JSON_HASH) {
            return;
        }

        // A template without "routes" returns without setting the hash. Every later bind therefore
        // re-reads the template.
        if (Objects.isNull(src.get("routes"))) {
            return;
        }

        try (TXHandle tx = TX.requiresNew()) {
            try {
                updateRouteKeys(src);
                // The hash is recorded only after the batch succeeds.
                TPL_JSON_HASH = src.hashCode();
            } catch (Throwable t) {
                LOGGER.error("update route keys error.", t);
                // The error is swallowed after marking rollback, so the caller's catch never sees
                // failures from this inner step.
                tx.markRollback();
            }
        }
    }

    public void updateRouteKeys(JSONObject src) {
        JSONArray routes = src.getJSONArray("routes");
        // read all dbkeys by number collection
        JSONArray dbKeyNumbers = new JSONArray(routes.size());
        for (Object r : routes) {
            JSONObject route = (JSONObject) r;
            dbKeyNumbers.add(route.getString("key"));
        }
        // Numbers that do not resolve to a db key are absent from this map and are skipped in the
        // loop below.
        Map<String, Long> numberIdMap = DbKeyService.getNumberIdMap(dbKeyNumbers);

        // all exists route keys
        DynamicObject[] routeKeys = DbKeyService.getRouteKeys(numberIdMap.values());
        Map<Long, DynamicObject> routeKeyMap = new HashMap<>(routeKeys.length);
        // Route-key rows without a db key are ignored. The others are indexed by db-key id, and a
        // later row with the same id replaces an earlier one.
        for (DynamicObject routeKey : routeKeys) {
            if (Objects.isNull(routeKey.get("dbkey"))) {
                continue;
            }
            routeKeyMap.put((Long) routeKey.getDynamicObject("dbkey").getPkValue(), routeKey);
        }

        List<DynamicObject> data = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Object r : routes) {
            JSONObject route = (JSONObject) r;
            String dbKeyNumber = route.getString("key");
            Long dbKeyId = numberIdMap.get(dbKeyNumber);
            if (Objects.isNull(dbKeyId)) {
                continue; // without its shard key the route would be added again at every sync
            }
            DynamicObject routeKey = routeKeyMap.get(dbKeyId);
            // A route with no existing record gets a new one with createtime now, status "C" and
            // enable "1".
            if (Objects.isNull(routeKey)) {
                routeKey = BusinessDataServiceHelper.newDynamicObject("routekey_entity");
                routeKey.set("dbkey", dbKeyId);
                routeKey.set("createtime", now);
                routeKey.set("status", "C");
                routeKey.set("enable", "1");
            }
            // New and existing records alike get modifytime and routekey overwritten. For example,
            // route {"key":"k1","route":"r2"} sets routekey "r2" on the record for db key k1.
            routeKey.set("modifytime", now);
            routeKey.set("routekey", route.get("route"));
            data.add(routeKey);
        }
        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
    }
}
