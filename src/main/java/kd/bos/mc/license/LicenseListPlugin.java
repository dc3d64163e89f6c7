/*
 * Shows tenant licenses through a custom data provider that loads paged, filtered mc_license
 * records, sorted by active date newest first by default. The loaded records are copied into a new
 * collection with a display product name, a source that falls back to an unknown label, dates,
 * version, id, and a joined list of the application names from the license details.
 */
package kd.bos.mc.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.service.LicenseService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 租户许可动态列表.
 *
 */
public class LicenseListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new LicenseDataProvider());
    }

    static class LicenseDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String orderByExpr = getOrderByExpr();
            if (StringUtils.isEmpty(orderByExpr)) {
                orderByExpr = "activedate desc";
            }
            // The field list includes the detail entries' app field, so application names can be
            // gathered without another query.
            DynamicObject[] col = BusinessDataServiceHelper.load("mc_license",
                    "licensesource,prodinstcode,activedate,expdate,productversion,softwarecode,mc_licensedetail.app,id,product,productno",
                    getQFilters().toArray(new QFilter[0]), orderByExpr, start, limit);

            // A new, empty mc_license collection holds only the display copies; the loaded records
            // are not returned.
            DynamicObjectCollection data = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("mc_license"), null);
            if (col.length == 0) {
                return data;
            }

            for (DynamicObject c : col) {
                DynamicObject lic = data.addNew();
                String softwareName = LicenseService.getSoftwareName(c, 0L);
                lic.set("softwarename", LicenseService.getProductName(softwareName));
                String licenseSource = c.getString("licensesource");
                // An empty source is shown as the localized unknown label.
                if (StringUtils.isEmpty(licenseSource)) {
                    licenseSource = ResManager.loadKDString("未知", "LicenseListPlugin_0",
                            "bos-mc-formplugin");
                }
                lic.set("licensesource", licenseSource);
                lic.set("productno", c.get("productno"));
                lic.set("activedate", c.get("activedate"));
                lic.set("expdate", c.get("expdate"));
                lic.set("productversion", c.get("productversion"));
                lic.set("id", c.get("id"));
                DynamicObjectCollection details = c.getDynamicObjectCollection("mc_licensedetail");
                List<String> appNames = new ArrayList<>(128);
                for (DynamicObject detail : details) {
                    DynamicObjectCollection apps = detail.getDynamicObjectCollection("app");
                    for (DynamicObject app : apps) {
                        // 下标1为关联的应用对象
                        if (Objects.isNull(app.get(1))) {
                            continue;
                        }
                        DynamicObject bizApp = (DynamicObject) app.get(1);
                        appNames.add(bizApp.getString("name"));
                    }
                }
                // Names are joined with "、", for example "A、B"; a license with no apps gets an
                // empty string.
                lic.set("apps", String.join("、", appNames));
            }

            return data;
        }

    }

}
