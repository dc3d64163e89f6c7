/*
 * Shows the result of a configuration comparison and acts on it in one of two modes, chosen from
 * the page caption. One mode imports a compared file into the common configuration items; the
 * other confirms environment configuration before deploying clusters. Toolbar clicks only open
 * confirm dialogs, and confirmCallBack runs the chosen action. The import runs in a new
 * transaction: rows marked as changes update existing items matched by number, and rows marked as
 * new are created under parents found in the database or created earlier in the same import. A
 * failure rolls back every write. The deploy path runs a deployer per selected environment and
 * reports the outcome to the calling environment list page.
 */
package kd.bos.mc.environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.deploy.EnvironmentDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.ConfCompareService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 配置参数对比
 */
public class ConfCompareListPlugin extends AbstractListPlugin {

    /**
     * The button keys also serve as confirm callback ids, which is how confirmCallBack knows which
     * dialog closed.
     */
    private static final String BTN_IMP = "imp";
    private static final String BTN_DEPLOY = "deploy";
    private static final String BTN_EDIT = "edit";
    private static final String BAR = "toolbarap";
    private static final String CELL_ENV_NUMBER = "environments_number";
    private static final String CELL_ENV_NAME = "environments_name";

    private static final Logger LOGGER = LoggerBuilder.getLogger(ConfCompareListPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        // Without this registration, itemClick would not receive the toolbar clicks.
        addItemClickListeners(BAR);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The caller's caption decides the mode. When it matches the localized import-compare
        // title, the name, inherit and encrypted columns and the import button are shown.
        // Otherwise the configuration type and environment columns and the deploy and edit buttons
        // are shown.
        FormShowParameter fsp = getView().getFormShowParameter();
        String caption = fsp.getCaption();
        boolean fromCommon = ResManager.loadKDString("导入对比","ConfCompareListPlugin_0",
                "bos-mc-formplugin",new Object[0]).equals(caption);
        // 通用配置导入——即导入对比
        getView().setVisible(fromCommon, "name", "inherit", "encrypted");
        // 环境配置
        getView().setVisible(!fromCommon, "configtype", CELL_ENV_NUMBER,CELL_ENV_NAME);
        getView().setVisible(fromCommon, "imp");
        getView().setVisible(!fromCommon, "deploy", "edit");

        // 对比结果为无差异，提示后关闭页面
        Object same = fsp.getCustomParam("same");
        // When the caller found no differences, an OK-only prompt is shown under the import
        // callback id, and its handler just closes the page.
        if (Objects.nonNull(same) && (boolean) same) {
            getView().showConfirm(ResManager.loadKDString("导入文件与原配置无差异，无需执行导入操作。",
                            "ConfCompareListPlugin_1",
                            "bos-mc-formplugin",new Object[0]), MessageBoxOptions.OK,
                    new ConfirmCallBackListener(BTN_IMP));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BTN_IMP:
                imp();
                break;
            case BTN_DEPLOY:
                // The ids of the environments to deploy come from the caller. Without them there
                // is nothing to confirm, so the page closes.
                Object o = getView().getFormShowParameter().getCustomParam("ids");
                if (Objects.isNull(o)) {
                    getView().showMessage(ResManager.loadKDString("无法获取待发布集群信息，请重新发布集群。",
                            "ConfCompareListPlugin_6",
                            "bos-mc-formplugin",new Object[0]));
                    getView().close();
                    return;
                }
                //noinspection unchecked
                List<Long> ids = new ArrayList<>((List<Long>) o);
                DynamicObjectCollection envList = EnvironmentService.getEnvBaseInfo(ids);
                List<String> msgList = new ArrayList<>(envList.size() + 4);
                for(DynamicObject env : envList){
                    StringBuilder msg = new StringBuilder(String.format("%s(%s)", env.get("number"), env.get("name")));
                    // A green cluster id of 0 means none is linked. Otherwise the green cluster's
                    // number and name are appended, so the confirm text lists it with its
                    // environment.
                    long greenId = env.getLong("greencluster");
                    if(greenId != 0){
                        DynamicObjectCollection greenList = EnvironmentService.getEnvBaseInfo(Collections.singletonList(greenId));
                        if(!greenList.isEmpty()){
                            DynamicObject green = greenList.get(0);
                            msg.append(String.format(ResManager.loadKDString("包含绿集群：%1$s(%2$s)",
                                    "ConfCompareListPlugin_2",
                                    "bos-mc-formplugin",new Object[0]),green.get("number"), green.get("name")));
                        }
                    }
                    msgList.add(msg.toString());
                }
                String details = String.join("\n", msgList);
                // The title carries the environment count, and the details hold one line per
                // environment. deploy only runs from confirmCallBack when OK is chosen.
                getView().showConfirm(
                        String.format(ResManager.loadKDString("即将发布配置至以下%s个集群，是否确认？",
                                "ConfCompareListPlugin_3",
                                "bos-mc-formplugin",new Object[0]),envList.size()),
                        details,
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(key));
                break;
            case BTN_EDIT:
                // Only administrators may go on to edit common configuration items; anyone else
                // gets a tip and no dialog.
                if (!UserUtils.isAdmin()) {
                    getView().showTipNotification(ResManager
                            .loadKDString("仅允许管理员修改公共配置项。",
                                    "ConfCompareListPlugin_4",
                                    "bos-mc-formplugin",new Object[0]));
                    return;
                }
                getView().showConfirm(ResManager
                                .loadKDString("即将转至公共配置项，编辑后需重新执行发布集群，是否继续？",
                                        "ConfCompareListPlugin_5",
                                        "bos-mc-formplugin",new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(key));
                break;

            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            // Reached only from the no-difference prompt, so any answer simply closes the page.
            case BTN_IMP:
                getView().close();
                break;
            case BTN_DEPLOY:
                if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                    return;
                }
                deploy();
                break;
            case BTN_EDIT:
                if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                    return;
                }
                // Opens the common configuration page in a new main tab and passes this page id to
                // it as close_page.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("common_conf");
                fsp.setCustomParam("close_page", getView().getPageId());
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fsp);
                break;
            default:break;
        }
    }

    /**
     * Rereads the environment ids and builds deployers from their deploy info and the optional
     * deploy type. It then runs deploy and then report for each deployer in order. An exception
     * stops the remaining deployers and shows an error, but messages from the deployers already
     * done are still sent to the environment list page. This page closes either way.
     */
    private void deploy() {
        FormShowParameter fsp = getView().getFormShowParameter();
        Object o = fsp.getCustomParam("ids");
        if (Objects.isNull(o)) {
            getView().showErrorNotification(ResManager.loadKDString("无法获取待发布集群信息，请重新发布集群。",
                    "ConfCompareListPlugin_6",
                    "bos-mc-formplugin",new Object[0]));
            return;
        }
        //noinspection unchecked
        List<Long> ids = new ArrayList<>((List<Long>) o);
        List<String> envNumbers = new ArrayList<>(ids.size());
        List<String> deployMessages = new ArrayList<>(ids.size());
        DynamicObject[] deployInfo = EnvironmentService.getDeployInfo(ids);
        String dt = (String) fsp.getCustomParam("deployType");
        // An empty deployType leaves the type null; a non-empty one must name a constant of
        // McDeployType.
        McDeploySender.McDeployType deployType = StringUtils.isEmpty(dt)? null: McDeploySender.McDeployType.valueOf(dt);
        try {
            List<EnvironmentDeployer> deployers = EnvironmentListPlugin.initDeployers(deployInfo, deployType);
            for (EnvironmentDeployer deployer: deployers) {
                deployer.doDeploy();
                deployMessages.add(deployer.doReport());
                envNumbers.add(deployer.getEnv().getString("number"));
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            getView().showErrorNotification(String.format(ResManager.loadKDString("执行发布失败：%s。",
                    "ConfCompareListPlugin_15",
                    "bos-mc-formplugin",new Object[0]),e.getMessage()));
        }

        // pageId identifies the calling environment list. sendFormAction pushes the actions queued
        // on that view to the client, since it is not the current view.
        Object pageId = fsp.getCustomParam("pageId");
        IFormView environmentListView = getView().getView(String.valueOf(pageId));
        if (Objects.nonNull(environmentListView)) {
            EnvironmentListPlugin.showDeployMessage(environmentListView, envNumbers, deployMessages);
            getView().sendFormAction(environmentListView);
        }

        getView().close();
    }

    /**
     * Runs the whole import in a fresh transaction. Any failure while reading or writing rows
     * marks the transaction for rollback and is rethrown, so the outer catch logs it and shows the
     * error. The loading mask is hidden in every case.
     */
    private void imp() {
        try(TXHandle tx = TX.requiresNew()) {
            getView().showLoading(new LocaleString(ResManager.loadKDString("导入配置中...",
                    "ConfCompareListPlugin_7",
                    "bos-mc-formplugin",new Object[0])));
            int fetchSize = 0;
            try {
                // fetchSize is the number of updated items plus the number of items created.
                fetchSize += imp(getData());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
            FormShowParameter fsp = getView().getFormShowParameter();
            String fileHash = (String) fsp.getCustomParam("file");
            // The stored compare result is deleted only after all rows are written, so after a
            // failure it is still there.
            if (StringUtils.isNotEmpty(fileHash)) {
                ConfCompareService.delete(fileHash);
            }

            Tools.addLog("common_conf_entity",
                    ResManager.loadKDString("公共配置项导入",
                            "ConfCompareListPlugin_8",
                            "bos-mc-formplugin",new Object[0]),
                    String.format(ResManager.loadKDString("已处理配置%s项。",
                            "ConfCompareListPlugin_9",
                            "bos-mc-formplugin",new Object[0]),fetchSize));

            // Refreshes the calling common configuration page and shows the count there.
            // returnDataToParent also hands the count back before this page closes.
            Object pageId = fsp.getCustomParam("pageId");
            IFormView commonConfView = getView().getView(String.valueOf(pageId));
            if (Objects.nonNull(commonConfView)) {
                commonConfView.updateView();
                commonConfView.showSuccessNotification(String.format(ResManager.loadKDString("导入成功，已处理配置%s项。",
                        "ConfCompareListPlugin_10",
                        "bos-mc-formplugin",new Object[0]),fetchSize));
                // 将父页面的界面指令推送到前端
                getView().sendFormAction(commonConfView);
            }

            getView().returnDataToParent(fetchSize);
            getView().close();

        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。",
                    "ConfCompareListPlugin_11",
                    "bos-mc-formplugin",new Object[0]),e.getMessage()));
        } finally {
            getView().hideLoading();
        }
    }

    /**
     * Loads the existing items for every row number at once. Rows of type "1" are applied as
     * updates first, then rows of type "0" are created. The update count seeds the running total
     * that is passed to save.
     */
    private static int imp(DynamicObjectCollection data) throws Exception {
        // 查找已有配置
        List<String> numbers = data.stream().map(c -> String.valueOf(c.get("number")))
                .collect(Collectors.toList());
        DynamicObject[] sources = CommonConfService.get4Import(numbers);
        Map<String, DynamicObject> srcMap = new HashMap<>(sources.length);
        for (DynamicObject s : sources) {
            srcMap.put(s.getString("number"), s);
        }

        // 类型"1"为修改，"0"为新增
        int fetchSize = update(
                data.stream().filter(cf -> "1".equals(cf.get("type")))
                        .collect(Collectors.toList()), srcMap);

        return save(
                    data.stream().filter(cf -> "0".equals(cf.get("type")))
                            .collect(Collectors.toList()), new HashMap<>(), fetchSize);
    }

    private static int update(List<DynamicObject> data, Map<String, DynamicObject> srcMap) {
        // 筛选有效配置
        List<DynamicObject> rs = new ArrayList<>(data.size());
        for (DynamicObject cf : data) {
            // A change row whose number has no existing item is skipped and not counted.
            DynamicObject src = srcMap.get(cf.getString("number"));
            if (Objects.isNull(src)) {
                // 跳过
                continue;
            }
            src.set("name", cf.get("name"));
            // The compared newvalue becomes the item's value, and the inherit and encrypted
            // columns map to inheritnature and isencrypt.
            src.set("value", cf.get("newvalue"));
            src.set("inheritnature", cf.get("inherit"));
            src.set("isencrypt", cf.get("encrypted"));
            rs.add(src);
        }
        // 保存修改
        SaveServiceHelper.save(rs.toArray(new DynamicObject[0]));

        return rs.size();
    }

    /**
     * Creates the new items in list order. Each row's parent is looked up first in the database by
     * its path, then in parentIdMap, which holds items created earlier in this import keyed by
     * path plus "/" plus number. A row whose parent is found in neither throws, which aborts the
     * import so the transaction rolls back. A child must therefore follow its new parent in the
     * list.
     */
    private static int save(List<DynamicObject> data,
                            Map<String, Long> parentIdMap,
                            int fetchSize) throws Exception {
        // One timestamp is shared by every item created in this pass.
        long now = System.currentTimeMillis();

        Iterator<DynamicObject> iter = data.iterator();
        while (iter.hasNext()) {
            DynamicObject cf = iter.next();
            String number = cf.getString("number");
            String name = cf.getString("name");
            String value = cf.getString("newvalue");
            String path = cf.getString("path");
            // 查找父级
            long parentId = getParentId(path);
            if (parentId == 0) {
                parentId = parentIdMap.getOrDefault(path, 0L);
                // 无父级，不符合预期，为防止影响原数据，终止所有操作
                if (parentId == 0) {
                    throw new Exception(String.format(ResManager.loadKDString("配置项[%1$s]父节点不存在：%2$s。",
                            "ConfCompareListPlugin_12",
                            "bos-mc-formplugin",new Object[0]),number, path));
                }
            }
            Map<String, String> d4s = new HashMap<>();
            d4s.put("number", number);
            d4s.put("name", name);
            d4s.put("value", value);
            d4s.put("inheritnature", cf.getString("inherit"));
            d4s.put("isencrypt", CommonUtils.getBooleanValue(cf.getBoolean("encrypted")));
            d4s.put("path", path);
            boolean isLeaf = CommonUtils.getBoolean(cf.get("leaf"));
            // do save
            DynamicObject dyn =
                    CommonConfService.getSaveConfig(d4s, String.valueOf(parentId), isLeaf, now);
            SaveServiceHelper.save(new DynamicObject[]{dyn});
            fetchSize++;
            // Registers the new id so later rows can use it as their parent. For example, an item
            // numbered b with path /root/a is stored under /root/a/b, which is the path its
            // children carry.
            parentIdMap.put(path + "/" + number, dyn.getLong("id"));
            // Saved rows leave the list, so data holds only rows not yet saved.
            iter.remove();
        }

        // Once every row is saved, the running total of updates and creations is returned.
        if (data.isEmpty()) {
            return fetchSize;
        }
        // 尝试寻找下级配置，进行保存
        return save(data, parentIdMap, fetchSize);
    }

    /**
     * 获得父节点ID
     * @param path 父节点路径
     */
    private static long getParentId(String path) {
        // The last path segment is the parent's number and the rest is the parent's own path, e.g.
        // /root/a gives number a under path /root. The path must contain a slash.
        int slashIndex = path.lastIndexOf('/');
        String parentNumber = path.substring(slashIndex + 1);
        String parentPath = path.substring(0, slashIndex);

        return CommonConfService.getParentId4Import(parentNumber, parentPath);
    }

    /**
     * The file custom param identifies the stored compare result. Without it a RuntimeException is
     * thrown, which imp reports as an import failure.
     */
    private DynamicObjectCollection getData() {
        FormShowParameter fsp = getView().getFormShowParameter();
        // 文件
        String fileHash = (String) fsp.getCustomParam("file");
        if (StringUtils.isEmpty(fileHash)) {
            throw new RuntimeException(ResManager.loadKDString("页面未传入对比结果，请重新打开。",
                    "ConfCompareListPlugin_13",
                    "bos-mc-formplugin",new Object[0]));
        }

        return ConfCompareService.get4Import(fileHash);
    }
}
