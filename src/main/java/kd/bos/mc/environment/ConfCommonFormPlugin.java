/*
 * Edits one node of a configuration tree. Each node stores its number and its parent's full path,
 * which is the parent's path plus "/" plus the parent's number. beforeBindData locks the parent
 * combo to a single entry showing that full path and caches the path under "path". On save,
 * beforeDoOperation reads this cached path. It enforces a depth limit, a trimmed number that is
 * unique under that path and a ".properties" suffix under a "/prop" parent. It then writes the
 * path and, when an existing node is edited, rewrites the stored paths of the nodes below it.
 * After a successful save the entity is returned to the calling view.
 */
package kd.bos.mc.environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.service.CommonConfService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ConfCommonFormPlugin extends AbstractFormPlugin {

    private static final String CACHE_PATH = "path";
    // 节点层数上限
    public static final int MAX_NODE_LEVEL = 9;

    @Override
    public void afterCreateNewData(EventObject e) {
        String parentId = (String) this.getView().getFormShowParameter().getCustomParam("parentId");
        if (StringUtils.isNotEmpty(parentId)) {
            getModel().setValue("parent", parentId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        Object source = args.getSource();
        // Only the Save operation is validated; other operations pass through untouched.
        if (!(source instanceof Save)) {
            return;
        }

        String parentId = (String) this.getModel().getValue("parent");
        int level = CommonConfService.getLevel(parentId);
        if (level >= MAX_NODE_LEVEL) {
            this.getView().showErrorNotification(ResManager.loadKDString("创建节点层数已达上限，无法继续添加新节点。", "ConfCommonFormPlugin_0",
                    "bos-mc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // 修正保存的编码
        Long id = (Long) this.getModel().getValue("id");
        String number = (String) this.getModel().getValue("number");
        // 防止使用首尾空格创建节点
        number = number.trim();
        this.getModel().setValue("number", number);

        // This is the parent's full path cached by beforeBindData; the uniqueness check, the /prop
        // rule and the stored path all use it.
        String path = this.getPageCache().get(CACHE_PATH);
        // 相同父节点下检查编码重复
        if (CommonConfService.existsNode(id, number, path)) {
            this.getView().showTipNotification(String.format(ResManager
                    .loadKDString("编码[%1$s]在父节点[%2$s]下已存在，请检查。", "ConfCommonFormPlugin_1", "bos-mc-formplugin", new Object[0]), number, path));
            args.setCancel(true);
        }

        // prop节点下的子节点必须为properties文件名
        if (path.endsWith("/prop") && !number.endsWith(".properties")) {
            // Both the duplicate check and this rule can fire in one save, each showing its own
            // notice; cancellation is acted on only after the path is written.
            this.getView().showTipNotification(ResManager.loadKDString("该节点下仅允许创建以[.properties]为后缀的子节点，请检查。", "ConfCommonFormPlugin_2",
                    "bos-mc-formplugin", new Object[0]));
            args.setCancel(true);
        }

        this.getModel().setValue("path", path);

        if (args.isCancel()) {
            return;
        }

        // 节点不存在即为新增，无需更新子节点路径
        DynamicObject node = CommonConfService.getNode(id);
        // No stored node for this id means a new node, which has no children whose paths need
        // rewriting.
        if (Objects.isNull(node)) {
            return;
        }

        // 逻辑到此为修改节点操作
        String oldNumber = node.getString("number");
        // For example, a node with path "/a" and number "b" renamed to "c" gives old prefix "/a/b"
        // and new prefix "/a/c". A child path "/a/b/x" then becomes "/a/c/x".
        String oldChildPath = node.getString("path") + '/' + oldNumber;
        String childPath = path + '/' + number;

        // 若是修改操作，则更新所有叶子节点的路径
        List<DynamicObject> leaves = new ArrayList<>();
        // CommonConfService.getLeaves4Save fills the list, starting from this node's id.
        CommonConfService.getLeaves4Save(leaves, id.toString());

        for (DynamicObject leaf : leaves) {
            String leafPath = leaf.getString("path");
            // For a path ending in "/", both prefixes get a trailing slash so the match includes
            // it.
            boolean isNode = leafPath.endsWith("/");
            String useOldChildPath = isNode ? oldChildPath + '/' : oldChildPath;
            String useChildPath = isNode ? childPath + '/' : childPath;

            // Only the leading old prefix of the path is substituted.
            if (leafPath.startsWith(useOldChildPath)) {
                leafPath = useChildPath + leafPath.substring(useOldChildPath.length());
            }
            leaf.set("path", leafPath);
        }
        // The rewritten children are saved in one batch here, before the edited node's own save
        // proceeds.
        SaveServiceHelper.save(leaves.toArray(new DynamicObject[0]));
    }

    @Override
    public void beforeBindData(EventObject e) {
        ComboEdit comboEdit = this.getControl("parent");
        DynamicObject current = this.getModel().getDataEntity();
        String parentId = current.getString("parent");
        // Only a numeric parent id is resolved; otherwise the combo stays as it is and no path is
        // cached.
        if (!StringUtils.isNumeric(parentId)) {
            return;
        }

        DynamicObject parent = CommonConfService.getNode(Long.parseLong(parentId));
        String parentPath = parent.getString("path") + '/' + parent.getString("number");
        ComboItem item = new ComboItem(new LocaleString(parentPath), parentId);
        comboEdit.setComboItems(Collections.singletonList(item));

        this.getPageCache().put(CACHE_PATH, parentPath);

        // 设置为不可编辑
        this.getView().setEnable(Boolean.FALSE, comboEdit.getKey());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After a successful save, the saved node is returned to the calling form.
        if (e.getOperateKey().equals("save") && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            // 保存后返回节点
            this.getView().returnDataToParent(this.getModel().getDataEntity());
        }
    }
}
