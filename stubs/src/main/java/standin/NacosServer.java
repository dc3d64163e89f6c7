// Outside-server stand-in: Nacos on loopback, as far as the MC asks it through its HTTP API: a login with the one
// user and password it is started with, which gives an access token, and the configuration list of a namespace,
// which needs one of the tokens it gave.
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

public class NacosServer extends StandInServer {
    private static final long TOKEN_TTL_SECONDS = 18000;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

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
        } else if ("GET".equals(exchange.getRequestMethod()) && "/nacos/v1/cs/configs".equals(path)) {
            if (!tokens.contains(params.get("accessToken"))) {
                reply(exchange, 403, "token invalid!");
                return;
            }
            // nothing is ever published to this stand-in, so every namespace holds no configuration
            reply(exchange, 200, "{\"totalCount\":0,\"pageNumber\":1,\"pagesAvailable\":0,\"pageItems\":[]}");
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
