/*
 * Holds one data centre's settings as plain fields, read and written only through getters and
 * setters, with no checks between fields. The setters that take a Boolean (setDefault,
 * setDbReadOnly, setSynchronize, setDtsEnable) store a null as false, so their getters always
 * yield true or false. The other setters store what they get as is, including null and, for the
 * long fields, 0. Its databases live in dataBaseList, which starts as an empty list and is handed
 * out and replaced by reference.
 */
package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * A data centre of a tenant (mc_datacenter_entity) with its databases, as the data-centre dialog edits it and the
 * synchronisation and database build read it.
 */
public class DataCenter {
    /** the id; null for a data centre not yet saved */
    private Long centerId;
    private Long tenantId;
    private String code;
    private String dcName;
    private boolean enable;
    /** whether it has been synchronised with its tenant (hasynchronized) */
    private boolean hasSynchronize;
    private String adminPhone;
    private String adminEmail;
    private String userPhone;
    private String outSystemFlag;
    private String version;
    private boolean isDefault;
    private boolean dbReadOnly;
    /** whether its organisation is synchronised to the collaboration cloud (issynchorized) */
    private boolean synchronize;
    private boolean dtsEnable;
    private String dcDomain;
    /** 0: none */
    private long dataWarehouse;
    /** comma-separated ids */
    private String esLogIds;
    private boolean esLogEnable;
    /** comma-separated ids */
    private String olapIds;
    /** 0: none */
    private long olapBudget;
    /** JSON */
    private String esLogArchiveInfo;
    /** 0: none */
    private long esCluster;
    private String ssoPlugin;
    /** comma-joined codes */
    private String loginType;
    /** the collaboration-cloud choice: 1 none, 2 public, 3 private */
    private String useYzj;
    private YzjCompany yzjCompany;
    private List<DataBase> dataBaseList = new ArrayList<>();

    /**
     * Leaves every field at its default: centerId null, flags false, longs 0 and strings null.
     */
    public DataCenter() {
    }

    /**
     * Boxes the id into centerId, so any value, 0 included, is kept as non-null.
     */
    public DataCenter(long centerId) {
        this.centerId = centerId;
    }

    /**
     * Null for an unsaved data centre; unboxing it into a long then throws NullPointerException.
     */
    public Long getCenterId() {
        return centerId;
    }

    public void setCenterId(Long centerId) {
        this.centerId = centerId;
    }

    /**
     * Boxed like centerId, so it is null until set, and unboxing a null here throws
     * NullPointerException.
     */
    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isHasSynchronize() {
        return hasSynchronize;
    }

    public void setHasSynchronize(boolean hasSynchronize) {
        this.hasSynchronize = hasSynchronize;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public void setAdminPhone(String adminPhone) {
        this.adminPhone = adminPhone;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getOutSystemFlag() {
        return outSystemFlag;
    }

    public void setOutSystemFlag(String outSystemFlag) {
        this.outSystemFlag = outSystemFlag;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Boolean.TRUE.equals turns both null and false into false, so setDefault(null) makes
     * isDefault() return false.
     */
    public void setDefault(Boolean isDefault) {
        this.isDefault = Boolean.TRUE.equals(isDefault);
    }

    public boolean isDbReadOnly() {
        return dbReadOnly;
    }

    /**
     * Same null-to-false rule as setDefault.
     */
    public void setDbReadOnly(Boolean dbReadOnly) {
        this.dbReadOnly = Boolean.TRUE.equals(dbReadOnly);
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    /**
     * Same null-to-false rule as setDefault.
     */
    public void setSynchronize(Boolean synchronize) {
        this.synchronize = Boolean.TRUE.equals(synchronize);
    }

    public boolean isDtsEnable() {
        return dtsEnable;
    }

    /**
     * Same null-to-false rule as setDefault, so a null leaves DTS off.
     */
    public void setDtsEnable(Boolean dtsEnable) {
        this.dtsEnable = Boolean.TRUE.equals(dtsEnable);
    }

    public String getDcDomain() {
        return dcDomain;
    }

    public void setDcDomain(String dcDomain) {
        this.dcDomain = dcDomain;
    }

    public long getDataWarehouse() {
        return dataWarehouse;
    }

    /**
     * Passing 0 clears the data warehouse, by the field's rule of 0 for none.
     */
    public void setDataWarehouse(long dataWarehouse) {
        this.dataWarehouse = dataWarehouse;
    }

    public String getEsLogIds() {
        return esLogIds;
    }

    /**
     * The ids stay one comma-separated string here, such as "11,12" for two ids, and nothing in
     * this class splits it.
     */
    public void setEsLogIds(String esLogIds) {
        this.esLogIds = esLogIds;
    }

    public boolean isEsLogEnable() {
        return esLogEnable;
    }

    /**
     * Takes a primitive boolean, unlike setDtsEnable, so passing a null Boolean here throws
     * NullPointerException on unboxing.
     */
    public void setEsLogEnable(boolean esLogEnable) {
        this.esLogEnable = esLogEnable;
    }

    public String getOlapIds() {
        return olapIds;
    }

    public void setOlapIds(String olapIds) {
        this.olapIds = olapIds;
    }

    public long getOlapBudget() {
        return olapBudget;
    }

    public void setOlapBudget(long olapBudget) {
        this.olapBudget = olapBudget;
    }

    public String getEsLogArchiveInfo() {
        return esLogArchiveInfo;
    }

    public void setEsLogArchiveInfo(String esLogArchiveInfo) {
        this.esLogArchiveInfo = esLogArchiveInfo;
    }

    public long getEsCluster() {
        return esCluster;
    }

    /**
     * Passing 0 sets it to none, by the field's rule.
     */
    public void setEsCluster(long esCluster) {
        this.esCluster = esCluster;
    }

    public String getSsoPlugin() {
        return ssoPlugin;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getUseYzj() {
        return useYzj;
    }

    public void setUseYzj(String useYzj) {
        this.useYzj = useYzj;
    }

    public YzjCompany getYzjCompany() {
        return yzjCompany;
    }

    public void setYzjCompany(YzjCompany yzjCompany) {
        this.yzjCompany = yzjCompany;
    }

    /**
     * Returns the live list, so adding to it changes this data centre's databases directly.
     */
    public List<DataBase> getDataBaseList() {
        return dataBaseList;
    }

    /**
     * Keeps the passed list itself, not a copy, and accepts null, after which getDataBaseList
     * returns null.
     */
    public void setDataBaseList(List<DataBase> dataBaseList) {
        this.dataBaseList = dataBaseList;
    }
}
