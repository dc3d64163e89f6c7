// Outside-server stand-in: the monitor server of a cluster on loopback, as far as the MC asks it. GET /api/v1/status
// with the basic authorization of the one user and password it is started with tells that it is up and whether the
// platform it watches runs inside containers (as it is started: yes unless told otherwise).
package standin;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public class MonitorServer extends StandInServer {
    private final boolean container;

    public MonitorServer(int port, String user, String password, boolean container) throws IOException {
        super(port, user, password);
        this.container = container;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !"/api/v1/status".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, "{\"message\":\"no such path " + exchange.getRequestURI().getPath() + "\"}");
        } else if (!authorized(exchange)) {
            reply(exchange, 401, "{\"message\":\"wrong user or password\"}");
        } else {
            reply(exchange, 200, "{\"status\":\"UP\",\"container\":" + container + "}");
        }
    }

    /** Starts the stand-in: port (0: a free one), user, password and, optionally, false when the platform it watches
     * runs outside containers. */
    public static void main(String[] args) throws IOException {
        MonitorServer server = new MonitorServer(Integer.parseInt(args[0]), args[1], args[2],
            args.length < 4 || Boolean.parseBoolean(args[3]));
        System.out.println("Monitor stand-in on 127.0.0.1:" + server.getPort());
    }
}
