// Stand-in for the host platform's database route; every route leads to the host's one database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
}
