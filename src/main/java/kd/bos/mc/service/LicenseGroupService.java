package kd.bos.mc.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.kd.tenant.license.ModuleLicenseInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The licence groups (lic_group) by which licences grant modules.
 */
public class LicenseGroupService {

    /**
     * Names the groups of a licence (its ModuleLicenseInfo, or its group rows with groupnumber and groupname) as the
     * licence groups are named; a group of no known number keeps its name.
     */
    public static void setName(List<?> details) {
        Map<String, String> names = new HashMap<>();
        QueryServiceHelper.query("lic_group", "number,name", null)
            .forEach(g -> names.put(g.getString("number"), g.getString("name")));
        for (Object detail : details) {
            if (detail instanceof ModuleLicenseInfo) {
                ModuleLicenseInfo info = (ModuleLicenseInfo) detail;
                info.setGroupName(names.getOrDefault(info.getGroupNumber(), info.getGroupName()));
            } else {
                DynamicObject row = (DynamicObject) detail;
                row.set("groupname", names.getOrDefault(row.getString("groupnumber"), row.getString("groupname")));
            }
        }
    }
}
