/*
 * Fills the self-upgrade history list from SelfUpgradeController instead of a database query, and
 * opens a detail page for a clicked row. The list asks SelfUpgradeRecordProvider for one page at a
 * time. Each JSON record becomes an mc_selfupgrade_history object with a localized status, start
 * time, duration and from/to version texts, and the total count comes from a separate controller
 * call. A hyperlink click cancels the default handling and opens the detail URL for the focused
 * row's key.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.core.selfupgrade.SelfUpgradeController;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;

public class HistoryListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new SelfUpgradeRecordProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled so that only the detail page below opens.
        args.setCancel(true);

        Object oPk = ((BillList) getControl("billlistap")).getFocusRowPkId();
        // With no focused row there is no key and nothing opens; the key must be a Long because
        // the cast unboxes it.
        if (Objects.nonNull(oPk)) {
            long pk = (long) oPk;
            openUpdateDetail(pk);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private void openUpdateDetail(long pk) {
        String lang = RequestContext.get().getLang().toString();
        // The URL carries selfUpdateLogs=true, the record key as updateId and the request
        // language; for pk 42 it contains "?selfUpdateLogs=true&updateId=42&lang=" followed by the
        // language's text.
        getView().openUrl(SystemParam.getDomainContextUrl() + "?selfUpdateLogs=true&updateId=" + pk + "&lang=" + lang);
    }


    /**
     * 升级记录列表数据适配
     */
    static class SelfUpgradeRecordProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType("mc_selfupgrade_history");
            DynamicObjectCollection doc = new DynamicObjectCollection(dt, null);
            // start and limit go straight to the controller, which does the paging, so the
            // collection holds only this page.
            JSONArray objects = SelfUpgradeController.listUpgradeRecord(start, limit);
            objects.forEach(o -> {
                doc.add(covert((JSONObject) o, dt));
            });

            // 设置数据量
            getQueryResult().setDataCount(getRealCount());
            return doc;
        }

        public int getRealCount() {
            return SelfUpgradeController.getUpgradeRecordCount();
        }

        /**
         * 转换 json 值为动态对象
         */
        private DynamicObject covert(JSONObject item, MainEntityType dt) {

            DynamicObject dynamicObject = new DynamicObject(dt);
            // Each column is derived by a helper below, and updateid and id both take the record's
            // id value.
            dynamicObject.set("result", result(item));
            dynamicObject.set("starttime", startTime(item));
            dynamicObject.set("consumetime", consumeTime(item));
            dynamicObject.set("version_to", versionTo(item));
            dynamicObject.set("version_from", versionFrom(item));
            dynamicObject.set("updateid", item.get("id"));
            dynamicObject.set("detail",
                    ResManager.loadKDString("详情", "HistoryListPlugin_0", "bos-mc-formplugin"));
            dynamicObject.set("id", item.get("id"));
            return dynamicObject;
        }

        private String result(JSONObject object) {
            String status = object.getString("status");
            // Only SUCCESS, FAILURE and RUNNING get labels; any other status, or a missing one,
            // shows as an empty string.
            if ("SUCCESS".equals(status)) {
                return ResManager.loadKDString("成功", "HistoryListPlugin_1", "bos-mc-formplugin");
            }
            if ("FAILURE".equals(status)) {
                return ResManager.loadKDString("失败", "HistoryListPlugin_2", "bos-mc-formplugin");
            }
            if ("RUNNING".equals(status)) {
                return ResManager.loadKDString("执行中", "HistoryListPlugin_3", "bos-mc-formplugin");
            }
            return StringUtils.getEmpty();
        }

        private String versionFrom(JSONObject object) {
            String current = object.getString("currentVersion");
            if (StringUtils.isNotEmpty(current)) {
                // currentVersion holds a JSON object string. For
                // {"cosmic_bos":"A","cosmic_mc":"B"} the text is the bos label with A, a bar, then
                // the mc label with B; a missing or empty cosmic_mc leaves only the bos part.
                JSONObject jsonObject = JSON.parseObject(current);
                String v_bos = jsonObject.getString("cosmic_bos");
                String v_mc = jsonObject.getString("cosmic_mc");

                if (StringUtils.isEmpty(v_mc)) {
                    return String.format(
                            ResManager.loadKDString("金蝶云苍穹平台(cosmic_bos):%s",
                                    "HistoryListPlugin_4", "bos-mc-formplugin"),
                            v_bos);
                }
                return String.format(
                        ResManager.loadKDString(
                                "金蝶云苍穹平台(cosmic_bos):%1$s|租户管理中心(cosmic_mc):%2$s",
                                "HistoryListPlugin_5", "bos-mc-formplugin"),
                        v_bos, v_mc);
            }
            return StringUtils.getEmpty();
        }

        private String versionTo(JSONObject object) {
            StringJoiner joiner = new StringJoiner("|");
            // 读取版本详情
            String products = object.getString("products");
            // products is parsed as a JSON array, and each entry becomes name(number):version; the
            // entries P/p1/A and Q/q1/B give "P(p1):A|Q(q1):B".
            JSONArray arr = (JSONArray) JSON.parse(products);
            for (Object o : arr) {
                JSONObject jsonObject = (JSONObject) o;
                String name = jsonObject.getString("name");
                joiner.add(String.format("%s(%s):%s", jsonObject.getString("name"),
                        jsonObject.getString("number"), jsonObject.getString("version")));
            }
            return joiner.toString();
        }

        private String startTime(JSONObject object) {
            return DateUtils.formatDate(object.getDate("createTime"), "yyyy-MM-dd HH:mm:ss");
        }

        private String consumeTime(JSONObject object) {
            Date createTime = object.getDate("createTime");
            Date modifyTime = object.getDate("modifyTime");
            // The duration is modifyTime minus createTime in milliseconds, for example 90000 for a
            // run that ended 90 seconds after it began, and CommonUtils.formatTime renders it;
            // both dates must be present.
            return CommonUtils.formatTime(modifyTime.getTime() - createTime.getTime());
        }
    }
}
