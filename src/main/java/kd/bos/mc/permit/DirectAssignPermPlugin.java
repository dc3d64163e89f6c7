/*
 * Lets an operator grant one user, named by the form's "userId" parameter, direct permissions: a
 * set of clusters, a set of tenants in those clusters, and operation nodes from a permission tree.
 * On a new page the user's details, saved cluster and tenant scopes and saved permission nodes are
 * loaded. After that, the assign tree is rebuilt so that it offers only the branches whose scope
 * grid has rows. List dialogs opened through Donothing operations refill the two grids, and their
 * results come back in closedCallBack. The page cache carries data between requests: the clusters
 * shown before a dialog opens, the clusters to drop after a delete, and the chosen tree node ids.
 */
package kd.bos.mc.permit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mc.mode.User;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 直接授权插件
 */
public class DirectAssignPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener {

	public static final String BTN_SAVE = "btnsave";

	public static final String USERNAME = "usernumber";

	public static final String USER_TRUE_NAME = "name";

	public static final String PHONE = "phone";

	/**
	 * Key of the tree the operator picks permissions from; this plugin rebuilds it in
	 * initPermAssignTree.
	 */
	public static final String TREE_ASSIGN_PERM = "treeviewap";

	/**
	 * Key of the tree that shows permissions already chosen; PermTreeUtil drives it.
	 */
	public static final String TREE_HAS_PERM = "treeviewap1";

	public static final String BTN_ADD_PERM = "btnadd";

	public static final String BTN_REMOVE_PERM = "btnremove";

	public static final String ENTRYENTITY_CLUSTER = "entryentity";

	public static final String ENTRYENTITY_TENANT = "entryentity1";

	/**
	 * Hidden long id of each cluster row; deletes, dialog pre-selection, dependency checks and
	 * saving all read it.
	 */
	private static final String FIELD_CLUSTER_ID = "clusterid";

	private static final String FIELD_CLUSTER_NUMBER = "textfield1";

	private static final String FIELD_CLUSTER_NAME = "textfield2";

	private static final String FIELD_TENANT_ID = "tenantid";

	private static final String FIELD_TENANT_NUMBER = "textfield3";

	private static final String FIELD_TENANT_NAME = "textfield4";

	/**
	 * The two belong-cluster fields on tenant rows are filled from each tenant's "cluster"
	 * reference in setTenantEntryView.
	 */
	private static final String FIELD_BELONG_CLUSTER_NAME = "textfield5";

	private static final String FIELD_BELONG_CLUSTER_NUMBER = "textfield";

	/**
	 * Set in initialize; it must be set before initPermAssignTree or doAddPerm run.
	 */
	private TreeView permitAssignTree;

	/**
	 * Replaced with a new instance on each call to initHasPermTree.
	 */
	private PermTreeUtil permTreeUtil;

	/**
	 * Action ids that closedCallBack matches to tell the cluster dialog's result from the tenant
	 * dialog's.
	 */
	private static final String CALLBACK_CLUSTER_F7 = "cb_clusterf7";
	private static final String CALLBACK_TENANT_F7 = "cb_tenantf7";

	/**
	 * Order matters here. initHasPermTree must run before loadData, because loadPermDetail uses
	 * permTreeUtil. loadData must run before initPermAssignTree, because the tree drops the
	 * cluster or tenant branch when that grid is empty.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		setUserInfo();
		initHasPermTree();
		// 加载已有权限
		loadData();
		initPermAssignTree();
		initListeners();
	}

	/**
	 * 加载已有权限数据
	 */
	private void loadData() {
		// Throws NumberFormatException if the "userId" parameter is missing or not numeric.
		long userId = _getPageUserId();
		loadPerm(userId);
		loadPermDetail(userId);
	}

