package kd.bos.mc.mode;

/**
 * A database on a database server: its instance and schema.
 */
public class DataBase {
    private String dbinstance;
    private String dbschema;

    public String getDbinstance() {
        return dbinstance;
    }

    public void setDbinstance(String dbinstance) {
        this.dbinstance = dbinstance;
    }

    public String getDbschema() {
        return dbschema;
    }

    public void setDbschema(String dbschema) {
        this.dbschema = dbschema;
    }
}
