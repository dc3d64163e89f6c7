package kd.bos.mc.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseException;
import com.kd.tenant.license.LicenseParser;
import com.kd.tenant.license.ModuleLicenseInfo;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The licences of the tenants: the licences imported for a tenant's software code (its signature, mc_license) with the
 * groups they grant (mc_licensedetail) and the files they came in (t_mc_license_file_entity). Only licences the
 * licence library accepted are imported.
 */
public class LicenseService {
    /** The licence group of the data centres an OEM edition may enable at once. */
    static final String GROUP_ENABLE_DC = "enabledatacenter";
    private static final String LICENSE = "mc_license";
    private static final String DETAIL = "mc_licensedetail";

    /**
     * How many data centres the tenant's licences let an OEM edition enable at once, and whether a licence grants that
     * group at all; without one, none.
     */
    public static Pair<Long, Boolean> getOemLicEnableDataCenterNum(String signature) {
        Long count = getGroupCount(signature, GROUP_ENABLE_DC);
        return new Pair<>(count == null ? 0L : count, count != null);
    }

    /**
     * The count of a licence group that the software code's licences in force (enabled, not expired) grant, summed;
     * null when none grants it.
     */
    static Long getGroupCount(String signature, String groupNumber) {
        Date now = new Date();
        List<Long> licenceIds = QueryServiceHelper.query("mc_license", "id", new QFilter[] {
            new QFilter("softwarecode", "=", signature), new QFilter("enable", "=", "1"), new QFilter("expdate", ">", now)})
            .stream().map(l -> l.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> groups = QueryServiceHelper.query("mc_licensedetail", "count", new QFilter[] {
            new QFilter("licenseid", "in", licenceIds), new QFilter("groupnumber", "=", groupNumber),
            new QFilter("expdate", ">", now)});
        return groups.isEmpty() ? null : groups.stream().mapToLong(g -> g.getLong("count")).sum();
    }

    /** The licences in force of the software code, newest first, as their cards and the comparison show them. */
    public static DynamicObjectCollection getMcLicenses4Entry(String signature) {
        return QueryServiceHelper.query(LICENSE,
            "id,productno,product,productversion,producttag,activedate,expdate,type", inForce(signature), "activedate desc");
    }

    private static QFilter[] inForce(String signature) {
        return new QFilter[] {new QFilter("softwarecode", "=", signature), new QFilter("enable", "=", "1")};
    }

    /** The licences in force of the software code that are downloaded by their serial number and cd-key. */
    public static DynamicObjectCollection get4Update(String signature) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(inForce(signature)));
        filters.add(new QFilter("cdkey", "is not null", null));
        return QueryServiceHelper.query(LICENSE, "productno,cdkey,prodinstcode", filters.toArray(new QFilter[0]));
    }

    /** The ids of the files of the software code's licences in force. */
    public static List<String> getFileIds(String softwareCode) {
        return QueryServiceHelper.query(LICENSE, "file", inForce(softwareCode)).stream().map(l -> l.getString("file"))
            .collect(Collectors.toList());
    }

    /** Puts the software code's licences out of force. */
    public static void disableAll(String signature) {
        DynamicObject[] licences = BusinessDataServiceHelper.load(LICENSE, "id,enable", inForce(signature));
        Arrays.stream(licences).forEach(l -> l.set("enable", "0"));
        SaveServiceHelper.save(licences);
    }

    /** The licence files a page kept as JSON: serial number (sn) and text (content) each. */
    public static List<Map<String, Object>> getContentsByCaches(String json) {
        return JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {
        });
    }

    /** The uploaded licence files (temp-file urls, or maps holding one): serial number (sn) and text (content) each. */
    public static List<Map<String, Object>> getContentsByFiles(Object[] urls) throws IOException, LicenseException {
        List<Map<String, Object>> contents = new ArrayList<>();
        for (Object url : urls) {
            String file = url instanceof Map ? String.valueOf(((Map<?, ?>) url).get("url")) : String.valueOf(url);
            String text;
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(file)) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, Object> content = new HashMap<>();
            content.put("sn", LicenseParser.getSn(text));
            content.put("content", text);
            contents.add(content);
        }
        return contents;
    }

    /** The licence files of a tenant whose licences come from the public cloud or an ISV, from its source. */
    public static List<Map<String, Object>> getContentsByPublic(Tenant tenant) throws IOException {
        JSONObject request = request(tenant);
        request.put("source", tenant.getLicenseSource().getValue());
        return LicenseUtil.download("/licence/public", request);
    }

    /** The licence files of serial numbers, downloaded from the licence cloud with their cd-keys and instance codes. */
    public static List<Map<String, Object>> getContentsByApi(Tenant tenant, List<String> sns, List<String> cdKeys,
        List<String> prodInstCodes) throws IOException {
        List<Map<String, Object>> contents = new ArrayList<>();
        for (int i = 0; i < sns.size(); i++) {
            JSONObject request = request(tenant);
            request.put("sn", sns.get(i));
            request.put("cdkey", cdKeys.get(i));
            request.put("prodinstcode", prodInstCodes.get(i));
            contents.addAll(LicenseUtil.download("/licence/download", request));
        }
        return contents;
    }

    private static JSONObject request(Tenant tenant) {
        JSONObject request = new JSONObject();
        request.put("softwarecode", tenant.getSignature());
        request.put("tenant", tenant.getBillNo());
        return request;
    }

    /** The licences of licence files, as the licence library reads and verifies them. */
    public static List<License> getLicenseByContents(List<Map<String, Object>> contents) throws LicenseException {
        List<License> licences = new ArrayList<>();
        for (Map<String, Object> content : contents) {
            licences.addAll(LicenseParser.parse(Objects.toString(content.get("content"), "")));
        }
        return licences;
    }

    /**
     * Imports verified licences for the tenant: each with its file and its groups; with replace, the tenant's licences
     * in force of the same products go out of force first.
     */
    public static void updateLicense(List<License> licenses, Tenant tenant, boolean replace) {
        Set<String> tags = licenses.stream().map(License::getProductTag).collect(Collectors.toSet());
        if (replace) {
            DynamicObject[] old = BusinessDataServiceHelper.load(LICENSE, "id,enable", inForce(tenant.getSignature()));
            Arrays.stream(old).filter(l -> tags.contains(l.getString("producttag"))).forEach(l -> l.set("enable", "0"));
            SaveServiceHelper.save(old);
        }
        for (License licence : licenses) {
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject(LicenseFileService.ENTITY);
            file.set("number", licence.getId());
            file.set("tenantid", tenant.getId());
            file.set("softwarename", licence.getSoftwareName());
            file.set("content", licence.getContent());
            file.set("importdate", new Date());
            file.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {file});
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LICENSE);
            row.set("softwarecode", tenant.getSignature());
            row.set("productno", licence.getId());
            row.set("product", licence.getSoftwareName());
            row.set("productversion", licence.getProductVersion());
            row.set("producttag", licence.getProductTag());
            row.set("type", licence.getType());
            row.set("licensesource", tenant.getLicenseSource().getValue());
            row.set("activedate", licence.getCreateDate());
            row.set("expdate", licence.getExpireDate());
            row.set("enable", "1");
            row.set("file", file.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {row});
            for (Object info : licence.getModuleDetails()) {
                ModuleLicenseInfo group = (ModuleLicenseInfo) info;
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
                detail.set("licenseid", row.getPkValue());
                detail.set("groupnumber", group.getGroupNumber());
                detail.set("groupname", group.getGroupName());
                detail.set("count", group.getLicenseNum());
                detail.set("activedate", group.getBeginDate());
                detail.set("expdate", group.getEndDate());
                SaveServiceHelper.save(new DynamicObject[] {detail});
            }
        }
    }

    /** The software name of a licence: its product and version ("&lt;product&gt; V&lt;version&gt;"). */
    public static String getSoftwareName(DynamicObject license, long tenantId) {
        return license.getString("product") + " V" + license.getString("productversion");
    }

    /** The name a licence software is shown by: as Constants.SOFTWARE_MAP renames it, else its own. */
    public static String getProductName(String softwareName) {
        return Constants.SOFTWARE_MAP.getOrDefault(softwareName, Objects.toString(softwareName, ""));
    }

    /**
     * A page of the groups of licences (mc_licensedetail) the filters give, in the order, with the number and name of
     * their group (groupinfonumber, groupinfoname).
     */
    public static DynamicObjectCollection getMcLicense4Display(List<QFilter> filters, String orderBy, int start,
        int limit) {
        DynamicObject[] groups = BusinessDataServiceHelper.load(DETAIL, "", filters.toArray(new QFilter[0]), orderBy,
            start, limit);
        for (DynamicObject group : groups) {
            group.set("groupinfonumber", group.get("group.number"));
            group.set("groupinfoname", group.get("group.name"));
        }
        return new DynamicObjectCollection(BusinessDataServiceHelper.type(DETAIL), Arrays.asList(groups));
    }

    public static int getMcLicenseCount4Display(List<QFilter> filters) {
        return QueryServiceHelper.query(DETAIL, "id", filters.toArray(new QFilter[0])).size();
    }

    /** The groups of a licence as the comparison shows them: name, count (totalcount) and dates. */
    public static DynamicObjectCollection getDetails4Compare(long licenseId) {
        DynamicObjectCollection groups = QueryServiceHelper.query(DETAIL,
            "groupnumber,groupname,count,activedate,expdate", new QFilter("licenseid", "=", licenseId).toArray());
        groups.forEach(g -> g.set("totalcount", g.get("count")));
        return groups;
    }

    /** The licences of licence files: their file, activation and expiry date. */
    public static DynamicObjectCollection getLicenseDate4History(Set<String> fileIds) {
        return QueryServiceHelper.query(LICENSE, "file,activedate,expdate",
            new QFilter("file", "in", fileIds).toArray());
    }

    /**
     * The modules of a group of a licence of the entity (of mc_licensedetail, or mc_temlicdetail for a temporary
     * licence), each with its row (pkid), its app (fbasedataid) and the group's dates (groupactivedate, groupexpdate);
     * the group keeps its own dates, so the licence's entity is not read.
     */
    public static DynamicObjectCollection getMcLicenseApps(long detailId, String entity, String entityDetail) {
        DynamicObjectCollection apps = new DynamicObjectCollection();
        DynamicObject group = BusinessDataServiceHelper.loadSingle(detailId, entityDetail);
        if (group == null) {
            return apps;
        }
        for (DynamicObject app : group.getDynamicObjectCollection("app")) {
            DynamicObject row = new DynamicObject(null);
            row.set("pkid", app.get("pkid"));
            row.set("fbasedataid", app.get("fbasedataid_id"));
            row.set("groupactivedate", group.get("activedate"));
            row.set("groupexpdate", group.get("expdate"));
            apps.add(row);
        }
        return apps;
    }
}