	/**
	 * Handles the cluster-grid delete. If any selected cluster owns a tenant already in the tenant
	 * grid, the delete is cancelled and those tenant names are shown. Either way, the clusters
	 * related to the selection are stored under "relatedBGCluster" for clearRelatedCluster to
	 * remove after the delete.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		// 删除之前，检查选中的集群是否被已授权租户引用
		if (source instanceof DeleteEntry) {
			String key = ((DeleteEntry) source).getOperateKey();
			if ("deleteclusterentry".equals(key)) {
				Long[] selectedClusterRows = getSelectedClusterRows();
				List<String> dependOnTenant = getDependOnTenant(selectedClusterRows);
				if (!dependOnTenant.isEmpty()) {
					args.setCancel(true);
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("\u5b58\u5728\u5df2\u6388\u6743\u79df\u6237\u5bf9\u9009\u62e9\u96c6\u7fa4\u5b58\u5728\u5f15\u7528\u5173\u7cfb\uff0c\u8bf7\u5148\u5220\u9664\u5df2\u6388\u6743\u79df\u6237\uff1a%s\u3002",
									"DirectAssignPermPlugin_0", "bos-mc-formplugin", new Object[0]), dependOnTenant));
				}
				List<Long> relatedBGCluster = EnvironmentService.getRelatedBGCluster(selectedClusterRows);
				this.getPageCache().put("relatedBGCluster", SerializationUtils.toJsonString(relatedBGCluster));
			}
		}
	}

	/**
	 * Turns the grid's selected row indexes into cluster ids; for example, rows [0,2] give the
	 * clusterid values of row 0 and row 2.
	 */
	private Long[] getSelectedClusterRows() {
		EntryGrid entryGrid = this.getControl(ENTRYENTITY_CLUSTER);
		int[] selectRows = entryGrid.getSelectRows();
		return Arrays.stream(selectRows).mapToObj(i -> {
			return (Long) getModel().getValue(FIELD_CLUSTER_ID, i);
		}).toArray(Long[]::new);
	}

