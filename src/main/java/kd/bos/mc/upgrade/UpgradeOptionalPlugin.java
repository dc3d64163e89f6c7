/*
 * Collects upgrade options for one environment and opens the mc_update_choice form modally with
 * them. On new data, the restart radio is forced to 2 and disabled when the cluster's upgrade
 * config sets mc.upgrade.clusterrestart to false. The datacenters F7 is limited to the data
 * centers returned for the environment. The doupdate toolbar item checks that at least one data
 * center is chosen, then passes envId, versions, existsSepPatch, the restart choice and a
 * comma-joined data center id string to the next form. All three handlers read envId from the
 * custom params supplied by the opener.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.ColorUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 升级参数插件
 */
public class UpgradeOptionalPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeOptionalPlugin.class);

    /**
     * Key of the restart radio group; itemClick reads value "1" as restart, and 2 is set when the
     * config disables restarting.
     */
    private static final String RADIO_IS_RESTART = "radiogroupfield";

    @Override
    public void afterCreateNewData(EventObject e) {

        // envId is cast straight from the custom params and used to fetch this cluster's upgrade
        // settings.
        Long envId = (Long)getView().getFormShowParameter().getCustomParam("envId");
        // 获取集群的升级配置
        Map<String, String> clusterUpgradeConf = UpgradeUtil.getClusterUpgradeConf(envId);
        String clusterRestart = clusterUpgradeConf.get("mc.upgrade.clusterrestart");
        // 配置为不重启集群时，固定选择不重启并禁用该选项
        if (clusterRestart != null && clusterRestart.equalsIgnoreCase("false")) {
            this.getModel().setValue(RADIO_IS_RESTART, 2);
            this.getView().setEnable(Boolean.FALSE, new String[] {RADIO_IS_RESTART});
            // 修改提示信息字体颜色
            Map<String, Object> prop = new HashMap<>();
            // RGB 187,187,187 is a light grey applied as the font colour of labelap.
            prop.put("fc", new ColorUtils().getColorNameFromRgb(187, 187, 187));
            this.getView().updateControlMetadata("labelap", prop);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick, and opening the datacenters F7 calls beforeF7Select.
        addItemClickListeners(new String[] {"toolbarap"});
        BasedataEdit userEdit = this.getControl("datacenters");
        userEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Long envId = (Long)getView().getFormShowParameter().getCustomParam("envId");
        List<DataCenter> dataCenterList;
        try {
            // On a KDException the F7 is cancelled, the stack trace is logged and the error code's
            // message is shown.
            dataCenterList = UpgradeUtil.getDataCenters(envId);
        } catch( KDException e ) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            beforeF7SelectEvent.setCancel(true);
            this.getView().showErrorNotification(e.getErrorCode().getMessage());
            return;
        }
        // Collecting ids into a set collapses duplicates; an environment with no data centers
        // gives an empty set in the filter.
        Set<Long> lists = new HashSet<Long>(dataCenterList.size());
        for (DataCenter d : dataCenterList) {
            lists.add(d.getCenterId());
        }

        FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
        // Filter and caption are applied only when the F7 opens a list form.
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", lists));
            listShowParameter.setCaption(ResManager.loadKDString("选择数据中心", "UpgradeOptionalPlugin_0", "bos-mc-formplugin"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("doupdate")) {
            // 获取参数传递过来的参数值
            Long envId = (Long)getView().getFormShowParameter().getCustomParam("envId");
            List<JSONObject> allVersion = (List<JSONObject>)getView().getFormShowParameter().getCustomParam("versions");
            // The value is cast to Boolean and unboxed, so the opener must supply existsSepPatch.
            boolean existsSepPatch = (Boolean)getView().getFormShowParameter().getCustomParam("existsSepPatch");
            // 获取界面值

            Boolean isRestartEnv = getModel().getValue(RADIO_IS_RESTART).equals("1");
            DynamicObjectCollection doc = (DynamicObjectCollection)getModel().getValue("datacenters");
            // A null or empty selection stops here with an error and no form is opened.
            if (doc == null || doc.size() == 0) {
                getView().showErrorNotification(
                    ResManager.loadKDString("请选择数据中心。", "UpgradeOptionalPlugin_1", "bos-mc-formplugin"));
                return;
            }
            // Each selected row's fbasedataid_Id is joined with commas, e.g. ids 11 and 12 become
            // "11,12".
            String datacenters = doc.stream().map(d -> d.getString("fbasedataid_Id")).collect(Collectors.joining(","));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("mc_update_choice");
            showParameter.setCustomParam("envId", envId);
            showParameter.setCustomParam("versions", allVersion);
            showParameter.setCustomParam("isRestartEnv", isRestartEnv);
            showParameter.setCustomParam("datacenters", datacenters);
            showParameter.setCustomParam("existsSepPatch", existsSepPatch);
            getView().showForm(showParameter);
        }
    }

}
