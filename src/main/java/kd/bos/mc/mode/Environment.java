package kd.bos.mc.mode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cluster as the upgrade reads it: its id, number, and whether it runs on the vendor's cloud container platform,
 * with its account there (console key, API client, region, project and cluster name).
 */
public class Environment {
    private final long id;
    private final String number;
    private final boolean isusekdcloud;
    private final String xconsoleukey;
    private final String xapiclientid;
    private final String xapiclientsecret;
    private final String region;
    private final String pid;
    private final String cname;

    public Environment(DynamicObject env) {
        this.id = env.getLong("id");
        this.number = env.getString("number");
        this.isusekdcloud = env.getBoolean("isusekdcloud");
        this.xconsoleukey = env.getString("xconsoleukey");
        this.xapiclientid = env.getString("xapiclientid");
        this.xapiclientsecret = env.getString("xapiclientsecret");
        this.region = env.getString("region");
        this.pid = env.getString("pid");
        this.cname = env.getString("cname");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean getIsusekdcloud() {
        return isusekdcloud;
    }

    public String getXconsoleukey() {
        return xconsoleukey;
    }

    public String getXapiclientid() {
        return xapiclientid;
    }

    public String getXapiclientsecret() {
        return xapiclientsecret;
    }

    public String getRegion() {
        return region;
    }

    public String getPid() {
        return pid;
    }

    public String getCname() {
        return cname;
    }
}
