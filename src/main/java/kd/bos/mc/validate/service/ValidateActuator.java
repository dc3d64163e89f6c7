/*
 * Runs one category of a validation task's checks on a single thread, job by job in list order.
 * For each job it marks the detail row RUNNING in t_mc_validate_detail and picks a check by the
 * job's type number. The check collects finding messages, which decide the state: SUCCESS when
 * there are none, otherwise FAILED or WARNING depending on the check. A RuntimeException ends the
 * job in ERROR, with its message as the finding. Every check reads the shared ValidateContext:
 * cluster id, patch paths, data-centre ids, patch type, upgrade options and chosen custom files.
 * The checks that call the cluster's services pass TIMEOUT to those calls.
 */
package kd.bos.mc.validate.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.common.utils.Tools;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.UpgradeRecordService;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchWarehouse;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;

/**
 * Runs the checks of one category of a validation task, one after the other, in the background: each job is set
 * running, then gets its state, the time it took, its description and, when it did not pass, a solution (the help
 * page of the check on the management centre's pages). A check that cannot be run ends in error (D).
 */
public class ValidateActuator implements Runnable {
    private static final Logger LOG = LoggerBuilder.getLogger(ValidateActuator.class);
    /**
     * Passed as the timeout of each token and version request to the cluster's services.
     */
    private static final int TIMEOUT = 5000;

    private final ValidateContext context;
    private final String category;
    private final List<ValidateJob> jobs;

    public ValidateActuator(ValidateContext context, String category, List<ValidateJob> jobs) {
        this.context = context;
        this.category = category;
        this.jobs = jobs;
    }

    @Override
    public void run() {
        for (ValidateJob job : jobs) {
            // Taken before the RUNNING update, so the recorded cost time includes that write.
            long start = System.currentTimeMillis();
            // Written first so that the state shows as running while a slow check is under way.
            DB.execute(DBRoute.base, "UPDATE t_mc_validate_detail SET fstate = ? WHERE fentryid = ?",
                ValidateStatus.RUNNING.getCode(), job.getId());
            List<String> findings = new ArrayList<>();
            String state;
            try {
                state = check(job.getTypeNumber(), findings);
            } catch (RuntimeException e) {
                LOG.error("validation " + category + "/" + job.getTypeNumber() + " failed", e);
                findings.add(String.valueOf(e.getMessage()));
                state = ValidateStatus.ERROR.getCode();
            }
            String description = findings.isEmpty() ? ResManager.loadKDString("校验通过。", "ValidateActuator_0",
                "bos-mc-formplugin") : String.join("\n", findings);
            // Only a job with findings gets a help link, anchored at its type number, e.g.
            // …/mcValidateHelp.html#patch_version.
            String solution = findings.isEmpty() ? null
                : SystemParam.getDomainContextUrl() + "/mcValidateHelp.html#" + job.getTypeNumber();
            // With several findings, fdescription gets the first plus "…" and fdescription_tag the
            // full text. Findings [A, B] give "A…" and "A\nB"; a single finding fills both columns
            // the same way.
            DB.execute(DBRoute.base, "UPDATE t_mc_validate_detail SET fstate = ?, fcosttime = ?, fdescription = ?, "
                + "fdescription_tag = ?, fsolution = ?, ffinishtime = ? WHERE fentryid = ?", state,
                System.currentTimeMillis() - start, findings.size() > 1 ? findings.get(0) + "…" : description,
                description, solution, new java.sql.Timestamp(System.currentTimeMillis()), job.getId());
        }
    }

    /** Runs a check, adding what it finds; its state: success, or the state its findings give. */
    private String check(String typeNumber, List<String> findings) {
        // Type numbers not listed here go to records(). It handles the three upgrade_*_records
        // types and returns nothing for any other, which counts as success.
        switch (typeNumber) {
            case "patch_integrity":
                return failedIf(patchIntegrity(), findings);
            case "patch_product":
                return failedIf(productsLacking(), findings);
            case "patch_version":
                return warningIf(versionsNotHigher(), findings);
            case "dependency_third_party_package":
                return warningIf(cusFilesReplaced(), findings);
            case "mservice_connect":
                return failedIf(tokensRefused(), findings);
            case "upgrade_running":
                return failedIf(UpgradeUtil.isUpdating(context.getClusterId()) ? List.of(ResManager.loadKDString(
                    "集群正在升级中。", "ValidateActuator_1", "bos-mc-formplugin")) : List.of(), findings);
            case "datacenter_enable":
                return failedIf(dataCentresDisabled(), findings);
            case "datacenter_database":
                return failedIf(databasesUnreachable(), findings);
            case "patch_warehouse":
                // The warehouse passes only if it is a readable directory.
                File folder = PatchWarehouse.folder();
                return failedIf(folder.isDirectory() && folder.canRead() ? List.of() : List.of(String.format(
                    ResManager.loadKDString("补丁仓库%s不可读。", "ValidateActuator_2", "bos-mc-formplugin"), folder)),
                    findings);
            default:
                return warningIf(records(typeNumber), findings);
        }
    }

