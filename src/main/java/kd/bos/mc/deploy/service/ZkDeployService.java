/*
 * Reads, writes and deletes a cluster's configuration nodes in ZooKeeper, each key becoming a node
 * path under the normalised root. client() opens one connection on first use, waits up to five
 * seconds for it to connect, adds the digest user when there is one, and reuses it until close().
 * close() resets the field, so the next call opens a fresh connection.
 */
package kd.bos.mc.deploy.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

import kd.bos.mc.utils.zookeeper.ZookeeperTester;
import kd.bos.util.StringUtils;

/**
 * A cluster's ZooKeeper: its addresses, the root path its configuration lives under, and the digest credentials
 * (plain) when it has a user. A key is a node below the root, made with the nodes above it it lacks.
 */
public class ZkDeployService implements EnvDeployService {
    private static final int TIMEOUT_MS = 5000;

    private final String url;
    private final String rootPath;
    private final String username;
    private final String password;
    private ZooKeeper zk;

    public ZkDeployService(String url, String rootPath, String username, String password) {
        this.url = url;
        // Empty or "/" becomes "" so that path() never yields a double slash: with root "/" and
        // key "a/b" the path is "/a/b", not "//a/b".
        this.rootPath = StringUtils.isEmpty(rootPath) || "/".equals(rootPath) ? "" : rootPath;
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean isAvailable() throws IOException {
        return new ZookeeperTester(url, rootPath, username, password).test();
    }

    /**
     * The text published under the key, null when there is none.
     */
    public String read(String key) throws Exception {
        String path = path(key);
        // Returning null for an absent node keeps it apart from an empty node (""). getCompareList
        // relies on this, since null there means the key is to be taken out.
        if (client().exists(path, false) == null) {
            return null;
        }
        byte[] data = client().getData(path, false, null);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public void publish(String key, String value) throws Exception {
        String path = path(key);
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        // ZooKeeper cannot create a node whose parent is missing, so each ancestor is made first
        // as an empty node: for "/mc/common/x" this creates "/mc" and then "/mc/common", and skips
        // any that already exist.
        for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
            createIfMissing(path.substring(0, slash), new byte[0]);
        }
        if (!createIfMissing(path, data)) {
            // Version -1 overwrites whatever version the existing node has.
            client().setData(path, data, -1);
        }
    }

    @Override
    public void remove(String key) throws Exception {
        String path = path(key);
        if (client().exists(path, false) != null) {
            // ZooKeeper refuses to delete a node that still has children, so removing a group key
            // with children throws.
            client().delete(path, -1);
        }
    }

    @Override
    public void close() {
        try {
            if (zk != null) {
                zk.close();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // The field is cleared even when close is interrupted, so the next call reconnects.
            zk = null;
        }
    }

    private String path(String key) {
        return rootPath + "/" + key;
    }

    /** False when the node is there already. */
    private boolean createIfMissing(String path, byte[] data) throws Exception {
        try {
            client().create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            return true;
        } catch (KeeperException.NodeExistsException e) {
            return false;
        }
    }

    private ZooKeeper client() throws IOException, InterruptedException {
        if (zk == null) {
            CountDownLatch connected = new CountDownLatch(1);
            zk = new ZooKeeper(url.trim(), TIMEOUT_MS, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // Disposes of the client that never connected and clears the field, so a later
                // call tries again.
                close();
                throw new IOException("ZooKeeper " + url + " does not answer");
            }
            if (StringUtils.isNotEmpty(username)) {
                // Credentials are added after the connection is up, and a null password is sent as
                // an empty one.
                zk.addAuthInfo("digest", (username + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
            }
        }
        return zk;
    }
}
