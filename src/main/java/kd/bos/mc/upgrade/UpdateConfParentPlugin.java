package kd.bos.mc.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * Fills the path of the common configuration's nodes and items: the full path of the node they hang under, from the
 * root, such as "/root" for config and "/root/config/common/prop" for the items of config/common/prop. Nodes whose
 * parents do not lead to the root keep their path.
 */
public class UpdateConfParentPlugin {
    private static final String ENTITY = "common_conf_entity";
    private static final String ROOT_ID = "root_id";
    private static final Logger LOGGER = LoggerBuilder.getLogger(UpdateConfParentPlugin.class);

    /**
     * Runs the update in one transaction; true when it failed.
     */
    public boolean afterExecuteSqlWithResult() {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject[] nodes = BusinessDataServiceHelper.load(ENTITY, "id,number,parent,path", null);
                Map<String, DynamicObject> byId = new HashMap<>();
                for (DynamicObject node : nodes) {
                    byId.put(node.getString("id"), node);
                }
                for (DynamicObject node : nodes) {
                    String path = pathOf(node.getString("parent"), byId, nodes.length);
                    if (path != null) {
                        node.set("path", path);
                    }
                }
                SaveServiceHelper.save(nodes);
                return false;
            } catch (RuntimeException e) {
                tx.markRollback();
                LOGGER.error("common configuration paths not filled", e);
                return true;
            }
        }
    }

    /**
     * The full path of the node with the id, or null when its parents do not lead to the root.
     */
    private static String pathOf(String id, Map<String, DynamicObject> byId, int depthLeft) {
        if (ROOT_ID.equals(id)) {
            return "/root";
        }
        DynamicObject node = byId.get(id);
        if (node == null || depthLeft == 0) {
            return null;
        }
        String parentPath = pathOf(node.getString("parent"), byId, depthLeft - 1);
        return parentPath == null ? null : parentPath + "/" + node.getString("number");
    }
}
