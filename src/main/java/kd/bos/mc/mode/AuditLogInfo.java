package kd.bos.mc.mode;

/**
 * The operation of an audit record and its short description; and, where the record is for another bill than the
 * data audited, that bill: its entity (number, name), id and number.
 */
public class AuditLogInfo {
    private String opname;
    private String modifycontent;
    private String bizobjnumber;
    private String bizobjname;
    private String modifybillid;
    private String modifybillno;

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }

    public String getModifycontent() {
        return modifycontent;
    }

    public void setModifycontent(String modifycontent) {
        this.modifycontent = modifycontent;
    }

    public String getBizobjnumber() {
        return bizobjnumber;
    }

    public void setBizobjnumber(String bizobjnumber) {
        this.bizobjnumber = bizobjnumber;
    }

    public String getBizobjname() {
        return bizobjname;
    }

    public void setBizobjname(String bizobjname) {
        this.bizobjname = bizobjname;
    }

    public String getModifybillid() {
        return modifybillid;
    }

    public void setModifybillid(String modifybillid) {
        this.modifybillid = modifybillid;
    }

    public String getModifybillno() {
        return modifybillno;
    }

    public void setModifybillno(String modifybillno) {
        this.modifybillno = modifybillno;
    }
}
