package kd.bos.mc;

import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.service.SelfDeploySender;
import kd.bos.runner.Host;
import kd.bos.runner.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * Starts the runner's host on a fresh in-memory database.
 */
public class HostSupport {
    public static final String ADMIN_PASSWORD = "Adm#2026pw";
    private static final AtomicInteger DB = new AtomicInteger();
    private static final AtomicInteger ZK_ROOT = new AtomicInteger();
    private static TestingServer zooKeeper;

    /** A fresh database whose administrator has already replaced the initial password with {@link #ADMIN_PASSWORD}. */
    public static Host start() {
        Host host = startFirstLogin();
        Store.update("UPDATE t_sec_user SET finitialpwd = '0', fpassword = ? WHERE fnumber = 'administrator'",
            PasswordEncryptUtil.getEncryptePasswordWithSalt(ADMIN_PASSWORD));
        return host;
    }

    /** A fresh database as the host seeds it. */
    public static Host startFirstLogin() {
        Properties settings = new Properties();
        settings.setProperty("mc.db", "jdbc:h2:mem:mc" + DB.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        return Host.start(settings, System.out);
    }

    /** Logs in again on the same database as another user. */
    public static Host relogin(String userNumber) {
        Properties settings = new Properties();
        settings.setProperty("mc.db", "jdbc:h2:mem:mc" + DB.get() + ";DB_CLOSE_DELAY=-1");
        settings.setProperty("mc.user", userNumber);
        return Host.start(settings, System.out);
    }

    public static DynamicObject addUser(String number, String userType, Date expireTime, boolean initialPwd) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("mc_new_user");
        user.set("number", number);
        user.set("name", number);
        user.set("usertype", userType);
        user.set("expiretime", expireTime);
        user.set("initialpwd", initialPwd);
        Store.save(user);
        return user;
    }

    /** Saves a new row of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        Store.save(row);
        return row;
    }

    /**
     * The tests' one ZooKeeper, on a free loopback port, started on first use; the configuration centre's setting
     * points at it. Its address.
     */
    public static synchronized String zooKeeper() throws Exception {
        if (zooKeeper == null) {
            zooKeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                Map.of("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
            System.setProperty("mc.zk.url", zooKeeper.getConnectString());
        }
        return zooKeeper.getConnectString();
    }

    /** A sender on a fresh root of the configuration centre, so that tests don't see each other's nodes. */
    public static SelfDeploySender newZooKeeperRoot() throws Exception {
        zooKeeper();
        System.setProperty("mc.zk.root", "/mc" + ZK_ROOT.incrementAndGet());
        return new SelfDeploySender();
    }

    public static boolean printed(Host host, String text) {
        return host.getOutput().stream().anyMatch(l -> l.contains(text));
    }
}
