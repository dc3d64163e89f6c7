package kd.bos.mc.tenant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.license.LicenceSchemeInit;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Synchronises a data centre with its tenant through the services of the tenant's cluster: the organisation (and the
 * collaboration-cloud work circle), the languages, the time zone, the administrator and the message channel, each
 * sent to its path (/mc/datacenter/org, language, timezone, admin, msgchannel) for the data centre. Also opens the
 * progress dialog (mc_messagebox_dialog, MessageBoxDialogPlugin) of such a synchronisation or of a database build.
 */
public class SyncDataCenterUpdater {
    private static final String FORM = "mc_messagebox_dialog";

    /**
     * The progress dialog of the operation (exeDataCenter: build the databases; exeSynchronization,
     * exeSynchronizationAuto: synchronise, the latter also resetting the licence-key scheme; exeOnlyAdminPhone:
     * the administrator only) on the data centre; the owner hears of its closing under the operation.
     */
    public static FormShowParameter getShowParameter(String operation, DataCenter dc, IFormPlugin owner) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption("exeDataCenter".equals(operation)
            ? ResManager.loadKDString("创建数据库", "SyncDataCenterUpdater_0", "bos-mc-formplugin")
            : ResManager.loadKDString("同步数据中心", "SyncDataCenterUpdater_1", "bos-mc-formplugin"));
        fsp.setCustomParam("operation", operation);
        fsp.setCustomParam("datacenter", SerializationUtils.toJsonString(dc));
        fsp.setCloseCallBack(new CloseCallBack(owner, operation));
        return fsp;
    }

    /**
     * What the synchronisation sends: the services' address, the tenant and data centre, its system database
     * (may be none), administrator, company and work circle, and whether the circle is used (isyzjenable "1"/"0").
     */
    public static Map<String, String> createBaseInfo(Tenant tenant, DataCenter dc, DataBase sysDb) {
        Map<String, String> base = new HashMap<>();
        base.put("mserviceurl", EnvironmentService.getMserviceUrl(DataCenterService.getCluster(dc.getCenterId())));
        base.put("tenant", tenant.getBillNo());
        base.put("datacenter", String.valueOf(dc.getCenterId()));
        base.put("dcnumber", dc.getCode());
        base.put("dcname", dc.getDcName());
        base.put("sysdb", sysDb == null ? "" : sysDb.getDbinstance());
        base.put("adminphone", Objects.toString(dc.getAdminPhone(), ""));
        base.put("adminemail", Objects.toString(dc.getAdminEmail(), ""));
        YzjCompany company = dc.getYzjCompany();
        boolean yzj = ("2".equals(dc.getUseYzj()) || "3".equals(dc.getUseYzj())) && company != null;
        base.put("isyzjenable", CommonUtils.getBooleanValue(yzj));
        base.put("companyname", yzj && StringUtils.isNotEmpty(company.getCompanyName()) ? company.getCompanyName()
            : Objects.toString(tenant.getCompanyName(), ""));
        base.put("eid", yzj ? Objects.toString(company.getEid(), "") : "");
        base.put("yzjurl", yzj ? Objects.toString(company.getYzjurl(), "") : "");
        return base;
    }

    /**
     * Sends the organisation (the company) and, where needed, the work circle, and whether the organisation is kept in
     * step with the circle; what was done.
     */
    public static String synchronizeYzjAndOrg(Map<String, String> base, boolean needYzj, boolean isSynchronize) {
        JSONObject body = new JSONObject(true);
        body.put("companyname", base.get("companyname"));
        body.put("syncyzj", isSynchronize);
        if (needYzj) {
            body.put("eid", base.get("eid"));
            body.put("yzjurl", base.get("yzjurl"));
        }
        send(base, "org", body);
        return String.format(ResManager.loadKDString("同步组织[%s]成功。", "SyncDataCenterUpdater_2", "bos-mc-formplugin"),
            base.get("companyname"));
    }

    /**
     * Sends the tenant's languages, the default one first; what was done.
     */
    public static String synchronizeLanguage(Map<String, String> base, Tenant tenant) {
        JSONObject body = new JSONObject(true);
        body.put("languages", tenant.getLanguages());
        send(base, "language", body);
        return String.format(ResManager.loadKDString("同步语种[%s]成功。", "SyncDataCenterUpdater_3", "bos-mc-formplugin"),
            String.join(",", tenant.getLanguages()));
    }

    /**
     * Sends the tenant's time zone; what was done.
     */
    public static String synchronizeTimezone(Map<String, String> base, Tenant tenant) {
        JSONObject body = new JSONObject(true);
        body.put("timezone", tenant.getTimezone());
        send(base, "timezone", body);
        return String.format(ResManager.loadKDString("同步时区[%s]成功。", "SyncDataCenterUpdater_4", "bos-mc-formplugin"),
            tenant.getTimezone());
    }

    /**
     * Sends the data centre's administrator (phone, email); what was done.
     */
    public static String synchronizeSuperAdmin(Map<String, String> base, DataCenter dc) {
        JSONObject body = new JSONObject(true);
        body.put("phone", base.get("adminphone"));
        body.put("email", base.get("adminemail"));
        send(base, "admin", body);
        return ResManager.loadKDString("同步管理员成功。", "SyncDataCenterUpdater_5", "bos-mc-formplugin");
    }

    /**
     * Sends the data centre its message channel (msg_channel).
     */
    public static void synchronizeMsgChannel(DataCenter dc, Long msgChannelId) {
        Tenant tenant = TenantService.getTenantByTenantID(dc.getTenantId());
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(msgChannelId, "msg_channel");
        if (tenant == null || channel == null) {
            throw new KDException(new ErrorCode("mc.sync.msgchannel",
                ResManager.loadKDString("租户或消息渠道不存在。", "SyncDataCenterUpdater_6", "bos-mc-formplugin")));
        }
        JSONObject body = new JSONObject(true);
        body.put("id", msgChannelId);
        body.put("number", channel.getString("number"));
        body.put("mobileapp", channel.getString("mobileapp"));
        send(createBaseInfo(tenant, dc, null), "msgchannel", body);
    }

    /**
     * Synchronises the data centre at once (organisation, with the work circle if needYzj, languages, time zone,
     * administrator, and the licence-key scheme if resetLicenceKey); throws with the first step that fails.
     */
    public static void synchronizeDataCenter(DataCenter dc, boolean needYzj, boolean resetLicenceKey) throws Exception {
        DataBase sysDb = DbSourceService.getSysDbSource(dc.getDataBaseList());
        Tenant tenant = TenantService.getTenantByTenantID(dc.getTenantId());
        if (sysDb == null || tenant == null) {
            throw new Exception(ResManager.loadKDString("数据中心未配置系统库(sys)或所属租户不存在。", "SyncDataCenterUpdater_7",
                "bos-mc-formplugin"));
        }
        Map<String, String> base = createBaseInfo(tenant, dc, sysDb);
        synchronizeYzjAndOrg(base, needYzj, dc.isSynchronize());
        synchronizeLanguage(base, tenant);
        synchronizeTimezone(base, tenant);
        synchronizeSuperAdmin(base, dc);
        if (resetLicenceKey) {
            JSONObject result = new LicenceSchemeInit(base.get("mserviceurl"), tenant.getBillNo(), dc.getCenterId())
                .initializeLicenceEncryptionScheme();
            if (!"0".equals(result.getString("code"))) {
                throw new Exception(result.getString("msg"));
            }
        }
    }

    /** Posts to the data centre's path of the cluster's services; KDException when that fails. */
    private static void send(Map<String, String> base, String kind, JSONObject body) {
        try {
            String token = MserviceApiUtil.getAccessToken(base.get("mserviceurl"), base.get("tenant"),
                base.get("datacenter"), true);
            MserviceApiUtil.post(base.get("mserviceurl"), "/mc/datacenter/" + kind, token, body);
        } catch (IOException e) {
            throw new KDException(new ErrorCode("mc.sync." + kind, String.format(ResManager.loadKDString(
                "无法连接集群服务：%s", "SyncDataCenterUpdater_8", "bos-mc-formplugin"), e.getMessage())));
        }
    }
}
