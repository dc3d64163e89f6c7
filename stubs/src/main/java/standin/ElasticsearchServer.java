// Outside-server stand-in: Elasticsearch on loopback, as far as the MC asks it: the service's information (GET /),
// given to the one user and password it is started with.
package standin;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public class ElasticsearchServer extends StandInServer {
    /** The version this stand-in tells, in the form Elasticsearch writes it. */
    public static final String VERSION = "8.15.0";

    public ElasticsearchServer(int port, String user, String password) throws IOException {
        super(port, user, password);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            String reason = "unable to authenticate user for REST request [" + exchange.getRequestURI().getPath() + "]";
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\" charset=\"UTF-8\"");
            reply(exchange, 401, "{\"error\":{\"type\":\"security_exception\",\"reason\":\"" + reason + "\"},\"status\":401}");
        } else if ("GET".equals(exchange.getRequestMethod()) && "/".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 200, "{\"name\":\"standin\",\"cluster_name\":\"standin\",\"version\":{\"number\":\"" + VERSION
                + "\"},\"tagline\":\"You Know, for Search\"}");
        } else {
            reply(exchange, 404, "{\"error\":{\"type\":\"illegal_argument_exception\",\"reason\":\"no handler found for uri ["
                + exchange.getRequestURI().getPath() + "]\"},\"status\":404}");
        }
    }

    /** Starts the stand-in: port (0: a free one), user, password. */
    public static void main(String[] args) throws IOException {
        ElasticsearchServer server = new ElasticsearchServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Elasticsearch stand-in on 127.0.0.1:" + server.getPort());
    }
}
