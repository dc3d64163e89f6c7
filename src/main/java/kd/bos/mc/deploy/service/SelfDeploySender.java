package kd.bos.mc.deploy.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Reads and writes the nodes of the configuration centre (ZooKeeper). The server comes from setting mc.zk.url
 * (default 127.0.0.1:2181) and the configuration root from mc.zk.root (default /mc/config); the connection is opened
 * on first use. With auto-commit off, setData is kept until commit, which writes everything in one transaction.
 */
public class SelfDeploySender {
    private static final int TIMEOUT_MS = 10000;

    private final String root = System.getProperty("mc.zk.root", "/mc/config");
    private final Map<String, String> pending = new LinkedHashMap<>();
    private boolean autoCommit = true;
    private ZooKeeper zk;

    /**
     * The path prefix of the common properties, ending in "/".
     */
    public String getCommonPropPath() {
        return root + "/common/properties/";
    }

    /**
     * The path prefix of the common variables, ending in "/".
     */
    public String getCommonVarPath() {
        return root + "/common/variables/";
    }

    /**
     * The text of a node; a missing node is created empty.
     */
    public String getData(String path) throws Exception {
        ZooKeeper client = client();
        if (create(client, path, new byte[0])) {
            return "";
        }
        byte[] data = client.getData(path, false, null);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Writes a node, creating it when missing; with auto-commit off the write waits for commit.
     */
    public void setData(String path, String value) throws Exception {
        if (!autoCommit) {
            pending.put(path, value);
            return;
        }
        ZooKeeper client = client();
        if (!create(client, path, bytes(value))) {
            client.setData(path, bytes(value), -1);
        }
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * Writes the kept values in one transaction, missing nodes and their parents created in it.
     */
    public void commit() throws Exception {
        if (pending.isEmpty()) {
            return;
        }
        ZooKeeper client = client();
        List<Op> ops = new ArrayList<>();
        Set<String> created = new HashSet<>();
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            String path = entry.getKey();
            for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
                String parent = path.substring(0, i);
                if (!created.contains(parent) && client.exists(parent, false) == null) {
                    ops.add(Op.create(parent, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT));
                    created.add(parent);
                }
            }
            if (created.contains(path) || client.exists(path, false) != null) {
                ops.add(Op.setData(path, bytes(entry.getValue()), -1));
            } else {
                ops.add(Op.create(path, bytes(entry.getValue()), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT));
                created.add(path);
            }
        }
        client.multi(ops);
        pending.clear();
    }

    /**
     * Closes the connection; values not committed are dropped.
     */
    public void shutdown() {
        pending.clear();
        if (zk != null) {
            try {
                zk.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            zk = null;
        }
    }

    private ZooKeeper client() throws Exception {
        if (zk == null) {
            String url = System.getProperty("mc.zk.url", "127.0.0.1:2181");
            CountDownLatch connected = new CountDownLatch(1);
            ZooKeeper client = new ZooKeeper(url, TIMEOUT_MS, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                client.close();
                throw new IllegalStateException("无法连接配置中心 " + url);
            }
            zk = client;
        }
        return zk;
    }

    /** Creates a node and the parents it lacks; false when the node was there already. */
    private static boolean create(ZooKeeper client, String path, byte[] data) throws Exception {
        int slash = path.lastIndexOf('/');
        if (slash > 0 && client.exists(path.substring(0, slash), false) == null) {
            create(client, path.substring(0, slash), new byte[0]);
        }
        try {
            client.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            return true;
        } catch (KeeperException.NodeExistsException e) {
            return false;
        }
    }

    private static byte[] bytes(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }
}