    /**
     * For blocking checks: any finding makes the job FAILED.
     */
    private static String failedIf(List<String> found, List<String> findings) {
        findings.addAll(found);
        return found.isEmpty() ? ValidateStatus.SUCCESS.getCode() : ValidateStatus.FAILED.getCode();
    }

    /**
     * For advisory checks: any finding makes the job WARNING instead.
     */
    private static String warningIf(List<String> found, List<String> findings) {
        findings.addAll(found);
        return found.isEmpty() ? ValidateStatus.SUCCESS.getCode() : ValidateStatus.WARNING.getCode();
    }

    private List<String> patchIntegrity() {
        List<String> found = new ArrayList<>();
        for (String path : context.getPaths()) {
            File folder = new File(PatchWarehouse.folder(), path);
            // Without the description file the package counts as absent; its products are not
            // examined.
            if (!new File(folder, PatchWarehouse.DESCRIPTION).isFile()) {
                found.add(String.format(ResManager.loadKDString("补丁包%s不在补丁仓库中。", "ValidateActuator_3",
                    "bos-mc-formplugin"), path));
                continue;
            }
            for (Kdpkgs.Product product : PatchXmlUtil.getKdpkgs(path).getProducts()) {
                // File.list gives null for a missing folder, and an empty folder is refused as
                // well.
                String[] files = new File(folder, product.getNumber()).list();
                if (files == null || files.length == 0) {
                    found.add(String.format(ResManager.loadKDString("补丁包%1$s缺少产品%2$s的文件。",
                        "ValidateActuator_4", "bos-mc-formplugin"), path, product.getNumber()));
                }
            }
        }
        return found;
    }

    /** The products the patches bring, by number, with their versions. */
    private Map<String, String> patchProducts() {
        // A product brought by several paths keeps the version of the last path read.
        Map<String, String> products = new HashMap<>();
        context.getPaths().forEach(path -> PatchXmlUtil.getKdpkgs(path).getProducts()
            .forEach(p -> products.put(p.getNumber(), p.getVersion())));
        return products;
    }

    /** The versions each data centre has installed, as the cluster's services report them, by data centre name. */
    private Map<String, JSONObject> installed() {
        // Per data centre: fetch a token, then GET /mc/versions and keep its "data" object. A
        // failing call propagates and the job ends in ERROR.
        String url = EnvironmentService.getMserviceUrl(context.getClusterId());
        Map<String, JSONObject> installed = new HashMap<>();
        for (Long dcId : context.getDcIds()) {
            String token = MserviceApiUtil.getAccessToken(url, dcId, TIMEOUT);
            // Keyed by name, so data centres with the same name share one entry.
            installed.put(dcName(dcId), MserviceApiUtil.get(url, "/mc/versions", token, TIMEOUT).getJSONObject("data"));
        }
        return installed;
    }

    /** A separate patch upgrades products the data centres have: those it brings that one of them lacks. */
    private List<String> productsLacking() {
        List<String> found = new ArrayList<>();
        // A patch type with code 0 is not checked here.
        if (context.getPatchType().getCode() == 0) {
            return found;
        }
        Map<String, String> products = patchProducts();
        // One finding for each pair of data centre and patch product that the data centre's
        // versions lack.
        installed().forEach((dc, versions) -> products.keySet().stream().filter(p -> !versions.containsKey(p))
            .forEach(p -> found.add(String.format(ResManager.loadKDString("数据中心【%1$s】未安装产品【%2$s】。",
                "ValidateActuator_5", "bos-mc-formplugin"), dc, p))));
        return found;
    }

    private List<String> versionsNotHigher() {
        List<String> found = new ArrayList<>();
        Map<String, String> products = patchProducts();
        installed().forEach((dc, versions) -> products.forEach((product, version) -> {
            String current = versions.getString(product);
            // Products that are not installed are skipped here; productsLacking covers them. A
            // finding arises when compareVersion puts the installed version at or above the
            // patch's.
            if (current != null && Tools.compareVersion(current, version) >= 0) {
                found.add(String.format(ResManager.loadKDString("数据中心【%1$s】已安装【%2$s V%3$s】，不低于补丁包的V%4$s。",
                    "ValidateActuator_6", "bos-mc-formplugin"), dc, product, current, version));
            }
        }));
        return found;
    }

    /** The custom dependency packages chosen that the patches bring a jar of the same name for. */
    private List<String> cusFilesReplaced() {
        List<String> found = new ArrayList<>();
        for (String path : context.getPaths()) {
            for (Kdpkgs.Product product : PatchXmlUtil.getKdpkgs(path).getProducts()) {
                String[] files = new File(new File(PatchWarehouse.folder(), path), product.getNumber()).list();
                // A missing folder counts as empty. File names must match a chosen custom file
                // name exactly.
                Arrays.stream(files == null ? new String[0] : files).filter(context.getCusFileNames()::contains)
                    .forEach(f -> found.add(String.format(ResManager.loadKDString(
                        "补丁包的产品【%1$s】带有自定义依赖包%2$s，升级将覆盖它。", "ValidateActuator_7", "bos-mc-formplugin"),
                        product.getNumber(), f)));
            }
        }
        return found;
    }

