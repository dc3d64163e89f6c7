package kd.bos.mc.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.tenant.SyncDataCenterUpdater;

/**
 * Pushes a tenant's languages to each of its enabled data centres, through its cluster's services.
 */
public class LanguageDeployer {
    private final Tenant tenant;

    public LanguageDeployer(Tenant tenant) {
        this.tenant = tenant;
    }

    /**
     * Pushes to every enabled data centre; KDException naming those that failed, once all were tried.
     */
    public void push() {
        List<String> failures = new ArrayList<>();
        for (String id : DataCenterService.getEnableDCIdListByTenantId(tenant.getId())) {
            DataCenter dc = DataCenterService.getDataCenterById(Long.parseLong(id));
            try {
                SyncDataCenterUpdater.synchronizeLanguage(SyncDataCenterUpdater.createBaseInfo(tenant, dc,
                    DbSourceService.getSysDbSource(dc.getDataBaseList())), tenant);
            } catch (KDException e) {
                failures.add(dc.getDcName() + ": " + e.getMessage());
            }
        }
        if (!failures.isEmpty()) {
            throw new KDException(new ErrorCode("mc.language.push", String.format(ResManager.loadKDString(
                "以下数据中心同步语言失败：%s", "LanguageDeployer_0", "bos-mc-formplugin"), String.join("；", failures))));
        }
    }
}