	/**
	 * Intersects every tenant of the given clusters with the tenant ids in the grid, then returns
	 * the grid names of the tenants that remain. Example: clusters own tenants {10,11,12} and the
	 * grid holds {11,20}, so the name of tenant 11 is returned. retainAll changes the list that
	 * TenantService returns.
	 */
	private List<String> getDependOnTenant(Long[] selectedClusterRows) {
		List<Long> tenantIds = TenantService.getTenantIds(selectedClusterRows);
		List<Long> tenantInnerIds = getTenantInnerIds();
		tenantIds.retainAll(tenantInnerIds);
		if (tenantIds.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		return this.getModel().getEntryEntity(ENTRYENTITY_TENANT).stream()
				.filter(o -> tenantIds.contains(o.getLong(FIELD_TENANT_ID)))
				.map(o -> o.getString(FIELD_TENANT_NAME))
				.collect(Collectors.toList());
	}

	/**
	 * An empty id list returns at once and leaves the grid as it was. Otherwise all rows are
	 * replaced, in the order getEnvBaseInfo returns them. The writes are batched between beginInit
	 * and endInit, and then the grid is refreshed.
	 */
	private void setClusterEntryView(List<Long> ids) {
		if (ids.isEmpty()) {
			return;
		}
		// 查询数据
		DynamicObjectCollection envList = EnvironmentService.getEnvBaseInfo(ids);
		getModel().deleteEntryData(ENTRYENTITY_CLUSTER);
		getModel().beginInit();
		for (DynamicObject env : envList) {
			int i = getModel().createNewEntryRow(ENTRYENTITY_CLUSTER);
			getModel().setValue(FIELD_CLUSTER_NUMBER, env.getString("number"), i);
			getModel().setValue(FIELD_CLUSTER_NAME, env.getString("name"), i);
			getModel().setValue(FIELD_CLUSTER_ID, env.getLong("id"), i);
		}
		getModel().endInit();
		getView().updateView(ENTRYENTITY_CLUSTER);
	}

	/**
	 * Same replace-all behaviour as setClusterEntryView, and empty input is ignored. Each tenant
	 * record is read for its "cluster" reference to fill the belong-cluster columns.
	 */
	private void setTenantEntryView(List<Long> ids) {
		if (!ids.isEmpty()) {
			// 查询租户名
			Map<Object, DynamicObject> tenantData = TenantService.getTenantName(ids);
			getModel().deleteEntryData(ENTRYENTITY_TENANT);
			getModel().beginInit();
			Collection<DynamicObject> values = tenantData.values();
			for (DynamicObject value : values) {
				int i = getModel().createNewEntryRow(ENTRYENTITY_TENANT);
				getModel().setValue(FIELD_TENANT_NUMBER, value.getString("billno"), i);
				getModel().setValue(FIELD_TENANT_NAME, value.getString("name"), i);
				getModel().setValue(FIELD_TENANT_ID, value.getLong("id"), i);
				// 设置租户所属集群信息
				DynamicObject clusterObj = value.getDynamicObject("cluster");
				getModel().setValue(FIELD_BELONG_CLUSTER_NAME, clusterObj.getString("name"), i);
				getModel().setValue(FIELD_BELONG_CLUSTER_NUMBER, clusterObj.getString("number"), i);
			}
			getModel().endInit();
			getView().updateView(ENTRYENTITY_TENANT);
		}

	}

	/**
	 * 加载已授权范围
	 */
	private void loadPerm(long userId) {
		// Fills the cluster grid first, then the tenant grid, from the saved scopes.
		List<Long> clusterIds = PermissionService.loadCusterPerm(userId);
		List<Long> tenantIds = PermissionService.loadTenantPerm(userId);
		setClusterEntryView(clusterIds);
		setTenantEntryView(tenantIds);
	}

	/**
	 * 加载已授权权限
	 */
	private void loadPermDetail(long userId){

		// Hands the saved node ids to permTreeUtil, which marks them in the chosen-permission
		// tree.
		List<String> treeNodeIds = PermissionService.loadPermDetail(userId);
		// 选择已有树节点
		permTreeUtil.initCurrPermNodes(treeNodeIds);
	}

	/**
	 * The raw id string also forms the per-user page-cache keys used below.
	 */
	private String getPageUserId() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		return (String) formShowParameter.getCustomParam("userId");
	}

	private long _getPageUserId() {
		return Long.parseLong(getPageUserId());
	}

	/**
	 * 初始化用户信息
	 */
	private void setUserInfo() {
		// Fills the three header fields from the user record that UserUtils returns.
		long userId = Long.parseLong(getPageUserId());
		User user = UserUtils.getUser(userId);
		getModel().setValue(USERNAME, user.getName());
		getModel().setValue(USER_TRUE_NAME, user.getTrueName());
		getModel().setValue(PHONE, user.getPhone());
	}

	@Override
	public void initialize() {
		// Resolves both tree bindings here so that every later event handler finds them set.
		permitAssignTree = this.getControl(TREE_ASSIGN_PERM);
		initHasPermTree();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only the toolbar save item is handled; save runs only when saveValidate passes.
		switch (itemKey) {
		case BTN_SAVE:
			if (saveValidate()) {
				doSave();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the validators in order and stops at the first failure, so at most one tip is shown.
	 * The first requires at least one chosen node with the matching prefix for each non-empty
	 * scope grid. The second requires that scope's view permission code. Example: cluster rows
	 * exist but the chosen nodes are ["tenant..."] only, so the first validator fails on clusters.
	 */
	private boolean saveValidate() {

		List<Validator> validChain = new LinkedList<>();
		// Read once from the page cache and shared by both lambdas.
		List<String> chosenTreeNode = getChosenTreeNode();
		validChain.add(() ->{
			if (!isClusterEntityEmpty() && getClusterOp(chosenTreeNode).isEmpty()){
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5bf9\u7528\u6237\u6388\u4e88\u96c6\u7fa4\u7ba1\u7406\u76f8\u5173\u6743\u9650\u3002",
						"DirectAssignPermPlugin_1",
						"bos-mc-formplugin", new Object[0]));
				return false;
			}
			if (!isTenantEntityEmpty() && getTenantOp(chosenTreeNode).isEmpty()){
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5bf9\u7528\u6237\u6388\u4e88\u79df\u6237\u7ba1\u7406\u76f8\u5173\u6743\u9650\u3002",
						"DirectAssignPermPlugin_2",
						"bos-mc-formplugin", new Object[0]));
				return false;
			}
			return true;
		});

