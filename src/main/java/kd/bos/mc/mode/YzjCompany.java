package kd.bos.mc.mode;

/**
 * The collaboration-cloud (YZJ) work circle of a data centre: its company name, id (eid), key file (Base64), the
 * cloud's address, and the account that registered it.
 */
public class YzjCompany {
    private String companyName;
    private String eid;
    private String keyFile;
    private String yzjurl;
    private String yzjAccount;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getYzjurl() {
        return yzjurl;
    }

    public void setYzjurl(String yzjurl) {
        this.yzjurl = yzjurl;
    }

    public String getYzjAccount() {
        return yzjAccount;
    }

    public void setYzjAccount(String yzjAccount) {
        this.yzjAccount = yzjAccount;
    }
}
