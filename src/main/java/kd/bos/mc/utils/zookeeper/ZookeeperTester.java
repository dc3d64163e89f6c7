package kd.bos.mc.utils.zookeeper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

import kd.bos.util.StringUtils;

/**
 * Tests a ZooKeeper service: a session to the addresses, the digest credentials when a user is given, and the root
 * path read (the server's root where the path does not exist yet).
 */
public class ZookeeperTester {
    private static final int TIMEOUT_MS = 5000;

    private final String url;
    private final String rootPath;
    private final String username;
    private final String password;

    public ZookeeperTester(String url, String rootPath, String username, String password) {
        this.url = url;
        this.rootPath = rootPath;
        this.username = username;
        this.password = password;
    }

    /**
     * True when a session is made and the root path can be read; false when no session is made in time. A refusal of
     * the server (wrong credentials, no right to read) throws IOException with its message.
     */
    public boolean test() throws IOException {
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(url.trim(), TIMEOUT_MS, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        try {
            if (!connected.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return false;
            }
            if (StringUtils.isNotEmpty(username)) {
                zk.addAuthInfo("digest", (username + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
            }
            String path = StringUtils.isEmpty(rootPath) ? "/" : rootPath;
            zk.getChildren(zk.exists(path, false) == null ? "/" : path, false);
            return true;
        } catch (KeeperException e) {
            throw new IOException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            try {
                zk.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
