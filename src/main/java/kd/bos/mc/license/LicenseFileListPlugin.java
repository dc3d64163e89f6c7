/*
 * Lists imported license file records through a custom data provider. It pages the records that
 * have a creation time, sorted by import date newest first by default, and sets the total counts.
 * It then rewrites each row for display: the product name, the active and expiry dates taken from
 * the matching license where one exists, and the expiry text placed in the billingtype column.
 */
package kd.bos.mc.license;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.service.LicenseFileService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 许可文件记录动态列表.
 *
 */
public class LicenseFileListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new LicenseFileDataProvider());
    }

    static class LicenseFileDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String orderByExpr = getOrderByExpr();
            if (StringUtils.isEmpty(orderByExpr)) {
                orderByExpr = "importdate desc";
            }
            List<QFilter> qFilters = getQFilters();
            // Added before counting, so the total and the page are computed under the same
            // filters.
            qFilters.add(new QFilter("createtime", "is not null", null));

            int count = LicenseFileService.get4Count(qFilters);
            // The count is set on the query result before the page is fetched, so paging controls
            // reflect all matching files.
            getQueryResult().setBillDataCount(count);
            getQueryResult().setDataCount(count);
            // 获取需要在列表上显示的许可文件
            DynamicObjectCollection files = LicenseFileService.get4Display(qFilters, orderByExpr, start, limit);
            // An empty page is returned directly, skipping the license lookup.
            if (files.isEmpty()) {
                return files;
            }

            // 获取到这些许可文件对应的许可信息
            Set<String> fileIds = files.stream().map(f -> f.getString("id"))
                    .collect(Collectors.toSet());
            DynamicObjectCollection lcs = LicenseService.getLicenseDate4History(fileIds);
            Map<String, DynamicObject> lcMap = new HashMap<>(lcs.size());
            for (DynamicObject lc : lcs) {
                // Keyed by the license's file id; if several licenses share a file, the last one
                // read wins.
                lcMap.put(lc.getString("file"), lc);
            }
            files.forEach((file) -> {
                String softwareName = file.getString("softwarename");
                file.set("softwarename", LicenseService.getProductName(softwareName));
                // 设置激活日期和到期日期
                Date activeDate = file.getDate("createtime");
                // Without a matching license, the file's own create and modify times stand in as
                // the active and expiry dates.
                Date expDate = file.getDate("modifytime");
                String id = file.getString("id");
                DynamicObject activeLc = lcMap.get(id);
                if (Objects.nonNull(activeLc)) {
                    activeDate = activeLc.getDate("activedate");
                    expDate = activeLc.getDate("expdate");
                }
                file.set("createtime", activeDate);
                String formatDate = DateUtils.formatDate(expDate, "yyyy-MM-dd");
                // A null number becomes empty, so such a file is never treated as OEM.
                String licSn = Optional.ofNullable(file.getString("number")).orElse("");
                boolean isOemLic = licSn.startsWith("ISVOEM") || licSn.startsWith("DEVOEM");
                // A 2099 expiry year on a non-OEM serial shows the unlimited label; billingtype is
                // reused as the expiry display column.
                if ("2099".equals(formatDate.split("-")[0]) && !isOemLic) {
                    formatDate = ResManager.loadKDString("不限", "LicenseFileListPlugin_0", "bos-mc-formplugin");
                    file.set("billingtype", formatDate);
                } else {
                    file.set("billingtype", formatDate);
                }
            });

            return files;
        }

    }

}