		validChain.add(() -> {
			if (!isClusterEntityEmpty() && !containsClusterView(chosenTreeNode)) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5bf9\u7528\u6237\u6388\u4e88[\u96c6\u7fa4\u7ba1\u7406]->[\u67e5\u770b]\u6743\u9650\u3002",
						"DirectAssignPermPlugin_3",
						"bos-mc-formplugin", new Object[0]));
				return false;
			}
			if (!isTenantEntityEmpty() && !containsTenantView(chosenTreeNode)) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5bf9\u7528\u6237\u6388\u4e88[\u79df\u6237\u7ba1\u7406]->[\u67e5\u770b]\u6743\u9650\u3002",
						"DirectAssignPermPlugin_4","bos-mc-formplugin", new Object[0]));
				return false;
			}
			return true;
		});


		for (Validator validator : validChain) {
			if (!validator.doValidate()) {
				return false;
			}
		}
		return true;
	}

	private boolean containsTenantView(List<String> chosenTreeNode) {
		return chosenTreeNode.contains(PermType.TENANT_VIEW.getCode());
	}

	private boolean containsClusterView(List<String> chosenTreeNode) {
		return chosenTreeNode.contains(PermType.CLUSTER_VIEW.getCode());
	}

	/**
	 * Donothing keys open the cluster or tenant dialog, and the cluster delete removes the related
	 * clusters stored by beforeDoOperation. After any operation the assign tree is rebuilt, and
	 * the chosen tree is trimmed for scopes that are now empty.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		Object se = args.getSource();
		if (se instanceof Donothing) {
			String opKey = ((Donothing) se).getOperateKey();
			switch (opKey) {
			case "showclusterf7":
				showClusterF7();
				break;
			case "showtenantf7":
				showTenantF7();
				break;
			default:
				break;
			}
		}
		// 删除集群
		else if(se instanceof DeleteEntry){
			String opKey = ((DeleteEntry) se).getOperateKey();
			if ("deleteclusterentry".equals(opKey)){
				clearRelatedCluster();
			}
		}
		initPermAssignTree();
		clearPermTree();
	}

	/**
	 * Collects, in ascending order, the indexes of cluster rows whose id is in the cached list and
	 * deletes them in one call. Example: cached [5] and grid ids [3,5,7] give index [1]. The cache
	 * entry is then removed so that a later delete cannot reuse it.
	 */
	private void clearRelatedCluster(){
		List<Integer> index = new ArrayList<>();
		String relatedBGCluster = getPageCache().get("relatedBGCluster");
		if (StringUtils.isEmpty(relatedBGCluster)){
			return;
		}
		List<Long> ids = SerializationUtils.fromJsonString(relatedBGCluster, List.class);
		DynamicObjectCollection col = getModel().getEntryEntity(ENTRYENTITY_CLUSTER);
		if (col != null && !col.isEmpty()){
			int size = col.size();
			for (int i = 0; i < size; i++) {
				if (ids.contains(col.get(i).getLong(FIELD_CLUSTER_ID))){
					index.add(i);
				}
			}
		}
		getModel().deleteEntryRows(ENTRYENTITY_CLUSTER, index.stream().mapToInt(Integer::valueOf).toArray());
		getPageCache().remove("relatedBGCluster");
	}

	/**
	 * 集群是否为空
	 */
	private boolean isClusterEntityEmpty(){
		return this.getModel().getEntryEntity(ENTRYENTITY_CLUSTER).isEmpty();
	}

	/**
	 * 租户是否为空
	 */
	private boolean isTenantEntityEmpty(){
		return this.getModel().getEntryEntity(ENTRYENTITY_TENANT).isEmpty();
	}

	/**
	 * An empty tenant grid removes only the tenant nodes from the chosen tree. An empty cluster
	 * grid removes every chosen node.
	 */
	private void clearPermTree(){
		if (isTenantEntityEmpty()){
			permTreeUtil.removeTenantTreeNode();
		}
		if (isClusterEntityEmpty()){
			permTreeUtil.removeAllChosenNodes();
		}
	}

	/**
	 * Needs at least one cluster row. Opens a multi-select "mc_tenants" list limited to the
	 * tenants of the clusters in the grid, with the tenants already in the grid pre-selected.
	 */
	private void showTenantF7() {
		Long[] selectedCluster = getSelectedCluster();
		if (ArrayUtils.isEmpty(selectedCluster)) {
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u6388\u6743\u7684\u96c6\u7fa4\u3002",
					"DirectAssignPermPlugin_5", "bos-mc-formplugin", new Object[0]));
			return;
		}
		// 当前集群添加的租户
		List<Long> tenantIds = TenantService.getTenantIds(selectedCluster);
		// 实例化列表表单
		ListShowParameter lsp = ShowFormHelper.createShowListForm("mc_tenants", true, 2);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY_TENANT);
		Long[] selectedIds = entryEntity.stream().map(o -> o.getLong(FIELD_TENANT_ID)).toArray(Long[]::new);
		lsp.setSelectedRows(selectedIds);
		lsp.getListFilterParameter().setFilter(new QFilter("id", "in", tenantIds));
		lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_TENANT_F7));
		this.getView().showForm(lsp);
	}

	/**
	 * Stores a snapshot of the current cluster ids before opening the dialog. closedCallBack
	 * compares the returned ids with this snapshot to find clusters the operator deselected. Only
	 * rows with enable = true are listed.
	 */
	private void showClusterF7() {
		// 实例化列表表单
		ListShowParameter lsp = ShowFormHelper
				.createShowListForm("mc_environment_entity", true, 2);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY_CLUSTER);
		Long[] selectedIds = entryEntity.stream().map(o -> o.getLong(FIELD_CLUSTER_ID)).toArray(Long[]::new);
		this.getPageCache().put(getChosenClusterCacheKey(), SerializationUtils.toJsonString(Arrays.asList(selectedIds)));
		ListFilterParameter filters = lsp.getListFilterParameter();
		filters.getQFilters().add(new QFilter("enable","=",true));
		lsp.setSelectedRows(selectedIds);
		lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CLUSTER_F7));
		this.getView().showForm(lsp);
	}

	/**
	 * Every cluster id in the grid, in row order, whatever is selected in the grid.
	 */
	private Long[] getSelectedCluster() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY_CLUSTER);
		return entryEntity.stream().map(o -> o.getLong(FIELD_CLUSTER_ID)).<Long>toArray(Long[]::new);
	}

	/**
	 * An empty dialog result returns early and skips the tree rebuild at the end.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		switch (actionId) {
		case CALLBACK_CLUSTER_F7:
			ListSelectedRowCollection clusterCol = (ListSelectedRowCollection) event.getReturnData();
			if (CollectionUtils.isEmpty(clusterCol)) {
				return;
			}
			// 取消选择的
			List<Long> cbClusterIds = clusterCol.stream().map(r -> (Long) r.getPrimaryKeyValue())
					.collect(Collectors.toList());
			// Removed clusters are the snapshot minus the returned ids; for example, [1,2,3] minus
			// [1,3] gives [2].
			List<Long> oldClusterIds = getChosenClusterIds();
			oldClusterIds.removeAll(cbClusterIds);
			if (!oldClusterIds.isEmpty()){
				List<Long> copyOldClusterIds = new ArrayList<>(oldClusterIds);
				// 判断被删除的集群中是否存在租户
				List<String> depend = getDependOnTenant(copyOldClusterIds.toArray(new Long[0]));
				if (!depend.isEmpty()){
					getView().showTipNotification(
							String.format(ResManager.loadKDString("\u5b58\u5728\u5df2\u6388\u6743\u79df\u6237\u5bf9\u9009\u62e9\u96c6\u7fa4\u5b58\u5728\u5f15\u7528\u5173\u7cfb\uff0c\u8bf7\u5148\u5220\u9664\u5df2\u6388\u6743\u79df\u6237\uff1a%s\u3002",
									"DirectAssignPermPlugin_0", "bos-mc-formplugin", new Object[0]), depend));
					// Blocked: the cluster grid stays unchanged, but the trees below are still
					// rebuilt.
					break;
				}
			}
			// 绿地环境
			List<Long> greenClusterIds = EnvironmentService.getGreenClusterIds(cbClusterIds);
			// Adds the green cluster ids for the returned clusters to the list before it is shown
			// in the grid.
			cbClusterIds.addAll(greenClusterIds);
			setClusterEntryView(cbClusterIds);
			// 删除集群上可能存在的环境
			if (!oldClusterIds.isEmpty()){
				// Only when some clusters were removed are their related clusters computed and
				// deleted straight away, through the same cache entry that delete uses.
				List<Long> relatedBGCluster = EnvironmentService.getRelatedBGCluster(oldClusterIds.toArray(new Long[0]));
				this.getPageCache().put("relatedBGCluster", SerializationUtils.toJsonString(relatedBGCluster));
				clearRelatedCluster();
			}

			break;
		case CALLBACK_TENANT_F7:
			ListSelectedRowCollection tenantCol = (ListSelectedRowCollection) event.getReturnData();
			if (CollectionUtils.isEmpty(tenantCol)) {
				return;
			}
			List<Long> ids = tenantCol.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
			// Replaces the tenant grid with exactly the returned tenants.
			setTenantEntryView(ids);
			break;
		default:
			break;
		}

		initPermAssignTree();
		clearPermTree();
	}

	/**
	 * Returns the snapshot that showClusterF7 stored, or an empty list if none was stored.
	 */
	private List<Long> getChosenClusterIds() {
		String s = getPageCache().get(getChosenClusterCacheKey());
		if (StringUtils.isNotEmpty(s)) {
			return SerializationUtils.fromJsonString(s, List.class);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Passes the assign tree's selected node maps to permTreeUtil.
	 */
	private void doAddPerm() {
		List<Map<String,Object>> selectedNodes = permitAssignTree.getTreeState().getSelectedNodes();
		permTreeUtil.addPerm(selectedNodes);
	}

	/**
	 * The key includes the user id, so pages for different users keep separate entries.
	 */
	private String getChosenClusterCacheKey() {
		return "chosenClusterIds#" + getPageUserId();
	}

	private String getChosenCacheKey() {
		return "userChosenTreeId#" + getPageUserId();
	}

	private void doRemovePerm(){
		permTreeUtil.removePerm();
	}

	/**
	 * Saves the grid ids and the chosen nodes, split into cluster and tenant operations by their
	 * id prefix.
	 */
	private void doSave() {
		long userId = _getPageUserId();
		// 用户选择的树节点
		List<String> chosenTreeNode = getChosenTreeNode();
		PermissionService.save(userId, getClusterInnerIds(), getTenantInnerIds(), getClusterOp(chosenTreeNode), getTenantOp(chosenTreeNode));
		getView().showSuccessNotification(
				ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\uff01", "DirectAssignPermPlugin_6", "bos-mc-formplugin", new Object[0]));
	}

	/**
	 * Only ids starting with "tenant" count as tenant operations; a chosen id with neither prefix
	 * is not saved.
	 */
	private List<String> getTenantOp(List<String> ids) {
		return ids.stream().filter(s -> s.startsWith("tenant")).collect(Collectors.toList());
	}

	private List<String> getClusterOp(List<String> ids) {
		return  ids.stream().filter(s -> s.startsWith("cluster")).collect(Collectors.toList());
	}

	/**
	 * Returns an empty list when nothing is cached under the user's key.
	 */
	private List<String> getChosenTreeNode() {
		List<String> opList = new ArrayList<>(16);
		String key = getChosenCacheKey();
		String json = this.getPageCache().get(key);
		if(StringUtils.isNotEmpty(json)){
			return SerializationUtils.fromJsonString(json, List.class);
		}
		return opList;
	}

	/**
	 * 租户内部Id
	 */
	private List<Long> getTenantInnerIds() {
		return getEntityInnerIds(ENTRYENTITY_TENANT, FIELD_TENANT_ID);
	}

	/**
	 * 集群内部Id
	 */
	private List<Long> getClusterInnerIds() {
		return getEntityInnerIds(ENTRYENTITY_CLUSTER, FIELD_CLUSTER_ID);
	}

	/**
	 * Reads one long column from every row of the named grid, in row order.
	 */
	private List<Long> getEntityInnerIds(String entityName, String columnName) {
		DynamicObjectCollection col = getModel().getEntryEntity(entityName);
		return col.stream().map(o -> o.getLong(columnName)).collect(Collectors.toList());
	}

	@Override
	public void registerListener(EventObject e) {
		// Routes toolbar clicks to itemClick.
		addItemClickListeners("toolbarap");
		initListeners();
	}

	/**
	 * 初始化按钮监听
	 */
	private void initListeners() {
		// 添加权限监听
		Button addPerm = getControl(BTN_ADD_PERM);
		// Wires the add and remove buttons to permTreeUtil through doAddPerm and doRemovePerm.
		addPerm.addClickListener(new ClickListener() {
			@Override
			public void click(EventObject evt) {
				doAddPerm();
			}
		});
		Button removePerm = getControl(BTN_REMOVE_PERM);
		removePerm.addClickListener(new ClickListener() {
			@Override
			public void click(EventObject evt) {
				doRemovePerm();
			}
		});
	}

	/**
	 * 初始化已有权限树
	 */
	private void initHasPermTree(){
		// Binds a new PermTreeUtil to this user, the page cache and the chosen-permission tree.
		TreeView permitChosenTree = this.getControl(TREE_HAS_PERM);
		permTreeUtil = new PermTreeUtil(getPageUserId(), getPageCache(), permitChosenTree);
	}

	/**
	 * 初始化权限分配树
	 */
	private void initPermAssignTree() {
		// Builds a new tree from PermType each time. Because && binds tighter than ||, the cluster
		// branch is dropped only when the cluster grid is empty, and the tenant branch only when
		// the tenant grid is empty. The control is then cleared, the root and both branches are
		// expanded, and this plugin is registered as the node-query listener.
		TreeNode rootNode = PermType.getTreeNodes();
		List<TreeNode> childNodes = rootNode.getChildren();
		DynamicObjectCollection entryTenant = getModel().getEntryEntity(ENTRYENTITY_TENANT);
		childNodes.removeIf(node -> (isClusterEntityEmpty() &&
				"permit_cluster_node#".equals(node.getId())) ||
				entryTenant.isEmpty() && "permit_tenant_node#".equals(node.getId()));
		permitAssignTree.deleteAllNodes();
		permitAssignTree.addNode(rootNode);
		permitAssignTree.expand("permit_root_node#");
		permitAssignTree.expand("permit_cluster_node#");
		permitAssignTree.expand("permit_tenant_node#");
		permitAssignTree.addTreeNodeQueryListener(this);
	}

	/**
	 * Does nothing here; initPermAssignTree adds the whole tree at once.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
	}

	/**
	 * One step of saveValidate's chain; true means the check passed, and false means it has
	 * already shown a tip.
	 */
	interface Validator{
		boolean doValidate();
	}
}
