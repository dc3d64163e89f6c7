package kd.bos.mc;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;

/**
 * The address of a database server, "host" or "host:port"; a cluster has one per row of its entry entryentity.
 */
public class MCDBAddress {
    private final String host;
    private final int port;

    private MCDBAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The addresses of the cluster rows (field ips) that are filled in; a port that is not a number throws
     * NumberFormatException.
     */
    public static List<MCDBAddress> convert(DynamicObjectCollection rows) {
        List<MCDBAddress> addresses = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String ips = row.getString("ips");
            if (StringUtils.isEmpty(ips)) {
                continue;
            }
            int colon = ips.lastIndexOf(':');
            addresses.add(colon < 0 ? new MCDBAddress(ips.trim(), 0)
                : new MCDBAddress(ips.substring(0, colon).trim(), Integer.parseInt(ips.substring(colon + 1).trim())));
        }
        return addresses;
    }

    /**
     * The addresses joined by commas.
     */
    public static String toString(List<MCDBAddress> addresses) {
        return addresses.stream().map(MCDBAddress::toString).collect(Collectors.joining(","));
    }

    /**
     * The server addresses of a database record followed by "/instance".
     */
    public static String toString(DynamicObject db) {
        return toString(db, true);
    }

    /**
     * The server addresses of a database record: every cluster address, else ip:port; with the instance, followed by
     * "/instance".
     */
    public static String toString(DynamicObject db, boolean withInstance) {
        String addresses = db.getBoolean("iscluster") ? toString(convert(db.getDynamicObjectCollection("entryentity")))
            : new MCDBAddress(db.getString("ip"), db.getInt("port")).toString();
        return withInstance ? addresses + "/" + db.getString("instancename") : addresses;
    }

    @Override
    public String toString() {
        return port > 0 ? host + ":" + port : host;
    }
}
