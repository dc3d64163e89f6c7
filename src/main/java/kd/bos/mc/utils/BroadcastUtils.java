package kd.bos.mc.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Message broadcasts: a title and rich text that the pages of a cluster's data centres show for a while. A message
 * is sent under a code of its own to each data centre through the cluster's services and kept in the history
 * (broadcast_history: cluster id, code, title, message, duration, send time and the data centres, an entry of table
 * T_MC_BROADCAST_DC_H whose column fbasedataid holds the data centre); a recall takes it back by that code.
 */
public class BroadcastUtils {
    private static final String ENTITY = "broadcast_history";
    private static final String DATACENTERS = "datacenters";
    private static final String DATACENTER = "basedataid";
    private static final int TIMEOUT = 5000;

    /**
     * Sends the message to the data centres (ids joined by ','), one after another, and keeps it in the history with
     * those that took it. Throws KDException when the cluster's services refuse, IOException when they cannot be
     * reached; true when every data centre took it.
     */
    public static boolean messageBroadcast(Long envId, String dcIds, String title, String message, Integer duringTime)
        throws IOException {
        String url = EnvironmentService.getMserviceUrl(envId);
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        history.set("clusterid", String.valueOf(envId));
        history.set("code", UUID.randomUUID().toString().replace("-", ""));
        history.set("title", title);
        history.set("message", message);
        history.set("duringtime", duringTime);
        history.set("sendtime", new Date());
        JSONObject body = new JSONObject();
        body.put("code", history.getString("code"));
        body.put("title", title);
        body.put("content", message);
        body.put("duration", duringTime);
        DynamicObjectCollection sentTo = history.getDynamicObjectCollection(DATACENTERS);
        try {
            for (String dcId : dcIds.split(",")) {
                MserviceApiUtil.post(url, "/mc/broadcast", token(url, Long.parseLong(dcId)), body, TIMEOUT);
                sentTo.addNew().set(DATACENTER, Long.parseLong(dcId));
            }
        } finally {
            if (!sentTo.isEmpty()) {
                SaveServiceHelper.save(new DynamicObject[] {history});
            }
        }
        return true;
    }

    /**
     * The page of the history of the clusters (ids joined by ',') that matches the filters, in the given order
     * (fields with asc or desc, joined by ','; newest first when empty). Each row's datacenters holds the row's id,
     * the key of its data-centre rows.
     */
    public static DynamicObjectCollection getHistoryBroadcastMessage(String envIds, List<QFilter> filters,
        String orderBy, int start, int limit) {
        List<DynamicObject> rows = new ArrayList<>();
        if (StringUtils.isNotBlank(envIds)) {
            List<QFilter> all = new ArrayList<>(filters);
            all.add(clusterFilter(envIds));
            rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(ENTITY,
                "id,clusterid,code,title,message,duringtime,sendtime", all.toArray(new QFilter[0]))));
            rows.sort(order(StringUtils.isBlank(orderBy) ? "sendtime desc" : orderBy));
        }
        List<DynamicObject> page = rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));
        page.forEach(row -> row.set(DATACENTERS, row.getPkValue()));
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ENTITY), page);
    }

    /** The rows of the history that belong to the clusters (ids joined by ','). */
    public static QFilter clusterFilter(String envIds) {
        return new QFilter("clusterid", "in",
            Arrays.stream(envIds.split(",")).map(String::trim).collect(Collectors.toList()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> field = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? field.reversed() : field);
        }
        return order;
    }

    /** The code of a broadcast of the history, or null when there is none. */
    public static String getMessageCode(Long broadcastId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle(broadcastId, ENTITY);
        return history == null ? null : history.getString("code");
    }

    /**
     * Recalls a broadcast of the history from its data centres, one after another, and drops it from the history
     * once none is left; a data centre that has given it back is dropped from it at once, so that a failed recall
     * can be repeated.
     */
    public static void deleteBroadcast(Long broadcastId) throws Exception {
        DynamicObject history = BusinessDataServiceHelper.loadSingle(broadcastId, ENTITY);
        if (history == null) {
            throw new KDException(new ErrorCode("mc.broadcast.missing", String.format(
                ResManager.loadKDString("消息广播记录[%s]不存在。", "BroadcastUtils_0", "bos-mc-formplugin"), broadcastId)));
        }
        String url = EnvironmentService.getMserviceUrl(Long.parseLong(history.getString("clusterid")));
        JSONObject body = new JSONObject();
        body.put("code", history.getString("code"));
        DynamicObjectCollection sentTo = history.getDynamicObjectCollection(DATACENTERS);
        try {
            while (!sentTo.isEmpty()) {
                MserviceApiUtil.post(url, "/mc/broadcast/recall", token(url, sentTo.get(0).getLong(DATACENTER)), body,
                    TIMEOUT);
                sentTo.remove(0);
            }
        } finally {
            if (sentTo.isEmpty()) {
                DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", broadcastId).toArray());
            } else {
                SaveServiceHelper.save(new DynamicObject[] {history});
            }
        }
    }

    private static String token(String url, long dcId) {
        return MserviceApiUtil.getAccessToken(url, dcId, TIMEOUT);
    }
}
