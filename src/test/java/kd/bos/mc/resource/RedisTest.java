/*
 * Tests the Redis resource form through a scripted Host. startRedis launches the server once and
 * stopRedis destroys it, so all tests share one instance and its port. newRedis fills in the name,
 * ip and port of a new standalone record. The tests then check password handling, connection
 * errors for each mode, name uniqueness and the delete rules through the printed messages, stored
 * rows and logs.
 */
package kd.bos.mc.resource;

import static kd.bos.mc.HostSupport.printed;
import static kd.bos.mc.resource.DbConnectionTest.closedPort;
import static kd.bos.mc.resource.DbConnectionTest.lastLog;
import static kd.bos.mc.resource.DbConnectionTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
import kd.bos.mc.HostSupport;
import kd.bos.runner.Host;

/** Against a real redis-server of its own, started with a password on a free port. */
class RedisTest {
    private static final String PASSWORD = "Redis#2026";
    private static Process redis;
    private static int port;

    @BeforeAll
    static void startRedis() throws Exception {
        // closedPort supplies the port that the server is then told to bind, and redis-server must
        // be on the PATH for ProcessBuilder to find it.
        port = closedPort();
        redis = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(port),
            "--requirepass", PASSWORD, "--save", "", "--appendonly", "no").start();
        // The server starts asynchronously, so this polls with a TCP connect up to 50 times with
        // 100 ms pauses, about 5 seconds. If the server never answers, the method just returns and
        // the tests fail at their first connection.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopRedis() {
        redis.destroy();
    }

    private static Host newRedis(String name) {
        Host host = HostSupport.start();
        host.step("list mc_redis_entity");
        host.step("click tblnew");
        host.step("set name " + name);
        // The ip carries a trailing space, yet the saved deployinfo later shows it without one.
        host.step("set ip 127.0.0.1 ");
        host.step("set port " + port);
        return host;
    }

    @Test
    void testSaveEditAndDelete() {
        Host host = newRedis("r1");
        host.step("click bar_test");
        // No password has been set yet, so the connection test fails authentication.
        assertTrue(printed(host, "[error] 认证失败，密码为空或密码错误。"));
        host.step("set password " + PASSWORD);
        host.step("click bar_test");
        assertTrue(printed(host, "[success] 连接成功。"));
        host.step("click bar_save");
        assertEquals("redis:127.0.0.1:" + port, load("mc_redis_entity")[0].getString("deployinfo"));
        assertEquals(PASSWORD, Encrypters.decode(load("mc_redis_entity")[0].getString("password")));
        host.step("close");

        host.step("click tblrefresh");
        host.step("edit 1");
        // Edit shows the mask, and saving it unchanged must keep the stored password decoding to
        // the original.
        assertEquals("******", host.current().getModel().getValue("password"));
        host.step("click bar_save");
        assertEquals(PASSWORD, Encrypters.decode(load("mc_redis_entity")[0].getString("password")));
        assertEquals("Redis [r1] 保存成功。", lastLog());
        host.step("close");

        host.step("click tblnew");
        host.step("set name r1");
        host.step("set ip 127.0.0.1");
        host.step("set port " + port);
        host.step("set password " + PASSWORD);
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 名称[r1]已存在，请修改"));
        host.step("close");

        host.step("select 1");
        host.step("click tbldel");
        assertEquals(0, load("mc_redis_entity").length);
        assertEquals("删除 [r1] 成功", lastLog());
        // The delete is expected as the third audit row, after the add and the edit save.
        assertEquals("DEL", load("mc_audit_log")[2].getString("opname"));
    }

    @Test
    void modesNeedTheirAddresses() throws Exception {
        Host host = newRedis("r1");
        host.step("set password wrong");
        host.step("click bar_test");
        assertTrue(printed(host, "[error] 认证失败，密码为空或密码错误。"));
        host.step("set port " + closedPort());
        host.step("click bar_test");
        assertTrue(printed(host, "[error] 连接失败，请检查地址是否正确或redis服务是否可用。"));
        // Cluster mode reads its nodes from urls, which is still empty, so the connection test run
        // by save stops with incomplete connection info.
        host.step("set mode cluster");
        host.step("click bar_save");
        assertTrue(printed(host, "[error] 测试连接失败：连接信息不完整：urls。"));
        host.step("set urls 127.0.0.1:" + port);
        host.step("set password " + PASSWORD);
        host.step("click bar_test");
        // The urls point at the standalone server, which reports that cluster support is disabled.
        assertTrue(printed(host, "[error] redis实例已禁用集群，请更新redis配置文件。"));
        host.step("set mode sentinel");
        host.step("set sentinels 127.0.0.1:" + port);
        host.step("click bar_test");
        // Sentinel mode needs a master name as well as the sentinel addresses.
        assertTrue(printed(host, "[error] 测试连接失败：连接信息不完整：master。"));
        assertEquals(0, load("mc_redis_entity").length);
    }

    @Test
    void deleteRefusedWhileAClusterUsesIt() {
        Host host = HostSupport.start();
        Object r1 = HostSupport.save("mc_redis_entity", "name", "r1", "mode", "redis").getPkValue();
        HostSupport.save("mc_redis_entity", "name", "r2", "mode", "redis");
        HostSupport.save("mc_environment_entity", "number", "env1", "rediscache", r1);
        host.step("list mc_redis_entity");
        host.step("select 1 2");
        host.step("click tbldel");
        assertTrue(printed(host, "[error] 暂不支持删除多条Redis信息。"));
        host.step("select 1");
        host.step("click tbldel");
        // env1 references r1 through rediscache, so deleting r1 is refused.
        assertTrue(printed(host, "[error] 已有集群 [env1] 关联此Redis信息 [r1]，不可删除。"));
        assertEquals(2, load("mc_redis_entity").length);
    }
}
