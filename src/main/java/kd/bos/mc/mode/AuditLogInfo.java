package kd.bos.mc.mode;

/**
 * The operation of an audit record and its short description.
 */
public class AuditLogInfo {
    private String opname;
    private String modifycontent;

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
}
