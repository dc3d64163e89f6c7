/*
 * Checks that a Redis service answers, given the connection JSON text that RedisConnectionComposer
 * builds. The constructor only parses that text. test() reads the mode, nodes, master and password
 * from it, opens a client of the matching kind, stores it in resource and pings. A failure is
 * searched for a server refusal, which is rethrown as it is; any other failure is wrapped in
 * KDException. Call closeQuietly afterwards, whether test() returned or threw, because the client
 * is stored before the ping.
 */
package kd.bos.mc.utils.redis;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * A client of a Redis service in one of its modes (redis, cluster, sentinel), from the connection that
 * {@link RedisConnectionComposer} composes.
 */
public class RedisClient {
    /**
     * Used as both the connection and the socket timeout in cluster mode, and as the single
     * timeout in sentinel and plain mode.
     */
    private static final int TIMEOUT_MS = 3000;

    private final JSONObject connection;
    /**
     * Null until test() runs; it holds a JedisCluster, a JedisSentinelPool or a Jedis, depending
     * on the mode.
     */
    private AutoCloseable resource;

    public RedisClient(String connection) {
        this.connection = JSON.parseObject(connection);
    }

    /**
     * Connects and pings. A refusal of the server (a wrong or missing password, cluster support disabled) is thrown
     * as the server's JedisDataException; an address that does not answer as KDException.
     */
    public void test() {
        // An empty or missing password becomes null, so no password is handed to Jedis.
        String password = StringUtils.isEmpty(connection.getString("password")) ? null : connection.getString("password");
        List<String> nodes = connection.getJSONArray("nodes").toJavaList(String.class);
        try {
            // Any mode other than cluster and sentinel, including "redis", takes the single-node
            // default branch.
            switch (connection.getString("mode")) {
                case "cluster":
                    // Each entry is parsed as "host:port"; the set drops repeated nodes.
                    Set<HostAndPort> cluster = nodes.stream().map(HostAndPort::from).collect(Collectors.toSet());
                    // One attempt only, so an unreachable cluster fails within the timeouts
                    // instead of being retried.
                    JedisCluster jedisCluster = new JedisCluster(cluster, TIMEOUT_MS, TIMEOUT_MS, 1, password,
                        new GenericObjectPoolConfig<>());
                    resource = jedisCluster;
                    jedisCluster.ping();
                    break;
                case "sentinel":
                    // The nodes are the sentinels here; the pool asks them for the master of the
                    // given name.
                    JedisSentinelPool pool = new JedisSentinelPool(connection.getString("master"),
                        new HashSet<>(nodes), new GenericObjectPoolConfig<>(), TIMEOUT_MS, password);
                    resource = pool;
                    // The borrowed connection goes back to the pool, while the pool itself stays
                    // open in resource.
                    try (Jedis jedis = pool.getResource()) {
                        jedis.ping();
                    }
                    break;
                default:
                    // Only the first node is used; the composer never passes an empty node list.
                    Jedis jedis = new Jedis(HostAndPort.from(nodes.get(0)),
                        DefaultJedisClientConfig.builder().password(password).timeoutMillis(TIMEOUT_MS).build());
                    resource = jedis;
                    jedis.ping();
                    break;
            }
        } catch (JedisException e) {
            JedisDataException refusal = refusal(e);
            if (refusal != null) {
                throw refusal;
            }
            // String.valueOf turns a null message into the text "null" rather than failing.
            throw new KDException(new ErrorCode("redis.connect", String.valueOf(e.getMessage())));
        }
    }

    /** The server's refusal behind a client exception, if any. */
    private static JedisDataException refusal(Throwable e) {
        // A null ends the search with null. Casting null is allowed, so the same return serves
        // both cases.
        if (e == null || e instanceof JedisDataException) {
            return (JedisDataException) e;
        }
        for (Throwable suppressed : e.getSuppressed()) {
            JedisDataException found = refusal(suppressed);
            if (found != null) {
                return found;
            }
        }
        // The search looks at the exception itself, then each suppressed exception, then down the
        // cause chain. The first refusal found wins.
        return refusal(e.getCause());
    }

    /**
     * Does nothing for a null client or one whose test() opened nothing. A failure to close is
     * ignored.
     */
    public static void closeQuietly(RedisClient client) {
        if (client != null && client.resource != null) {
            try {
                client.resource.close();
            } catch (Exception e) {
                // closing quietly
            }
        }
    }
}
