/*
 * Maintains a tree of common configuration nodes and, for the selected node, an editable grid of
 * its leaf configuration items, with import and export of encrypted files. All state that survives
 * between requests sits in the page cache: the current node id, the serialized root tree, an
 * id-to-number map and an id-to-parent map, both search keys, the ids of the leaves last loaded
 * into the grid, and an unsaved-changes flag. beforeBindData rebuilds the tree and then fills the
 * grid. Edits set the flag, and save() writes the grid rows and deletes missing leaves in one new
 * transaction. getPath needs the cached root tree and id-number map that displayTreeNode writes,
 * so the tree must be built before any path is resolved.
 */
package kd.bos.mc.environment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.FileDownloadUtil;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.core.selfupgrade.SelfUpgradeController;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.ConfCompareService;
import kd.bos.mc.utils.ArchiveHelper;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * 公共配置项维护
 */
public class ConfCommonShowPlugin extends AbstractFormPlugin implements TreeNodeClickListener, UploadListener {
    /**
     * Operation keys of the grid's add-row and delete-row actions. beforeDoOperation and
     * afterDoOperation match them against the operate key.
     */
    private static final String BUTTON_CREATE = "newentry";

    private static final String BUTTON_DELETE = "deleteentry";

    /**
     * Also serves as the confirm callback id when a save would delete rows, so confirmCallBack can
     * resume the save.
     */
    private static final String BUTTON_SAVE = "save";

    /**
     * Used only as the confirm callback id of the leave-with-unsaved-changes prompt raised in
     * beforeClosed.
     */
    private static final String BUTTON_CLOSE = "close";

    /**
     * The three node buttons are registered as click listeners. Their keys also act as confirm or
     * close callback ids and as the selector passed to getFixNodes.
     */
    private static final String BUTTON_NODE_CREATE = "baritemap";

    private static final String BUTTON_NODE_EDIT = "edit";

    private static final String BUTTON_NODE_DELETE = "delete";

    private static final String BUTTON_IMP = "imp";

    private static final String BUTTON_EXP = "exp";

    /**
     * Also the confirm callback id for switching nodes while edits are unsaved.
     */
    private static final String TREE_VIEW = "treeviewap";

    private static final String MAIN_LIST = "entryentity";

    /**
     * The whole search matches number or value over all records, while the node search
     * (NODE_SEARCH) matches node numbers only.
     */
    private static final String WHOLE_SEARCH = "searchap";

    private static final String NODE_SEARCH = "searchap1";

    private static final String LABEL_PATH = "label_path";

    private static final String TOOLBAR_AP = "toolbarap";

    /**
     * Keys of the per-kind log lists that save() collects before writing audit entries.
     */
    private static final String LOG_CREATE = "create";

    private static final String LOG_MODIFY = "modify";

    private static final String LOG_DELETE = "delete";

    /**
     * JSON of the root TreeNode with all displayed children, written by displayTreeNode and read
     * by getRoot(false) to resolve paths.
     */
    private static final String CACHE_ROOT = "common_conf_tree_root";

    /**
     * Either ROOT_ID or a numeric record id. displayTreeLeaves sets it, and most actions read it
     * to know which node they apply to.
     */
    private static final String CACHE_CURRENT_NODE_ID = "common_conf_current_node_id";

    private static final String CACHE_CURRENT_PARENT_ID = "common_conf_current_parent_id";

    /**
     * Node the user clicked while edits were pending. The TREE_VIEW confirm branch loads it once
     * the user accepts.
     */
    private static final String CACHE_NEXT_NODE_ID = "common_conf_next_node_id";

    /**
     * Maps node ids to numbers, with ROOT_ID mapped to "root", so getPath can turn a chain of ids
     * into "/root/..." text.
     */
    private static final String CACHE_ID_NUMBER_MAP = "common_conf_id_number_map";

    /**
     * Full id-to-parent map of every record. It is refreshed only when getNodes runs with no
     * search filter, and filtered searches reuse the last full copy.
     */
    private static final String CACHE_ID_PARENT_MAP = "common_conf_id_parent_map";

    private static final String CACHE_NODES_SEARCH_KEY = "common_conf_search_node";

    private static final String CACHE_LEAVES_SEARCH_KEY = "common_conf_search_leaf";

    /**
     * Ids of the leaves shown in the grid at the last load. Rows still present at save time are
     * subtracted, and whatever remains is deleted.
     */
    private static final String CACHE_LEAVES_IDS = "common_conf_leaves_ids";

    /**
     * Stored as the text "true" or "false". isDataChanged treats anything else, including absence,
     * as unchanged.
     */
    private static final String CACHE_DATA_CHANGED = "common_conf_data_changed";

    /**
     * Id of the synthetic root tree node. It is not a database record and is never parsed as a
     * number.
     */
    private static final String ROOT_ID = "root_id";

    /**
     * Entity that holds both nodes and leaves, told apart by isleaf. It is also the object name
     * for every audit log entry here.
     */
    private static final String EXP_ENTITY = "common_conf_entity";

    /**
     * Columns written by export. imp() reads the header row of a file back as field names, so
     * imported maps carry these keys.
     */
    private static final String[] EXP_FIELDS
            = new String[] {"number", "name", "inheritnature", "value", "isleaf", "isencrypt", "path"};

    private static final Logger LOGGER = LoggerBuilder.getLogger(ConfCommonShowPlugin.class);

    /**
     * Wires toolbar items, node buttons, tree clicks, both search boxes and file upload. The two
     * search boxes share one listener class that tells them apart by control key.
     */
    @Override
    public void registerListener(final EventObject e) {
        addItemClickListeners(TOOLBAR_AP);
        addClickListeners(BUTTON_NODE_CREATE, BUTTON_NODE_EDIT, BUTTON_NODE_DELETE);
        ((TreeView)getControl(TREE_VIEW)).addTreeNodeClickListener(this);
        ((Search)getControl(WHOLE_SEARCH)).addEnterListener(new MySearchEnterListener());
        ((Search)getControl(NODE_SEARCH)).addEnterListener(new MySearchEnterListener());
        final Toolbar imp = (Toolbar)getControl(TOOLBAR_AP);
        if (Objects.nonNull(imp)) {
            imp.addUploadListener(this);
        }
    }