    private List<String> tokensRefused() {
        String url = EnvironmentService.getMserviceUrl(context.getClusterId());
        List<String> found = new ArrayList<>();
        for (Long dcId : context.getDcIds()) {
            try {
                // Each data centre is tried on its own, so one refusal still lets the rest be
                // checked and collected.
                MserviceApiUtil.getAccessToken(url, dcId, TIMEOUT);
            } catch (RuntimeException e) {
                found.add(e.getMessage());
            }
        }
        return found;
    }

    private List<String> dataCentresDisabled() {
        // A data centre whose record cannot be loaded counts as disabled, with an empty name. Only
        // enable "1" passes.
        return context.getDcIds().stream().map(id -> BusinessDataServiceHelper.loadSingle(id, "mc_datacenter_entity"))
            .filter(dc -> dc == null || !"1".equals(dc.getString("enable")))
            .map(dc -> String.format(ResManager.loadKDString("数据中心【%s】未启用。", "ValidateActuator_8",
                "bos-mc-formplugin"), dc == null ? "" : dc.getString("name")))
            .collect(Collectors.toList());
    }

    private List<String> databasesUnreachable() {
        List<String> found = new ArrayList<>();
        for (Long dcId : context.getDcIds()) {
            DynamicObject dc = BusinessDataServiceHelper.loadSingle(dcId, "mc_datacenter_entity");
            // Missing data centres are left to the datacenter_enable check.
            if (dc == null) {
                continue;
            }
            for (DynamicObject row : dc.getDynamicObjectCollection("entryentity")) {
                DynamicObject db = row.getDynamicObject("dbsource");
                // A row without a data source gives "", and an empty error means the database
                // answered.
                String error = db == null ? "" : new SqlHelper(db).getErrorMessage(db.getString("instancename"));
                if (!error.isEmpty()) {
                    found.add(String.format(ResManager.loadKDString("数据中心【%1$s】的数据库%2$s无法连接：%3$s",
                        "ValidateActuator_9", "bos-mc-formplugin"), dc.getString("name"), db.getString("name"), error));
                }
            }
        }
        return found;
    }

    /**
     * The records of separate patches against what the part of the cluster (app store, static resources, data
     * centres) that the upgrade options upgrade has installed.
     */
    private List<String> records(String typeNumber) {
        // As in productsLacking, a patch type with code 0 yields no findings.
        if (context.getPatchType().getCode() == 0) {
            return List.of();
        }
        List<DataCenter> dcs = context.getDcIds().stream().map(DataCenter::new).collect(Collectors.toList());
        PatchInfo info = UpgradeUtil.createSepPatchInfo(context.getPatchType().getSelectPatches(),
            EnvironmentService.getEnvironment(context.getClusterId()), dcs, context.getPatchType().getRootSign(), true);
        // Collectors.toMap throws on a repeated product number, and run() then records the job as
        // ERROR.
        Map<String, String> products = info.getProductInfo().values().stream()
            .collect(Collectors.toMap(ProductInfo::getNumber, ProductInfo::getVersion));
        Map<String, Object> options = context.getUpgradeOptions();
        ErrorCode error = null;
        // Each record check runs only when its upgrade option is on; otherwise error stays null
        // and the job passes.
        int code = context.getPatchType().getCode();
        if ("upgrade_app_records".equals(typeNumber) && ObjectUtil.parseBoolean(options.get("mc.upgrade.appstore"))) {
            error = UpgradeRecordService.upgradeRecordValidate(context.getClusterId(), products, info.getRecords(),
                "app", code);
        } else if ("upgrade_rs_records".equals(typeNumber)
            && ObjectUtil.parseBoolean(options.get("mc.upgrade.staticresource"))) {
            error = UpgradeRecordService.upgradeRecordValidate(context.getClusterId(), products, info.getRecords(),
                "rs", code);
        } else if ("upgrade_dc_records".equals(typeNumber)
            && ObjectUtil.parseBoolean(options.get("mc.upgrade.datacenter"))) {
            error = UpgradeRecordService.upgradeRecordValidate(context.getDcIds(), products, info.getRecords(), code);
        }
        // The validation error becomes a single finding, its formatted message.
        return error == null ? List.of() : List.of(error.getFormatMessage());
    }

    private static String dcName(long dcId) {
        DynamicObject dc = DataCenterService.getBaseInfo(dcId);
        // Falls back to the id as text when the data centre has no base info.
        return dc == null ? String.valueOf(dcId) : dc.getString("name");
    }
}
