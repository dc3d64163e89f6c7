// Outside-server stand-in: Nacos on loopback, as far as the MC asks it through its HTTP API: a login with the one
// user and password it is started with, which gives an access token, and, with one of the tokens it gave, the
// publishing and removal of a configuration (data id, group, content) of a namespace and the namespace's
// configuration list, which holds what was published.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.alibaba.fastjson.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class NacosServer extends StandInServer {
    private static final long TOKEN_TTL_SECONDS = 18000;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The published configurations: namespace -> "group/dataId" -> configuration. */
    private final Map<String, Map<String, JSONObject>> configs = new ConcurrentHashMap<>();

    public NacosServer(int port, String user, String password) throws IOException {
        super(port, user, password);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod()) && "/nacos/v1/auth/login".equals(path)) {
            params.putAll(params(body(exchange)));
            if (!user.equals(params.get("username")) || !password.equals(params.get("password"))) {
                reply(exchange, 403, "unknown user!");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, "{\"accessToken\":\"" + token + "\",\"tokenTtl\":" + TOKEN_TTL_SECONDS
                + ",\"globalAdmin\":true,\"username\":\"" + user + "\"}");
        } else if ("/nacos/v1/cs/configs".equals(path)) {
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(params(body(exchange)));
            }
            if (!tokens.contains(params.get("accessToken"))) {
                reply(exchange, 403, "token invalid!");
                return;
            }
            Map<String, JSONObject> namespace = configs.computeIfAbsent(params.getOrDefault("tenant", ""),
                t -> new ConcurrentSkipListMap<>());
            String key = params.get("group") + "/" + params.get("dataId");
            switch (exchange.getRequestMethod()) {
                case "POST":
                    JSONObject config = new JSONObject(true);
                    config.put("dataId", params.get("dataId"));
                    config.put("group", params.get("group"));
                    config.put("content", params.get("content"));
                    config.put("tenant", params.getOrDefault("tenant", ""));
                    namespace.put(key, config);
                    reply(exchange, 200, "true");
                    break;
                case "DELETE":
                    namespace.remove(key);
                    reply(exchange, 200, "true");
                    break;
                default:
                    JSONObject page = new JSONObject(true);
                    page.put("totalCount", namespace.size());
                    page.put("pageNumber", 1);
                    page.put("pagesAvailable", 1);
                    page.put("pageItems", new ArrayList<>(namespace.values()));
                    reply(exchange, 200, page.toJSONString());
            }
        } else {
            reply(exchange, 404, "{\"status\":404,\"error\":\"Not Found\",\"path\":\"" + path + "\"}");
        }
    }

    /** Starts the stand-in: port (0: a free one), user, password. */
    public static void main(String[] args) throws IOException {
        NacosServer server = new NacosServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Nacos stand-in on 127.0.0.1:" + server.getPort());
    }
}
