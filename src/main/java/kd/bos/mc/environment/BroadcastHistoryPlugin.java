/*
 * Serves the broadcast-message history list. It installs its own data provider, which fetches one
 * page through BroadcastUtils, limited to the environment ids passed in the custom parameter
 * "envIds". The provider counts all matching rows, caches that total in the page cache under
 * "realCount" and fills display-only fields: a recall link, data-center names, the cluster name
 * and a view link. A click on the recall link deletes the broadcast, logs the result and notifies
 * the user. A click on the view link opens a modal preview form.
 */
package kd.bos.mc.environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.BroadcastUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class BroadcastHistoryPlugin extends AbstractListPlugin {
    private final static Logger LOGGER = LoggerBuilder.getLogger(BroadcastHistoryPlugin.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replacing the provider makes getData below supply the rows and total for this list.
        args.setListDataProvider(new BroadcastMsgListDataProvider());
    }

    private final class BroadcastMsgListDataProvider extends ListDataProvider {

        /**
         * Reads the total cached by getData and returns 0 until a count has been cached.
         */
        public int getRealCount() {
            String count = BroadcastHistoryPlugin.this.getPageCache().get("realCount");
            return Objects.isNull(count) ? 0 : Integer.parseInt(count);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection col
                    = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("broadcast_history"), null);

            // The same envIds string limits both the page query and the cluster filter used for
            // the total.
            String envIds = (String) BroadcastHistoryPlugin.this.getView().getFormShowParameter().getCustomParam("envIds");

            // The copy lets the cluster filter be added for counting without altering the list's
            // own filter list.
            List<QFilter> qFilters = new ArrayList<>(getQFilters());

            DynamicObjectCollection historyBroadcastMessage
                    = BroadcastUtils.getHistoryBroadcastMessage(envIds, getQFilters(), getOrderByExpr(), start, limit);
            // With no rows on the page, the total is set to 0 and an empty broadcast_history
            // collection is returned. No count query runs and the cache is not written.
            if (historyBroadcastMessage == null || historyBroadcastMessage.isEmpty()) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(col);
                return col;
            }

            // The total is counted with the list filters and the clusters of the page, not
            // `start`/`limit`, so paging shows the full row count.
            qFilters.add(BroadcastUtils.clusterFilter(envIds));
            int count = ORM.create().count(this.getClass().getName(), "broadcast_history", qFilters.toArray(new QFilter[0]));

            // Cached so getRealCount returns the same total the query result reports.
            BroadcastHistoryPlugin.this.getPageCache().put("realCount", Integer.toString(count));

            for (DynamicObject obj : historyBroadcastMessage) {
                // clusterid is stored as a string and parsed to a long to look up the environment
                // name.
                String envName = EnvironmentService.getEnvName(Long.parseLong(obj.getString("clusterid")));
                // The "datacenters" value is placed verbatim in the IN list of queryShowDcName, so
                // it must be a comma-separated id list.
                String historyId = obj.getString("datacenters");
                // These v_ fields exist only for display; the two link texts are what the user
                // clicks in billListHyperLinkClick.
                obj.set("v_delete", ResManager.loadKDString("消息撤回", "BroadcastHistoryPlugin_6", "bos-mc-formplugin"));
                obj.set("v_datacenters", queryShowDcName(historyId));
                obj.set("v_cluster", envName);
                obj.set("v_message", ResManager.loadKDString("内容查看", "BroadcastHistoryPlugin_5", "bos-mc-formplugin"));
            }

            getQueryResult().setDataCount(count);
            getQueryResult().setCollection(historyBroadcastMessage);
            return historyBroadcastMessage;
        }

        /**
         * Joins the names of the data centers linked to the given history ids with ';' and strips
         * the last separator. For example, names A and B give "A;B;" and then "A;B". No rows give
         * "".
         */
        private String queryShowDcName(String historyId) {
            StringBuilder showDcNames = new StringBuilder();
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet rows = DB.queryDataSet(this.getClass().getName(), DBRoute.base,
                    "SELECT fname from t_mc_datacenter_l where fid in (Select FBASEDATAID FROM T_MC_BROADCAST_DC_H WHERE FID IN (" + historyId + "))")) {
                while (rows.hasNext()) {
                    Row next = rows.next();
                    showDcNames.append(next.getString("fname")).append(';');
                }
            }

            return StringUtils.removeEnd(showDcNames.toString(), ";");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();

        // The focused row's primary key identifies the broadcast; with no focused row, the click
        // does nothing.
        Long broadcastId = (Long) ((BillList) this.getControl("billlistap")).getFocusRowPkId();
        if (Objects.isNull(broadcastId)) {
            return;
        }

        switch (fieldName) {
            case "v_delete":
                // Cancelling stops the platform's default hyperlink handling, so only the recall
                // below runs.
                args.setCancel(true);

                // The code is read before deletion so that both the failure and success log texts
                // can still name the message.
                String messageCode = BroadcastUtils.getMessageCode(broadcastId);
                try {
                    BroadcastUtils.deleteBroadcast(broadcastId);
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    String fmt = ResManager.loadKDString("消息[%1$s]删除失败：%2$s", "BroadcastHistoryPlugin_0",
                            "bos-mc-formplugin");

                    // The operation log keeps the raw exception message, while the notification
                    // shows the shortened text from wrapErrorMessage.
                    Tools.addLog("broadcast_history",
                            ResManager.loadKDString("消息广播", "BroadcastHistoryPlugin_1", "bos-mc-formplugin"),
                            String.format(fmt, messageCode, e.getMessage()));

                    this.getView().showErrorNotification(String.format(fmt, messageCode, wrapErrorMessage(e)));
                    return;
                }

                Tools.addLog("broadcast_history",
                        ResManager.loadKDString("消息广播", "BroadcastHistoryPlugin_1", "bos-mc-formplugin"),
                        String.format(ResManager.loadKDString("消息[%s]删除成功", "BroadcastHistoryPlugin_2",
                                "bos-mc-formplugin"), messageCode));
                this.getView().showSuccessNotification(ResManager.loadKDString("消息撤回成功。", "BroadcastHistoryPlugin_7",
                        "bos-mc-formplugin"));
                break;
            case "v_message":
                args.setCancel(true);
                //查看内容
                this.showBroadcastMessage(broadcastId);
                break;
            default:
                //do nothing
        }
    }

    /**
     * Takes the localized token-failure template and keeps the part before the full-width colon as
     * a marker. If the message contains that marker or the English phrase, only the phrase is
     * shown; otherwise the whole message is. "。" is appended unless the text ends with "。" or ".".
     * For example, "Failed to obtain Cosmic token: timeout" becomes "Failed to obtain Cosmic
     * token。". A null message becomes "。".
     */
    private static String wrapErrorMessage(Throwable e) {
        String matcher = ResManager.loadKDString("获取苍穹token失败：%1$s(mserviceUrl=%2$s;tenantId=%3$s;accountId=%4$s)", "MserviceApiUtil_10", "bos-mc-formplugin").split("：")[0];
        String message = Objects.toString(e.getMessage(), "");
        String matcherEng = "Failed to obtain Cosmic token";
        String res = "";
        if (message.contains(matcher)) {
            res = matcher;
        } else if (message.contains(matcherEng)) {
            res = matcherEng;
        } else {
            res = message;
        }

        return res.endsWith("。") || res.endsWith(".") ? res : res + "。";
    }

    /**
     * The preview form receives the broadcast id as custom parameter "broadcastId" and opens
     * modally over the list.
     */
    private void showBroadcastMessage(long broadcastId) {

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("preview_broadcast_msg");
        fsp.setCustomParam("broadcastId", broadcastId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }
}
