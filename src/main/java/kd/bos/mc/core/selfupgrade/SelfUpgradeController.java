package kd.bos.mc.core.selfupgrade;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.Constants;
import kd.bos.mc.common.utils.Tools;
import kd.bos.mc.upgrade.PatchWarehouse;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The upgrade of the management centre itself. It is upgrading while its upgrade lock (bos/mc/selfupgrade-lock) is
 * held. Its upgrades are kept with those of the clusters (mc_upgrade_record), under the id Constants.MC_SELF_ENV_ID;
 * its image patch is the patch of the warehouse that brings its product (cosmic_mc) in the highest version.
 */
public class SelfUpgradeController {
    /** The management centre's own product. */
    public static final String MC_PRODUCT = "cosmic_mc";
    private static final String UPGRADE_LOCK = "bos/mc/selfupgrade-lock";
    private static final String RECORD = "mc_upgrade_record";

    public static boolean isUpdating() {
        try (DLock lock = DLock.create(UPGRADE_LOCK)) {
            return !lock.tryLock();
        }
    }

    /**
     * The version of the management centre that its image patch brings; throws KDException when the warehouse has
     * none.
     */
    public static String getPatchVersion() {
        String version = null;
        for (Map<String, String> patch : PatchWarehouse.patches()) {
            if (!Arrays.asList(patch.get("products").split(",")).contains(MC_PRODUCT)) {
                continue;
            }
            File folder = new File(PatchWarehouse.folder(), patch.get("path"));
            Element kdpkgs = PatchWarehouse.read(new File(folder, PatchWarehouse.DESCRIPTION)).getDocumentElement();
            NodeList products = kdpkgs.getElementsByTagName("product");
            for (int i = 0; i < products.getLength(); i++) {
                Element product = (Element) products.item(i);
                String brought = product.getAttribute("version");
                if (MC_PRODUCT.equals(product.getAttribute("number"))
                    && (version == null || Tools.compareVersion(brought, version) > 0)) {
                    version = brought;
                }
            }
        }
        if (version == null) {
            throw new KDException(new ErrorCode("mc.selfupgrade.patch",
                ResManager.loadKDString("补丁仓库中没有管理中心的镜像补丁。", "SelfUpgradeController_0", "bos-mc-formplugin")));
        }
        return version;
    }

    /**
     * A page of the management centre's upgrades, newest first: each {id, status (an UpgradeStatusEnum name),
     * currentVersion (the versions before it, a JSON text {product number: version}), products (a JSON text of
     * [{name, number, version}]), createTime, modifyTime}.
     */
    public static JSONArray listUpgradeRecord(int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(RECORD, "id,result,products,starttime,endtime",
            selfFilter(), "starttime desc");
        JSONArray records = new JSONArray();
        for (DynamicObject row : rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()))) {
            JSONObject current = new JSONObject();
            JSONArray products = JSON.parseArray(row.getString("products"));
            for (JSONObject product : products.toJavaList(JSONObject.class)) {
                current.put(product.getString("number"), product.getString("oldversion"));
            }
            JSONObject record = new JSONObject();
            record.put("id", row.getLong("id"));
            record.put("status", row.getString("result"));
            record.put("currentVersion", current.toJSONString());
            record.put("products", products.toJSONString());
            record.put("createTime", row.getDate("starttime"));
            // a record not yet ended was last modified when it started
            record.put("modifyTime", row.getDate("endtime") != null ? row.getDate("endtime") : row.getDate("starttime"));
            records.add(record);
        }
        return records;
    }

    public static int getUpgradeRecordCount() {
        return ORM.create().count("mc_selfupgrade_count", RECORD, selfFilter());
    }

    private static QFilter[] selfFilter() {
        return new QFilter("envid", "=", Constants.MC_SELF_ENV_ID).toArray();
    }
}