    /**
     * The order matters: paths are back-filled first, then displayTreeNode writes the tree and
     * id-number caches that displayTreeLeaves needs for getPath. On first open no node is cached,
     * so displayTreeLeaves returns without loading rows.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        updateConfParent();
        final String nodeSearchKey = this.getPageCache().get(CACHE_NODES_SEARCH_KEY);
        final String wholeSearchKey = this.getPageCache().get(CACHE_LEAVES_SEARCH_KEY);
        this.displayTreeNode(this.getNodes(nodeSearchKey, wholeSearchKey));
        this.displayTreeLeaves(this.getCurrentNodeId());
    }

    @Override
    public void afterBindData(final EventObject e) {
        // Guest users get a read-only page, with every editing, import and export control hidden.
        this.getView().setVisible(!UserUtils.isGuestUser(), BUTTON_NODE_CREATE, BUTTON_NODE_EDIT, BUTTON_NODE_DELETE,
                BUTTON_SAVE, BUTTON_IMP, BUTTON_EXP, "buttonap", "buttonap1");
        SystemParam.setRedisDefaultTimeout();
        this.getView().setVisible(false, "implog", "explog");
        // When the caller passed a page id in close_page, that view is closed and the close action
        // is pushed to the client.
        final String closePageId = (String)this.getView().getFormShowParameter().getCustomParam("close_page");
        if (StringUtils.isNotBlank(closePageId)) {
            final IFormView closeView = this.getView().getView(closePageId);
            if (Objects.nonNull(closeView)) {
                closeView.close();
                this.getView().sendFormAction(closeView);
            }
        }
    }

    /**
     * Handles the node create, edit and delete buttons. Each one first needs a selected node, then
     * a node that still exists in the database, then a node outside the fixed paths for that
     * button.
     */
    @Override
    public void click(final EventObject eo) {
        final Object source = eo.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        final String nodeId = this.getCurrentNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择节点再进行操作。", "ConfCommonShowPlugin_0",
                    "bos-mc-formplugin"));
            return;
        }
        // The node is read again from the database, so a tree that is out of date is caught before
        // the node forms open. The root (ROOT_ID) is no record; the fixed-node checks below refuse it.
        if (StringUtils.isNumeric(nodeId) && CommonConfService.getNode(Long.parseLong(nodeId)) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("节点已发生变化，请重新打开界面再进行操作。",
                    "ConfCommonShowPlugin_54",
                    "bos-mc-formplugin"));
            return;
        }
        final String key = ((Control)source).getKey();
        switch (key) {
            case BUTTON_NODE_CREATE:
                if (this.isFixedNode(key, nodeId)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("不允许在该节点进行新增操作。", "ConfCommonShowPlugin_1",
                            "bos-mc-formplugin"));
                    return;
                }
                this.showForm(key);
                break;
            case BUTTON_NODE_EDIT:
                if (this.isFixedNode(key, nodeId)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("不允许在该节点进行修改操作。", "ConfCommonShowPlugin_2",
                            "bos-mc-formplugin"));
                    return;
                }
                this.showForm(key);
                break;
            case BUTTON_NODE_DELETE:
                if (this.isFixedNode(key, nodeId)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("不允许在该节点进行删除操作。", "ConfCommonShowPlugin_3",
                            "bos-mc-formplugin"));
                    return;
                }
                // Deletion only asks for confirmation here. The actual delete runs in
                // confirmCallBack under the BUTTON_NODE_DELETE id, and the prompt names the node
                // by its cached number.
                this.getView()
                    .showConfirm(
                        String.format(ResManager.loadKDString("确认删除节点[%s]？", "ConfCommonShowPlugin_4",
                            "bos-mc-formplugin"), this.getIdNumberMap().get(nodeId)),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the callback id given to the ConfirmCallBackListener that opened the box. Any
     * result other than Yes ends here with nothing done.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        if (!evt.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }
        final String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case BUTTON_NODE_DELETE:
                final String nodeId = this.getCurrentNodeId();
                // Children and leaf items are checked again at confirm time, because the tree may
                // have changed while the box was open.
                if (CommonConfService.hasChildren(nodeId)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("该节点存在子节点或已有配置项数据，无法删除。",
                            "ConfCommonShowPlugin_55",
                            "bos-mc-formplugin"));
                    return;
                }
                CommonConfService.deleteNode(Long.parseLong(nodeId));
                // The path is read after the delete, but it comes from the cached tree, which
                // still holds the node until updateView rebuilds it.
                final String path = this.getPath(nodeId);
                final String msg =
                    String.format(ResManager.loadKDString("删除公共配置项节点[%s]", "ConfCommonShowPlugin_5",
                        "bos-mc-formplugin"), path);
                Tools.addLog(EXP_ENTITY, ResManager.loadKDString("删除节点", "ConfCommonShowPlugin_6",
                    "bos-mc-formplugin"), msg);
                // updateView reruns beforeBindData, which rebuilds the tree without the deleted
                // node.
                this.getView().updateView();
                this.getView()
                    .showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "ConfCommonShowPlugin_7",
                        "bos-mc-formplugin"), msg));
                break;
            case BUTTON_SAVE:
                this.save();
                break;
            case BUTTON_CLOSE:
                // The flag is cleared before close() so that beforeClosed, which close() raises
                // again, lets the page go.
                this.setDataChanged(false);
                this.getView().close();
                break;
            case TREE_VIEW:
                // Loads the node stored when the switch was requested. displayTreeLeaves resets
                // the unsaved flag, so the pending edits are dropped.
                this.displayTreeLeaves(this.getPageCache().get(CACHE_NEXT_NODE_ID));
                break;
            case BUTTON_EXP:
                this.exp();
                break;
            default:
                break;
        }
    }

    /**
     * Export counts the matching records and confirms before exporting. Save validates the grid
     * and confirms first only if rows would be deleted.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        final String key = evt.getItemKey();
        switch (key) {
            case BUTTON_EXP:
                final QFilter[] filters = this.getExpFilters();
                final int count = ArchiveHelper.count(EXP_ENTITY, filters);
                if (count == 0) {
                    this.getView()
                        .showMessage(ResManager.loadKDString("当前节点无可导出的配置信息，请确认。",
                            "ConfCommonShowPlugin_14",
                            "bos-mc-formplugin"));
                    return;
                }
                final String path = this.getPath(this.getCurrentNodeId());
                String msg =
                    String.format(ResManager.loadKDString("当前操作将导出%s项配置信息，确认导出吗？", "ConfCommonShowPlugin_15",
                        "bos-mc-formplugin"), count);
                // The default prompt gives the count. When a node below the root is selected, the
                // prompt names its path instead.
                if (StringUtils.isNotBlank(path) && !"/root".equals(path)) {
                    msg = String.format(
                        ResManager.loadKDString("当前操作将导出“%s”中的配置信息，确认导出吗？", "ConfCommonShowPlugin_16",
                            "bos-mc-formplugin"), path);
                }
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key));
                break;
            case BUTTON_SAVE:
                final String nodeId = this.getCurrentNodeId();
                if (StringUtils.isEmpty(nodeId)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择节点再进行操作。", "ConfCommonShowPlugin_51",
                            "bos-mc-formplugin"));
                    return;
                }
                // deleteIds starts as the cached set of loaded leaf ids, and each valid row
                // removes its own id. Example: cache {"11","12","13"} with grid rows 11 and 13
                // plus a new row leaves {"12"}, so the user confirms one deletion.
                final Set<String> deleteIds = this.getLeavesIds();
                boolean invalid = false;
                final List<String> existedNumbers = new ArrayList<>();
                final DynamicObjectCollection configs = this.getModel().getEntryEntity(MAIN_LIST);
                for (int i = 0; i < configs.size(); ++i) {
                    final int seq = i + 1;
                    final DynamicObject data = configs.get(i);
                    final String id = data.getString("id");
                    final String number = data.getString("number").trim();
                    if (StringUtils.isEmpty(number)) {
                        this.getView()
                            .showTipNotification(
                                String.format(
                                    ResManager.loadKDString("配置项第%s行，编码为空，请检查。",
                                        "ConfCommonShowPlugin_18", "bos-mc-formplugin"), seq));
                        invalid = true;
                        break;
                    }
                    // Duplicates are found among the trimmed numbers already seen in this grid, by
                    // exact, case-sensitive String equality.
                    if (existedNumbers.contains(number)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "配置项第%1$s行，编码[%2$s]重复，请检查。", "ConfCommonShowPlugin_19", "bos-mc-formplugin"), seq,
                            number));
                        invalid = true;
                        break;
                    }
                    // The prefix comes from the current node. getOtherSame is given the row's own
                    // id and that prefix, and a non-null result names the conflicting record's
                    // path in the message.
                    final String pathPrefix =
                        CommonConfService.getGroupPathPrefix(this.getPageCache().get(CACHE_CURRENT_NODE_ID));
                    final DynamicObject otherSame =
                        CommonConfService.getOtherSame(number, true, Long.parseLong(id), pathPrefix);
                    if (Objects.nonNull(otherSame)) {
                        final String otherPath = otherSame.getString("path");
                        this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("配置项第%1$s行，编码[%2$s]在节点[%3$s]下已存在，请检查。",
                                "ConfCommonShowPlugin_20", "bos-mc-formplugin"), seq, number,
                                otherPath));
                        invalid = true;
                        break;
                    }
                    existedNumbers.add(number);
                    deleteIds.remove(id);
                }
                if (invalid) {
                    return;
                }
                // Save goes ahead at once when nothing would be removed. Otherwise the BUTTON_SAVE
                // confirm callback calls save().
                if (!deleteIds.isEmpty()) {
                    this.getView()
                        .showConfirm(
                            String.format(
                                ResManager.loadKDString("该操作将删除[%s]条公共配置项，请确认。",
                                    "ConfCommonShowPlugin_21", "bos-mc-formplugin"), deleteIds.size()),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_SAVE));
                    return;
                }
                this.save();
                break;
            default:
                break;
        }
    }

    /**
     * Only the first uploaded URL is used. Read, decrypt and compare failures all land in the
     * catch block and appear as one invalid-file message, and the loading mask is removed in every
     * case.
     */
    public void upload(final UploadEvent evt) {
        final String url = (String)evt.getUrls()[0];
        if (StringUtils.isEmpty(url)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("未获取到公共配置项文件地址，请重新上传。",
                    "ConfCommonShowPlugin_22",
                    "bos-mc-formplugin"));
            return;
        }
        this.getView().showLoading(new LocaleString(
            ResManager.loadKDString("导入中，请稍候。", "ConfCommonShowPlugin_23", "bos-mc-formplugin")));
        try {
            final String content = this.getImpContent(url);
            final List<Map<String, Object>> rs = this.imp(content);
            // The content's String.hashCode is the key of the comparison records. Records under
            // that key are deleted before the new ones are saved, so uploading the same content
            // again replaces the earlier comparison.
            final String fileHash = String.valueOf(content.hashCode());
            ConfCompareService.delete(fileHash);
            ConfCompareService.save(fileHash, rs);
            // An empty result means every imported item matched an existing one, and the compare
            // form gets that as its same flag.
            this.showCompareForm(fileHash, url, rs.isEmpty());
        }
        catch (Exception e) {
            ConfCommonShowPlugin.LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().showErrorNotification(
                ResManager.loadKDString("导入文件不合法，必须是系统导出的加密文件。", "ConfCommonShowPlugin_24",
                    "bos-mc-formplugin"));
        }
        finally {
            this.getView().hideLoading();
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        final FormOperate source = (FormOperate)args.getSource();
        final String key = source.getOperateKey();
        final String nodeId = this.getCurrentNodeId();
        // These literals equal BUTTON_CREATE and BUTTON_DELETE. Both grid actions need a selected
        // node that still exists, and a failed check cancels the operation.
        if (StringUtils.equals(key, "newentry") || StringUtils.equals(key, "deleteentry")) {
            if (StringUtils.isEmpty(nodeId)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择节点再进行操作。", "ConfCommonShowPlugin_51",
                        "bos-mc-formplugin"));
                args.setCancel(true);
                return;
            }
            if (StringUtils.isNumeric(nodeId) && CommonConfService.getNode(Long.parseLong(nodeId)) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("节点已发生变化，请重新打开界面再进行操作。",
                    "ConfCommonShowPlugin_54",
                    "bos-mc-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        switch (key) {
            case BUTTON_CREATE:
                // With newentry, getFixNodes returns /root, /root/config and the common, mservice
                // and web nodes under it, so rows can be added only at deeper nodes such as
                // /root/config/common/prop.
                if (this.isFixedNode(BUTTON_CREATE, nodeId)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("不允许在该节点进行新增操作。", "ConfCommonShowPlugin_17",
                            "bos-mc-formplugin"));
                    args.setCancel(true);
                    break;
                }
                break;
            case BUTTON_DELETE:
                // Every selected row is checked for clusters that inherit it.
                final int[] rows = ((EntryGrid)this.getControl(MAIN_LIST)).getSelectRows();
                if (rows.length == 0) {
                    break;
                }
                // Clusters are gathered across all selected rows, and a single inheriting cluster
                // cancels the whole delete.
                final List<DynamicObject> clusters = new ArrayList<>();
                for (final int row : rows) {
                    final Long id = (Long)this.getModel().getValue("id", row);
                    clusters.addAll(Arrays.asList(CommonConfService.getInheritedClusters(id)));
                }
                if (clusters.isEmpty()) {
                    break;
                }
                // Each inheriting cluster becomes one line with its name and number, and the lines
                // are joined under a single message.
                final List<String> des = clusters.stream().map(c -> String
                    .format(ResManager.loadKDString("集群名称：%1$s，集群编码：%2$s", "ConfCommonShowPlugin_25",
                        "bos-mc-formplugin"), c.get("name"), c.get("number"))).collect(
                    Collectors.toList());
                this.getView().showMessage(
                    ResManager.loadKDString("该配置已被以下集群继承，无法删除。", "ConfCommonShowPlugin_26",
                        "bos-mc-formplugin"),
                    String.join("\n", des), MessageTypes.Default);
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        final String key = e.getOperateKey();
        // Adding or removing a grid row counts as an unsaved change, just as an edited cell does.
        if (ArrayUtils.contains(new String[] {BUTTON_CREATE, BUTTON_DELETE}, key)) {
            this.setDataChanged(true);
        }
        if (StringUtils.equals(key, "newentry")) {
            // Once a newentry completes, insertEntryRow places a row at index 0, the top of the
            // grid.
            this.getModel().insertEntryRow("entryentity", 0);
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // While edits are unsaved, the close is cancelled and the user is asked. A Yes runs the
        // BUTTON_CLOSE branch, which clears the flag and closes again.
        if (this.isDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("存在未保存的配置项，确认退出？", "ConfCommonShowPlugin_27",
                    "bos-mc-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_CLOSE));
            e.setCancel(true);
        }
    }

    /**
     * Runs when the node form closes. Only a returned DynamicObject, the saved node, is acted on.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        final Object data = e.getReturnData();
        if (!(data instanceof DynamicObject)) {
            return;
        }
        final DynamicObject rd = (DynamicObject)data;
        // The tree is rebuilt before getPath runs, because a newly created node is not yet in the
        // cached tree, so its path could not be resolved.
        this.getView().updateView();
        final String nodeId = rd.getString("id");
        final String msg =
            String.format(ResManager.loadKDString("保存公共配置项节点[%s]", "ConfCommonShowPlugin_28",
                "bos-mc-formplugin"), this.getPath(nodeId));
        Tools.addLog(EXP_ENTITY,
            ResManager.loadKDString("保存", "ConfCommonShowPlugin_29", "bos-mc-formplugin"), msg);
        // The saved node becomes the current node and its leaves are loaded.
        this.displayTreeLeaves(nodeId);
    }

    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        final String key = ((Control)evt.getSource()).getKey();
        if (!TREE_VIEW.equals(key)) {
            return;
        }
        // A click on the current node does nothing, which keeps unsaved grid edits.
        final String nodeId = evt.getNodeId().toString();
        final String prevNodeId = this.getCurrentNodeId();
        if (nodeId.equals(prevNodeId)) {
            return;
        }
        if (this.isDataChanged()) {
            this.getPageCache().put(CACHE_NEXT_NODE_ID, nodeId);
            this.getView().showConfirm(ResManager.loadKDString("存在未保存的配置项，确认切换节点？", "ConfCommonShowPlugin_30",
                "bos-mc-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
            // While the user decides, focus goes back to the current node so the tree matches the
            // grid that still holds the edits.
            this.focusCurrentNode();
            return;
        }
        this.displayTreeLeaves(nodeId);
    }

    /**
     * Any cell change marks the page as unsaved. The value cell and the large-text tag field
     * mirror each other, so an edit in either is copied to the other row cell.
     */
    public void propertyChanged(final PropertyChangedArgs e) {
        this.setDataChanged(true);
        final LargeTextEdit largeTextEdit = (LargeTextEdit)this.getControl("value");
        final String name = e.getProperty().getName();
        final Object newValue = e.getChangeSet()[0].getNewValue();
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "value":
                final boolean encrypted = (boolean)this.getModel().getValue("isencrypt", rowIndex);
                // On an encrypted row, a value that is already ciphertext is shown as the mask,
                // not as the ciphertext.
                if (encrypted && Encrypters.isEncrypted((String)newValue)) {
                    this.getModel().setValue("value", "******", rowIndex);
                    break;
                }
                this.getModel().setValue(largeTextEdit.getTagFieldKey(), newValue, rowIndex);
                break;
            case "isencrypt":
                // Clearing encryption also clears the value. The grid holds only the "******"
                // mask, and save() would otherwise store the mask as plain text.
                if (newValue.equals(false)) {
                    this.getModel().setValue("value", "", rowIndex);
                    break;
                }
                break;
            case "number":
                // Name follows number, so a new row gets a name without a separate entry.
                this.getModel().setValue("name", newValue, rowIndex);
                break;
            default:
                if (largeTextEdit.getTagFieldKey().equals(name)) {
                    this.getModel().setValue(largeTextEdit.getKey(), newValue, rowIndex);
                    break;
                }
                break;
        }
    }

    /**
     * Runs only when no record has a non-empty path, which means paths have not been filled in
     * yet. The filler class is loaded by name through reflection, and any exception is logged so
     * the form still opens.
     */
    private void updateConfParent() {
        final boolean hasUpdateParent = QueryServiceHelper.exists(EXP_ENTITY, new QFilter[] {new QFilter("path", "!=", "")});
        if (hasUpdateParent) {
            return;
        }
        try {
            this.getView().showLoading(new LocaleString(
                ResManager.loadKDString("数据更新中...", "ConfCommonShowPlugin_31", "bos-mc-formplugin")));
            final Class<?> plugin = Class.forName("kd.bos.mc.upgrade.UpdateConfParentPlugin");
            final Method method = plugin.getMethod("afterExecuteSqlWithResult");
            final boolean execute = (boolean)method.invoke(plugin.newInstance());
            // A true return from the filler method is logged as a failed path initialization.
            if (execute) {
                ConfCommonShowPlugin.LOGGER.error(ResManager
                    .loadKDString("公共配置项全路径初始化失败", "ConfCommonShowPlugin_32", "bos-mc-formplugin"));
            }
        }
        catch (Exception e) {
            ConfCommonShowPlugin.LOGGER.error(
                ResManager.loadKDString("公共配置项更新执行失败：", "ConfCommonShowPlugin_52", "bos-mc-formplugin")
                    + e.getMessage());
        }
        finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Rebuilds the tree from the node ids in showNodes. It caches the root with its children and
     * the id-number map that getPath relies on.
     */
    private void displayTreeNode(final Set<String> showNodes) {
        // ROOT_ID is dropped because it is no record and Long.parseLong would reject it.
        showNodes.remove(ROOT_ID);
        final TreeView treeView = (TreeView)this.getControl(TREE_VIEW);
        treeView.deleteAllNodes();
        final TreeNode root = this.getRoot(true);
        root.setIsOpened(true);
        final HashMap<String, TreeNode> treeNodesMap = new HashMap<>();
        treeNodesMap.put(ROOT_ID, root);
        treeView.addNode(root);
        // With nothing to show, only the bare root is cached and the method returns before the
        // id-number map is rewritten.
        if (showNodes.isEmpty()) {
            this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
            return;
        }
        final List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("isleaf", "=", false));
        final List<Long> ids = new ArrayList<>(showNodes.size());
        for (final String showNode : showNodes) {
            ids.add(Long.parseLong(showNode));
        }
        filters.add(new QFilter("id", "in", ids));
        final DynamicObjectCollection objects =
            QueryServiceHelper.query(EXP_ENTITY, "id,parent,name,value,number", filters.toArray(new QFilter[0]));
        // The first pass creates every tree node and the second pass links them. Query order does
        // not put parents before children, so linking inside one pass could look up a parent not
        // yet created.
        for (final DynamicObject o : objects) {
            final String id = String.valueOf(o.get("id"));
            final String parentId = o.getString("parent");
            final String number = o.getString("number");
            String name = o.getString("name");
            if (StringUtils.isBlank(name)) {
                name = number;
            }
            final String value = o.getString("value");
            // Non-leaf records that carry a value are left out of the tree.
            if (StringUtils.isBlank(value)) {
                final TreeNode node = new TreeNode(parentId, id, name);
                node.setIsOpened(true);
                treeNodesMap.put(id, node);
            }
        }
        final Map<String, String> cache = new HashMap<>();
        // Seeding ROOT_ID with "root" makes every path start with "/root".
        cache.put(ROOT_ID, "root");
        final List<TreeNode> treeNodes = new ArrayList<>();
        for (final DynamicObject o : objects) {
            final String id = String.valueOf(o.get("id"));
            final String parentId = o.getString("parent");
            final String value = o.getString("value");
            final String number = o.getString("number");
            if (StringUtils.isBlank(value)) {
                cache.put(id, number);
                final TreeNode treeNode = treeNodesMap.get(id);
                treeNodes.add(treeNode);
                // Linking needs each parent id to be the root or one of the queried nodes.
                // getNodes supplies that by adding every ancestor it can find.
                treeNodesMap.get(parentId).addChild(treeNode);
            }
        }
        treeView.addNodes(treeNodes);
        this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
        this.getPageCache().put(CACHE_ID_NUMBER_MAP, SerializationUtils.toJsonString(cache));
        this.focusCurrentNode();
    }

    /**
     * Makes nodeId current and fills the grid with its leaves, skipping those filtered out by the
     * whole-search key. It then caches the shown ids and clears the unsaved flag.
     */
    private void displayTreeLeaves(final String nodeId) {
        if (StringUtils.isBlank(nodeId)) {
            return;
        }
        this.getPageCache().put(CACHE_CURRENT_NODE_ID, nodeId);
        ((Label)this.getControl(LABEL_PATH)).setText(this.getPath(nodeId));
        final DynamicObjectCollection leaves = CommonConfService.getLeaves(nodeId);
        final Set<String> currentNodeLeafIds = new HashSet<>(leaves.size());
        final LargeTextEdit valueEdit = (LargeTextEdit)this.getControl("value");
        final DynamicObjectCollection mainList =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(MAIN_LIST);
        final DataEntityPropertyCollection properties = mainList.getDynamicObjectType().getProperties();
        mainList.clear();
        final String searchKey = this.getSearchKey();
        // seq numbers only the rows shown, so it stays continuous when search skips leaves.
        int seq = 1;
        for (final DynamicObject leaf : leaves) {
            final String id = leaf.getString("id");
            if (this.isSearchFiltered(leaf, searchKey)) {
                continue;
            }
            currentNodeLeafIds.add(id);
            final DynamicObject item = mainList.addNew();
            // setValueFast writes straight into the data entity while the collection is rebuilt,
            // and a single updateView at the end refreshes the grid.
            properties.get("seq").setValueFast(item, seq);
            properties.get("id").setValueFast(item, id);
            properties.get("number").setValueFast(item, leaf.get("number"));
            properties.get("name").setValueFast(item, leaf.get("name"));
            properties.get("inheritnature").setValueFast(item, leaf.get("inheritnature"));
            String value = leaf.getString("value");
            final boolean isEncrypt = leaf.getBoolean("isencrypt");
            // Encrypted values are never sent to the grid. Both the value and its tag field
            // receive the mask, which save() later recognizes.
            if (isEncrypt) {
                value = "******";
            }
            properties.get("value").setValueFast(item, value);
            properties.get(valueEdit.getTagFieldKey()).setValueFast(item, value);
            properties.get("isencrypt").setValueFast(item, isEncrypt);
            ++seq;
        }
        this.getView().updateView(MAIN_LIST);
        this.focusCurrentNode();
        // Only leaves that passed the search filter are cached, so a later save cannot delete
        // leaves that were merely hidden.
        this.getPageCache().put(CACHE_LEAVES_IDS, SerializationUtils.toJsonString(currentNodeLeafIds));
        this.setDataChanged(false);
    }

    /**
     * Turns each grid row into a new or loaded record and finds deleted leaves by difference. It
     * then checks for numbers that may not be configured, writes everything in one new
     * transaction, writes back new ids and logs each change.
     */
    private void save() {
        if (SelfUpgradeController.isUpdating()) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("管理中心正在升级中，请等待升级完成后再执行保存。", "ConfCommonShowPlugin_33",
                        "bos-mc-formplugin"));
            return;
        }
        final DynamicObjectCollection configs = this.getModel().getEntryEntity(MAIN_LIST);
        final List<DynamicObject> configs4Save = new ArrayList<>(configs.size());
        final Map<String, List<String>> logs = new HashMap<>(3);
        logs.put(LOG_CREATE, new ArrayList<>());
        logs.put(LOG_MODIFY, new ArrayList<>());
        logs.put(LOG_DELETE, new ArrayList<>());
        final Map<Integer, Long> createIds = new HashMap<>();
        final Set<String> deleteIds = this.getLeavesIds();
        final String nodeId = this.getCurrentNodeId();
        // One timestamp is shared by all records in this save for createtime and modifytime.
        final long date = System.currentTimeMillis();
        for (int i = 0; i < configs.size(); ++i) {
            final DynamicObject data = configs.get(i);
            final String number = data.getString("number").trim();
            deleteIds.remove(data.getString("id"));
            String value = data.getString("value").trim();
            final boolean isEncrypt = data.getBoolean("isencrypt");
            Long id = data.getLong("id");
            DynamicObject conf;
            // A row whose id reads -1 has no record yet. A new object and its primary key are
            // created, and the key is kept by row index for write-back.
            if (id == -1L) {
                conf = BusinessDataServiceHelper.newDynamicObject(EXP_ENTITY);
                id = (Long)conf.getPkValue();
                conf.set("id", id);
                conf.set("createtime", date);
                logs.get(LOG_CREATE).add(number);
                createIds.put(i, id);
            }
            else {
                conf = BusinessDataServiceHelper.loadSingle(id, EXP_ENTITY);
                // A row whose record no longer exists is skipped, neither saved nor re-created.
                if (Objects.isNull(conf)) {
                    continue;
                }
                final String existedValue = conf.getString("value").trim();
                // An unchanged mask on an encrypted row is replaced with the stored ciphertext, so
                // the record keeps its value and the row is not logged as modified.
                if (isEncrypt && "******".equals(value)) {
                    value = existedValue;
                }
                final String existedNumber = conf.getString("number").trim();
                if (!number.equals(existedNumber) || !value.equals(existedValue)) {
                    logs.get(LOG_MODIFY).add(number);
                }
            }
            // Example: an encrypted row with typed text "abc" is encoded before saving, while a
            // value that is already ciphertext, such as one restored from the mask, passes through
            // as is.
            if (isEncrypt && !Encrypters.isEncrypted(value)) {
                value = Encrypters.encode(value);
            }
            conf.set("name", data.get("name"));
            conf.set("number", number);
            conf.set("value", value);
            // Every row is placed under the current node, with the path taken from the cached
            // tree.
            conf.set("parent", nodeId);
            conf.set("inheritnature", data.get("inheritnature"));
            conf.set("enable", "1");
            conf.set("modifytime", date);
            conf.set("isleaf", true);
            conf.set("mcuse", false);
            conf.set("isencrypt", isEncrypt);
            conf.set("status", "C");
            conf.set("path", this.getPath(nodeId));
            configs4Save.add(conf);
        }
        // Numbers of the rows to delete are read before the delete, because afterwards they could
        // no longer be logged.
        if (!deleteIds.isEmpty()) {
            final DynamicObjectCollection nodes = CommonConfService.getNodes(getIds(deleteIds));
            for (final DynamicObject node : nodes) {
                logs.get(LOG_DELETE).add(node.getString("number"));
            }
        }
        final List<String> invalidList = new ArrayList<>(configs4Save.size());
        for (final DynamicObject cnf : configs4Save) {
            final String number = cnf.getString("number");
            // The loop stops at the first number listed in Constants.INVALID_CONFIGS, so the
            // message names one number and nothing is written.
            if (ArrayUtils.contains(Constants.INVALID_CONFIGS, number)) {
                invalidList.add(number);
                break;
            }
        }
        if (!invalidList.isEmpty()) {
            this.getView().showTipNotification(String.format(
                ResManager.loadKDString("以下参数不可配置，请检查：%s。", "ConfCommonShowPlugin_34",
                    "bos-mc-formplugin"), String.join(",", invalidList)));
            return;
        }
        // Deletes and saves share one new transaction. On failure it is marked for rollback, so
        // neither takes effect, and the method returns before ids are written back or changes
        // logged.
        try (final TXHandle h = TX.requiresNew()) {
            try {
                CommonConfService.deleteLeaves(getIds(deleteIds));
                SaveServiceHelper.save(configs4Save.toArray(new DynamicObject[0]));
            }
            catch (Exception e1) {
                h.markRollback();
                ConfCommonShowPlugin.LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
                this.getView()
                    .showErrorNotification(
                        String.format(ResManager.loadKDString("保存失败:%s。", "ConfCommonShowPlugin_35",
                            "bos-mc-formplugin"), e1.getMessage()));
                Tools.addLog(EXP_ENTITY,
                    ResManager.loadKDString("保存", "ConfCommonShowPlugin_29", "bos-mc-formplugin"),
                    ResManager.loadKDString("公共配置项保存失败", "ConfCommonShowPlugin_36", "bos-mc-formplugin"));
                return;
            }
        }
        // Generated ids are written into their grid rows by the row index recorded earlier.
        for (final Map.Entry<Integer, Long> entry : createIds.entrySet()) {
            this.getModel().setValue("id", entry.getValue(), (int)entry.getKey());
        }
        final String path = this.getPath(nodeId);
        for (final String number : logs.get(LOG_CREATE)) {
            Tools.addLog(
                EXP_ENTITY, ResManager
                    .loadKDString("新增公共配置项", "ConfCommonShowPlugin_37", "bos-mc-formplugin"),
                String.format(ResManager.loadKDString("新增编码为[%1$s]，路径[%2$s]",
                    "ConfCommonShowPlugin_38", "bos-mc-formplugin"), number, path));
        }
        for (final String number : logs.get(LOG_MODIFY)) {
            Tools.addLog(
                EXP_ENTITY, ResManager
                    .loadKDString("修改公共配置项", "ConfCommonShowPlugin_39", "bos-mc-formplugin"),
                String.format(ResManager.loadKDString("修改编码为[%1$s]，路径[%2$s]",
                    "ConfCommonShowPlugin_40", "bos-mc-formplugin"), number, path));
        }
        for (final String number : logs.get(LOG_DELETE)) {
            Tools.addLog(
                EXP_ENTITY, ResManager
                    .loadKDString("删除公共配置项", "ConfCommonShowPlugin_41", "bos-mc-formplugin"),
                String.format(ResManager.loadKDString("删除编码为[%1$s]，路径[%2$s]",
                    "ConfCommonShowPlugin_42", "bos-mc-formplugin"), number, path));
        }
        this.getView().showSuccessNotification(
            ResManager.loadKDString("保存成功。", "ConfCommonShowPlugin_53", "bos-mc-formplugin"));
        // Reloading from the database refreshes the cached leaf ids, so the next save compares
        // against what was just stored.
        this.displayTreeLeaves(this.getCurrentNodeId());
        this.setDataChanged(false);
    }

    /**
     * Converts cached id strings to Long values and skips blank entries. A duplicate collapses in
     * the Set.
     */
    private static Set<Long> getIds(final Set<String> deleteIds) {
        final Set<Long> ids = new HashSet<>(deleteIds.size());
        for (final String deleteId : deleteIds) {
            if (StringUtils.isBlank(deleteId)) {
                continue;
            }
            ids.add(Long.parseLong(deleteId));
        }
        return ids;
    }

    /**
     * Opens the comparison list in a new main tab, filtered to the records saved under this file
     * key. It passes this page's id, and the close callback id is the form id.
     */
    private void showCompareForm(final String file, final String url, final boolean same) {
        final ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("mc_conf_compare");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCaption(ResManager.loadKDString("导入对比", "ConfCommonShowPlugin_44", "bos-mc-formplugin"));
        fsp.setCustomParam("same", same);
        fsp.setCustomParam("file", file);
        fsp.setCustomParam("url", url);
        fsp.setCustomParam("pageId", this.getView().getPageId());
        fsp.setCloseCallBack(new CloseCallBack(this, "mc_conf_compare"));
        final ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("file", "=", file));
        fsp.setListFilterParameter(lfp);
        this.getView().showForm(fsp);
    }

    /**
     * Reads the uploaded file from the temp file cache with the platform default charset. Blank
     * content throws, and upload reports that as an invalid file.
     */
    private String getImpContent(final String url) throws Exception {
        final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (final InputStream is = cache.getInputStream(url)) {
            final String content = IOUtils.toString(is, Charset.defaultCharset());
            if (StringUtils.isBlank(content)) {
                throw new Exception(ResManager.loadKDString("无法获取配置项文件内容。",
                    "ConfCommonShowPlugin_45", "bos-mc-formplugin"));
            }
            return content;
        }
    }

    /**
     * The whole file is one encoded JSON array whose element 0 holds the field names. Each later
     * array element becomes a map by position, and JSONObject elements are skipped. Example:
     * header ["number","value"] and row ["a","1"] give {number=a, value=1}.
     */
    private List<Map<String, Object>> imp(final String content) throws Exception {
        final JSONArray list = JSONArray.parseArray(Encrypters.decode(content));
        final JSONArray ths = (JSONArray)list.get(0);
        final List<Map<String, Object>> cfs = new ArrayList<>(list.size());
        for (int i = 1; i < list.size(); ++i) {
            final Map<String, Object> cf = new HashMap<>(ths.size());
            final Object o = list.get(i);
            if (!(o instanceof JSONObject)) {
                final JSONArray trs = (JSONArray)o;
                for (int j = 0; j < ths.size(); ++j) {
                    cf.put(String.valueOf(ths.get(j)), trs.get(j));
                }
                cfs.add(cf);
            }
        }
        // A file with a header and no data rows throws here, and upload shows the invalid-file
        // message.
        if (cfs.isEmpty()) {
            throw new Exception(ResManager.loadKDString("读取到配置信息为空。", "ConfCommonShowPlugin_46",
                "bos-mc-formplugin"));
        }
        return compare(cfs);
    }

    /**
     * Keys each imported item by "path/number" and marks it against existing records: "-1" for
     * identical, "1" for changed (with oldvalue set), "0" for not present. Identical items are
     * dropped. The maps in impMap are the same objects held in cfs, so the marks appear in the
     * returned items.
     */
    private static List<Map<String, Object>> compare(final List<Map<String, Object>> cfs) {
        final Map<String, Map<String, Object>> impMap = new HashMap<>(cfs.size());
        for (final Map<String, Object> cf : cfs) {
            final String key = cf.get("path") + "/" + cf.get("number");
            impMap.put(key, cf);
        }
        final DynamicObjectCollection sources = CommonConfService.get4Import();
        for (final DynamicObject cf2 : sources) {
            final String key = cf2.get("path") + "/" + cf2.get("number");
            final Map<String, Object> same = impMap.get(key);
            if (!(Objects.nonNull(same))) {
                continue;
            }
            String oldValue = cf2.getString("value");
            // The imported isencrypt flag decides whether the stored value is decoded, so both
            // sides are compared as plain text.
            final boolean isEncrypted = (boolean)same.get("isencrypt");
            if (isEncrypted) {
                oldValue = Encrypters.decode(oldValue);
            }
            final String name = String.valueOf(same.get("name"));
            final String value = String.valueOf(same.get("value"));
            final String inherit = String.valueOf(same.get("inheritnature"));
            // Example: an imported /root/config/common/prop/a with value "1" against a stored
            // value "2" is marked "1" with oldvalue "2". With all four fields equal it is marked
            // "-1".
            final boolean equals = name.equals(cf2.getString("name")) && value.equals(oldValue)
                && inherit.equals(cf2.getString("inheritnature"))
                && isEncrypted == cf2.getBoolean("isencrypt");
            same.put("compare", equals ? "-1" : "1");
            if (!equals) {
                same.put("oldvalue", oldValue);
            }
            impMap.put(key, same);
        }
        final List<Map<String, Object>> rs = new ArrayList<>(32);
        for (final Map<String, Object> cf2 : cfs) {
            final String key = cf2.get("path") + "/" + cf2.get("number");
            final Map<String, Object> res = impMap.get(key);
            // type is read before "0" is stored, so new items keep the "0" mark and stay in the
            // result.
            final Object type = res.get("compare");
            if (Objects.isNull(type)) {
                res.put("compare", "0");
            }
            if ("-1".equals(type)) {
                continue;
            }
            rs.add(cf2);
        }
        return rs;
    }

    /**
     * Exports the current node's subtree as an encrypted archive named with a millisecond
     * timestamp and tagged with the user, login IP and date. Depending on a system parameter, the
     * content is shown on the page directly or uploaded for download.
     */
    private void exp() {
        this.getView()
            .showLoading(
                new LocaleString(ResManager.loadKDString("正在导出...", "ConfCommonShowPlugin_8",
                    "bos-mc-formplugin")));
        final ArchiveHelper helper = new ArchiveHelper(EXP_ENTITY, EXP_FIELDS);
        helper.setFilters(this.getExpFilters());
        helper.setEncrypted(true);
        final String date = DateUtils.formatDate(new Date(), new Object[] {"yyyyMMddHHmmssSSS"});
        final RequestContext ctx = RequestContext.get();
        helper.setExtra("user", ctx.getUserName());
        helper.setExtra("ip", ctx.getLoginIP());
        helper.setExtra("date", date);

        final String filename = String
            .format(ResManager.loadKDString("公共配置项_%s.dat", "ConfCommonShowPlugin_47", "bos-mc-formplugin"),
                date);
        helper.setFilename(filename);
        //判断是否直接展示下载文件内容
        boolean isDirectShowDetail = SystemParam.isDirectShowDownloadFileDetail();
        if (isDirectShowDetail) {
            FileDownloadUtil.showDetail(getView(), filename, helper.getContent());
            afterExp(helper);
            return;
        }
        try {
            helper.setAfterUploadHandler(url -> this.getView().download(url));
            helper.run();
        }
        catch (Exception ex) {
            LOGGER.error("ConfCommonDownloadFailed", ex);
            FileDownloadUtil.showDetail(getView(), filename, helper.getContent());
        }
        finally {
            // The finally block logs the count and removes the loading mask whether or not
            // download succeeded.
            this.afterExp(helper);
        }
    }

    private void afterExp(final ArchiveHelper helper) {
        Tools.addLog(EXP_ENTITY,
            ResManager.loadKDString("公共配置项导出", "ConfCommonShowPlugin_9", "bos-mc-formplugin"),
            String.format(ResManager.loadKDString("已导出公共配置数：%s。", "ConfCommonShowPlugin_10",
                "bos-mc-formplugin"), helper.getFetchSize()));
        this.getView()
            .showSuccessNotification(String.format(ResManager.loadKDString("导出成功，已导出公共配置数：%s。",
                "ConfCommonShowPlugin_11", "bos-mc-formplugin"), helper.getFetchSize()));
        this.getView().hideLoading();
    }

    /**
     * Builds the filter for the current node and all its descendants. Example: node "5" with map
     * {6→5, 7→6, 8→9} gives [5, 6, 7], so the filter matches id 5 or any record whose parent is 5,
     * 6 or 7. Without a selected node it returns null.
     */
    private QFilter[] getExpFilters() {
        final String nodeId = this.getCurrentNodeId();
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }
        final List<String> childrenIds = new ArrayList<>(16);
        childrenIds.add(nodeId);
        final String s = this.getPageCache().get(CACHE_ID_PARENT_MAP);
        if (StringUtils.isNotBlank(s)) {
            final Map<String, String> map = SerializationUtils.fromJsonString(s, Map.class);
            this.getChildrenIds(map, childrenIds, nodeId);
        }
        // A non-numeric id such as ROOT_ID is tested as 0 in the id clause, while the parent
        // clause still uses the id text.
        final long self = StringUtils.isNumeric(nodeId) ? Long.parseLong(nodeId) : 0L;
        return new QFilter[] {new QFilter("id", "=", self).or(new QFilter("parent", "in", childrenIds))};
    }

    /**
     * Appends every descendant of nodeId, depth first, by scanning the id-to-parent map for
     * entries whose parent is the node. The contains check keeps each id once.
     */
    private void getChildrenIds(final Map<String, String> map, final List<String> childrenIds, final String nodeId) {
        final List<String> currentList = new ArrayList<>(16);
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            if (nodeId.equals(entry.getValue())) {
                final String id = entry.getKey();
                if (!childrenIds.contains(id)) {
                    childrenIds.add(id);
                }
                currentList.add(id);
            }
        }
        if (currentList.isEmpty()) {
            return;
        }
        for (final String id : currentList) {
            this.getChildrenIds(map, childrenIds, id);
        }
    }

    /**
     * Opens the node form as a modal dialog: create passes the current node as parentId, edit
     * opens the current node by primary key. The button key becomes the close callback id.
     */
    private void showForm(final String btn) {
        final String nodeId = this.getCurrentNodeId();
        final BaseShowParameter bsp = new BaseShowParameter();
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setFormId(EXP_ENTITY);
        if (BUTTON_NODE_CREATE.equals(btn)) {
            bsp.setCustomParam("parentId", nodeId);
            bsp.setCaption(ResManager.loadKDString("新增配置项节点", "ConfCommonShowPlugin_48",
                "bos-mc-formplugin"));
        }
        else {
            bsp.setPkId(nodeId);
            bsp.setCaption(ResManager.loadKDString("修改配置项节点", "ConfCommonShowPlugin_49",
                "bos-mc-formplugin"));
        }
        bsp.setCloseCallBack(new CloseCallBack(this, btn));
        this.getView().showForm(bsp);
    }

    /**
     * Focuses the cached current node and caches its parent id. The root is focused instead when
     * the id is not numeric or its record is gone.
     */
    private void focusCurrentNode() {
        final TreeView treeView = (TreeView)this.getControl(TREE_VIEW);
        final String nodeId = this.getCurrentNodeId();
        if (StringUtils.isNumeric(nodeId)) {
            final DynamicObject node = CommonConfService.getNode(Long.parseLong(nodeId));
            if (Objects.nonNull(node)) {
                treeView.focusNode(new TreeNode(node.getString("parent"), nodeId, node.getString("number")));
                this.getPageCache().put(CACHE_CURRENT_PARENT_ID, node.getString("parent"));
                return;
            }
            this.focusRoot();
        }
        else {
            this.focusRoot();
        }
    }

    private void focusRoot() {
        final TreeView treeView = (TreeView)this.getControl(TREE_VIEW);
        treeView.focusNode(this.getRoot(true));
        ((Label)this.getControl(LABEL_PATH)).setText("/root");
    }

    /**
     * Compares the node's path with the fixed paths for this button. Example:
     * /root/config/common/prop is blocked for edit or delete but allowed for create.
     */
    private boolean isFixedNode(final String btn, final String nodeId) {
        final String path = this.getPath(nodeId);
        final List<String> fixNodes = this.getFixNodes(btn);
        return fixNodes.contains(path);
    }

    private TreeNode getRoot() {
        return this.getRoot(false);
    }

    /**
     * With getNew, or when nothing is cached, a childless root is returned. Otherwise the root is
     * rebuilt from the cached JSON with its children.
     */
    private TreeNode getRoot(final boolean getNew) {
        final TreeNode root = new TreeNode(null, ROOT_ID,
            ResManager.loadKDString("标准公共配置", "ConfCommonShowPlugin_50", "bos-mc-formplugin"));
        if (getNew) {
            return root;
        }
        final String data = this.getPageCache().get(CACHE_ROOT);
        if (StringUtils.isBlank(data)) {
            return root;
        }
        return SerializationUtils.fromJsonString(data, TreeNode.class);
    }

    /**
     * The ids that getChildPath returns for the node are mapped through the id-number map and
     * joined. Example: if it yields [root_id, 11, 12] with numbers root, config and common, the
     * path is "/root/config/common".
     */
    private String getPath(final String nodeId) {
        if (StringUtils.isBlank(nodeId)) {
            return "";
        }
        final TreeNode root = this.getRoot();
        final List<String> children = root.getChildPath(nodeId);
        final Map<String, String> idNumberMap = this.getIdNumberMap();
        return "/" + children.stream().map(idNumberMap::get).collect(Collectors.joining("/"));
    }

    /**
     * An empty map comes back when nothing is cached, and any id it cannot find maps to null in a
     * path.
     */
    private Map<String, String> getIdNumberMap() {
        final String data = this.getPageCache().get(CACHE_ID_NUMBER_MAP);
        if (StringUtils.isBlank(data)) {
            return new HashMap<>();
        }
        return SerializationUtils.fromJsonString(data, Map.class);
    }

    /**
     * Each call deserializes a new set, so removing ids from it leaves the cached value unchanged.
     */
    private Set<String> getLeavesIds() {
        final String cache = this.getPageCache().get(CACHE_LEAVES_IDS);
        if (StringUtils.isBlank(cache)) {
            return new HashSet<>();
        }
        return SerializationUtils.fromJsonString(cache, Set.class);
    }

    private String getSearchKey() {
        return this.getPageCache().get(CACHE_LEAVES_SEARCH_KEY);
    }

    private String getCurrentNodeId() {
        return this.getPageCache().get(CACHE_CURRENT_NODE_ID);
    }

    private void setDataChanged(final boolean dataChanged) {
        this.getPageCache().put(CACHE_DATA_CHANGED, String.valueOf(dataChanged));
    }

    private boolean isDataChanged() {
        final String cache = this.getPageCache().get(CACHE_DATA_CHANGED);
        return StringUtils.isNotBlank(cache) && cache.equals(Boolean.TRUE.toString());
    }

    /**
     * A true result hides the leaf. Number and value are joined and searched without regard to
     * case. Example: key "URL" keeps number "db.url" because "db.url..." contains "url".
     */
    private boolean isSearchFiltered(final DynamicObject data, final String key) {
        if (StringUtils.isBlank(key)) {
            return false;
        }
        final String src = data.getString("number") + data.get("value");
        return !src.toLowerCase().contains(key.toLowerCase());
    }

    /**
     * Chooses which tree nodes to show. A whole-search key takes priority over a node key, and
     * LIKE wildcards in the key are escaped. Each match contributes its own node (a leaf
     * contributes its parent) plus every ancestor found in the cached id-to-parent map.
     */
    private Set<String> getNodes(final String nodeSearchKey, final String wholeSearchKey) {
        final Set<String> showNodes = new HashSet<>();
        final boolean wholeSearch = StringUtils.isNotBlank(wholeSearchKey);
        final String searchKey = wholeSearch ? wholeSearchKey : nodeSearchKey;
        final List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotBlank(searchKey)) {
            final String likeSearch =
                "%" + searchKey.replace("_", "\\_").replace("%", "\\%") + "%";
            if (wholeSearch) {
                filters.add(
                    new QFilter("number", "like", likeSearch).or(new QFilter("value", "like", likeSearch)));
            }
            else {
                filters.add(new QFilter("number", "like", likeSearch));
            }
        }
        final DynamicObjectCollection nodes =
            QueryServiceHelper.query(EXP_ENTITY, "id,parent,isleaf", filters.toArray(new QFilter[0]));
        // Only an unfiltered query returns every record, so the full id-to-parent map is refreshed
        // only then.
        if (filters.isEmpty()) {
            this.setIdParentMap(nodes);
        }
        final Map<String, String> idParentMap = this.getIdParentMap();
        for (final DynamicObject node : nodes) {
            final boolean isLeaf = node.getBoolean("isleaf");
            final String parent = isLeaf ? node.getString("parent") : node.getString("id");
            final Set<String> path = new HashSet<>();
            this.getNodeChildPath(path, idParentMap, parent);
            showNodes.addAll(path);
        }
        return showNodes;
    }

    /**
     * Walks from nodeId up through its parents, adding each id to the set. It stops at a blank
     * parent or at an id already in the set.
     */
    private void getNodeChildPath(final Set<String> childPath, final Map<String, String> idParentMap,
        final String nodeId) {
        if (childPath.contains(nodeId)) {
            return;
        }
        childPath.add(nodeId);
        final String parent = idParentMap.get(nodeId);
        if (StringUtils.isBlank(parent)) {
            return;
        }
        this.getNodeChildPath(childPath, idParentMap, parent);
    }

    private Map<String, String> getIdParentMap() {
        final String cache = this.getPageCache().get(CACHE_ID_PARENT_MAP);
        if (StringUtils.isNotBlank(cache)) {
            return SerializationUtils.fromJsonString(cache, Map.class);
        }
        return new HashMap<>();
    }

    /**
     * Stores each record's parent keyed by its own id, as JSON in the page cache, for getNodes and
     * getExpFilters.
     */
    private void setIdParentMap(final DynamicObjectCollection nodes) {
        final Map<String, String> data = new HashMap<>();
        for (final DynamicObject node : nodes) {
            data.put(node.getString("id"), node.getString("parent"));
        }
        this.getPageCache().put(CACHE_ID_PARENT_MAP, SerializationUtils.toJsonString(data));
    }

    /**
     * Builds the protected paths for a button. Example: create blocks /root and the common,
     * mservice and web nodes but not /root/config; newentry also blocks /root/config; edit, delete
     * and others further block the prop, var and service nodes under them.
     */
    private List<String> getFixNodes(final String btn) {
        final List<String> fixNodes = new ArrayList<>();
        fixNodes.add("/root");
        if (!BUTTON_NODE_CREATE.equals(btn)) {
            fixNodes.add("/root/config");
        }
        fixNodes.add("/root/config/common");
        fixNodes.add("/root/config/mservice");
        fixNodes.add("/root/config/web");
        if (ArrayUtils.contains(new String[] {BUTTON_NODE_CREATE, "newentry"}, btn)) {
            return fixNodes;
        }
        fixNodes.add("/root/config/common/prop");
        fixNodes.add("/root/config/common/var");
        fixNodes.add("/root/config/mservice/prop");
        fixNodes.add("/root/config/mservice/service");
        fixNodes.add("/root/config/web/prop");
        fixNodes.add("/root/config/web/service");
        return fixNodes;
    }

    /**
     * Handles both search boxes. It caches the new key, rebuilds the view, then runs the tree
     * view's node click for the current node so the grid reloads under the new filter.
     */
    class MySearchEnterListener implements SearchEnterListener {
        public void search(final SearchEnterEvent e) {
            final Control ap = (Control)e.getSource();
            final String apKey = ap.getKey();
            final boolean wholeSearch = ConfCommonShowPlugin.WHOLE_SEARCH.equals(apKey);
            final String cacheKey =
                wholeSearch ? ConfCommonShowPlugin.CACHE_LEAVES_SEARCH_KEY : ConfCommonShowPlugin.CACHE_NODES_SEARCH_KEY;
            if (wholeSearch) {
                // A whole search clears the node-search key so an old node filter is not left in
                // the cache. While a whole-search key is cached, getNodes uses it and ignores the
                // node key.
                ConfCommonShowPlugin.this.getPageCache().put(ConfCommonShowPlugin.CACHE_NODES_SEARCH_KEY, "");
            }
            final String current = e.getText().trim();
            final String key = ConfCommonShowPlugin.this.getPageCache().get(cacheKey);
            // Entering the same text again leaves the page as it is.
            if (current.equals(key)) {
                return;
            }
            ConfCommonShowPlugin.this.getPageCache().put(cacheKey, current);
            ConfCommonShowPlugin.this.getView().updateView();
            final String nodeId = ConfCommonShowPlugin.this.getCurrentNodeId();
            if (StringUtils.isBlank(nodeId)) {
                return;
            }
            final TreeNode root = ConfCommonShowPlugin.this.getRoot();
            // The node is looked up in the cached tree to at most 20 levels deep, and the root is
            // used when it is not found.
            TreeNode currentNode = root.getTreeNode(nodeId, 20);
            if (Objects.isNull(currentNode)) {
                currentNode = root;
            }
            final TreeView treeView = (TreeView)ConfCommonShowPlugin.this.getControl("treeviewap");
            treeView.treeNodeClick(currentNode.getParentid(), currentNode.getId());
        }
    }
}
