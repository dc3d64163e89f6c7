/*
 * Fills the entry grid with a header row of localized column titles, then one row per licensed
 * module of the license detail whose id is cached under mc_license. beforeBindData reads the
 * cached detail id and entity name and loads the module rows through LicenseService. It then looks
 * up each row's dates and names in t_mc_license_app, keyed by pkid. If the first record found
 * carries an app name, number and name come from that table; otherwise they come from
 * bos_devportal_bizapp records matched by fbasedataid. In both paths a blank module date falls
 * back to the row's group date.
 */
package kd.bos.mc.license;

import com.alibaba.fastjson.JSONObject;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.utils.CacheMCData;
import kd.bos.mc.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class LicenseModuleFormPlugin extends AbstractFormPlugin {
    /**
     * 缓存中当前许可实体名的键
     */
    public static final String CACHE_KEY_LICENSE_ENTITY = "currentEntityName";
    /**
     * 缓存中当前许可明细id的键
     */
    public static final String CACHE_KEY_DETAIL_ID = "currentDetailId";

    /**
     * Entry that holds both the header row and the module rows.
     */
    private static final String MAIN_LIST = "entryentity1";

    @Override
    public void beforeBindData(EventObject e) {
        // 添加表头
        IDataModel model = this.getModel();
        // Clears old rows so that binding again does not stack a second header or duplicate
        // modules; the header is created before any data row.
        model.deleteEntryData(MAIN_LIST);
        int row = model.createNewEntryRow(MAIN_LIST);
        model.setValue("appseq", ResManager.loadKDString("序号",
                "LicenseModuleFormPlugin_0", "bos-mc-formplugin"), row);
        model.setValue("appnumber", ResManager.loadKDString("模块简码",
                "LicenseModuleFormPlugin_1", "bos-mc-formplugin"), row);
        model.setValue("appname", ResManager.loadKDString("模块名称",
                "LicenseModuleFormPlugin_2", "bos-mc-formplugin"), row);
        model.setValue("appactivedate", ResManager.loadKDString("租赁开始日期",
                "LicenseModuleFormPlugin_3", "bos-mc-formplugin"), row);
        model.setValue("appexpdate", ResManager.loadKDString("租赁截止日期",
                "LicenseModuleFormPlugin_4", "bos-mc-formplugin"), row);
        String detailId = CacheMCData.getAttribute("mc_license", CACHE_KEY_DETAIL_ID);
        // With no cached detail id only the header row is shown, and the Long.parseLong call below
        // is never reached with an empty value.
        if (StringUtils.isEmpty(detailId)) {
            return;
        }
        String main = CacheMCData.getAttribute("mc_license", CACHE_KEY_LICENSE_ENTITY);
        // mc_licensedetail 需要转为 mc_license
        String entity = "mc_licensedetail".equals(main) ? "mc_license" : main;
        String entityDetail = "mc_license".equals(entity)
                ? "mc_licensedetail"
                : "mc_temlicdetail";
        DynamicObjectCollection appDetails =
                LicenseService.getMcLicenseApps(Long.parseLong(detailId),
                        entity, entityDetail);
        // 根据 List<pkId> 查询 详细时间 t_mc_license_app
        List<String> appDetailIds = new ArrayList<>(appDetails.size());
        List<String> appIds = new ArrayList<>(appDetails.size());
        for (DynamicObject appDetail : appDetails) {
            appDetailIds.add(appDetail.getString("pkid"));
            appIds.add(appDetail.getString("fbasedataid"));
        }
        Map<String, JSONObject> detailInfoMap = getAppDetailInfoMap(appDetailIds);
        // 为空则直接返回
        if (detailInfoMap.isEmpty()) {
            // When no t_mc_license_app row matches, both display paths would skip every module, so
            // only the header remains.
            return;
        }
        // 若 detailInfoMap 不为空，0位取appname判断
        boolean isFromLic = StringUtils.isNotEmpty(detailInfoMap.values().iterator().next().getString("appname"));
        if (isFromLic) {
            displayAppDetails(appDetails, detailInfoMap);
        } else {
            displayAppDetails(appDetails, getAppMap(appIds), detailInfoMap);
        }
    }

    /**
     * 按应用id查询应用信息
     *
     * @return Map<id, [id,number,name,description]>
     */
    private static Map<String, DynamicObject> getAppMap(List<String> appIds) {
        // 查询 applist select from bos_devportal_bizapp where id in (...)
        DynamicObjectCollection appList = QueryServiceHelper.query("bos_devportal_bizapp",
                "id, number, name, description",
                new QFilter[]{new QFilter("id", "in", appIds)});
        // Keyed by the id as a string so it matches the fbasedataid strings read in
        // beforeBindData; a repeated id keeps the last record.
        Map<String, DynamicObject> appMap = new HashMap<>(appList.size());
        for (DynamicObject app : appList) {
            appMap.put(app.getString("id"), app);
        }
        return appMap;
    }

    /**
     * 从 t_mc_license_app 查询模块信息及租赁时间
     *
     * @return Map<pkId, [appactivedate,appexpdate,appname,appnumber]>
     */
    private static Map<String, JSONObject> getAppDetailInfoMap(List<String> appDetailIds) {
        // Returns early so that an empty IN list never reaches the SQL.
        if (appDetailIds.isEmpty()) {
            return new HashMap<>();
        }
        String sqlTpl = "select tmla.FPKID as pkId,tmla.FACTIVEDATE as activeDate,tmla.FEXPDATE as expDate" +
                " ,tmla.fappnumber as appnumber,tmla.fappname as appname,tlml.FNAME as tlml_name" +
                " from t_mc_license_app tmla" +
                " left join t_lic_module tlm on tmla.fappnumber = tlm.FNUMBER" +
                " left join t_lic_module_l tlml on tlm.FID = tlml.FID and tlml.FLOCALEID = '%s'" +
                " where tmla.FPKID in (%s)";
        // The locale is the request language's enum name. The pk ids are joined unquoted, so
        // ["101","102"] becomes "in (101,102)". Left joins keep license rows that have no module
        // or no localized name.
        String sql = String.format(sqlTpl, RequestContext.get().getLang().name(), String.join(",", appDetailIds));
        return DB.query(DBRoute.basedata, sql, rs -> {
            // The fetch size only sizes the map at the start; the map grows as rows are read.
            Map<String, JSONObject> appInfo = new HashMap<>(rs.getFetchSize());
            while (rs.next()) {
                JSONObject info = new JSONObject();
                // A null date becomes an empty string, which makes the display methods use the
                // group date; any other date is formatted as yyyy-MM-dd HH:mm:ss.
                String activeDate = Objects.isNull(rs.getObject("activeDate")) ? StringUtils.getEmpty() :
                        rs.getTimestamp("activeDate").toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                info.put("appactivedate", activeDate);
                String expDate = Objects.isNull(rs.getObject("expDate")) ? StringUtils.getEmpty() :
                        rs.getTimestamp("expDate").toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                info.put("appexpdate", expDate);
                // The map holds the same object that the lines below still fill, so putting it in
                // before they run loses nothing.
                appInfo.put(rs.getString("pkId"), info);
                // 模块编码
                info.put("appnumber", rs.getString("appnumber"));
                String appName = rs.getString("tlml_name");
                // The localized module name wins; if it is empty the name stored in
                // t_mc_license_app is used. If both are empty the record has no appname, which
                // steers beforeBindData to the bizapp path.
                if (StringUtils.isEmpty(appName)) {
                    appName = rs.getString("appname");
                }
                // 模块名称
                info.put("appname", appName);
            }
            return appInfo;
        });
    }

    /**
     * Path for when t_mc_license_app supplies numbers and names: a module is shown only if its
     * pkid has a record.
     */
    private void displayAppDetails(DynamicObjectCollection appDetails, Map<String, JSONObject> appInfoMap) {
        for (DynamicObject appDetail : appDetails) {
            // 从 map 取值 pkId appactivedate appexpdate
            String pkId = appDetail.getString("pkid");
            JSONObject appInfo = appInfoMap.get(pkId);
            // 如果实例模块为空，则过滤
            if (Objects.isNull(appInfo)) {
                continue;
            }
            int row = this.getModel().createNewEntryRow(MAIN_LIST);
            // The sequence column shows the grid row index itself, so numbering follows the header
            // row.
            this.getModel().setValue("appseq", row, row);
            this.getModel().setValue("appnumber", appInfo.get("appnumber"), row);
            this.getModel().setValue("appname", appInfo.get("appname"), row);
            String activeDate = appInfo.getString("appactivedate");
            if (StringUtils.isEmpty(activeDate)) {
                // A module without its own start date shows the license-level group start date.
                activeDate = DateUtils.getDate(appDetail.getDate("groupactivedate"));
            }
            this.getModel().setValue("appactivedate", activeDate, row);
            String expDate = appInfo.getString("appexpdate");
            if (StringUtils.isEmpty(expDate)) {
                // Likewise the group expiry date stands in for a missing module expiry date.
                expDate = DateUtils.getDate(appDetail.getDate("groupexpdate"));
            }
            this.getModel().setValue("appexpdate", expDate, row);
        }
    }

    /**
     * Path for when number and name come from bos_devportal_bizapp, with dates still taken from
     * t_mc_license_app.
     */
    private void displayAppDetails(DynamicObjectCollection appDetails, Map<String, DynamicObject> appMap,
                                   Map<String, JSONObject> appInfoMap) {
        for (DynamicObject appDetail : appDetails) {
            // 基础数据 id
            String appId = appDetail.getString("fbasedataid");
            DynamicObject app = appMap.get(appId);
            // Modules whose application record is not found get no row.
            if (Objects.isNull(app)) {
                continue;
            }
            int row = this.getModel().createNewEntryRow(MAIN_LIST);
            this.getModel().setValue("appseq", row, row);
            this.getModel().setValue("appnumber", app.get("number"), row);
            this.getModel().setValue("appname", app.get("name"), row);
            // 从 map 取值 pkId appactivedate appexpdate
            String pkId = appDetail.getString("pkid");
            JSONObject appInfo = appInfoMap.get(pkId);
            // 如果实例模块为空，则过滤
            if (Objects.isNull(appInfo)) {
                // The row is already created at this point, so a module without a timing record
                // keeps its number and name but gets no dates.
                continue;
            }
            String activeDate = appInfo.getString("appactivedate");
            if (StringUtils.isEmpty(activeDate)) {
                // A blank module start date falls back to the group start date, as in the other
                // path.
                activeDate = DateUtils.getDate(appDetail.getDate("groupactivedate"));
            }
            this.getModel().setValue("appactivedate", activeDate, row);
            String expDate = appInfo.getString("appexpdate");
            if (StringUtils.isEmpty(expDate)) {
                // The same fallback applies to the expiry date.
                expDate = DateUtils.getDate(appDetail.getDate("groupexpdate"));
            }
            this.getModel().setValue("appexpdate", expDate, row);
        }
    }
}
