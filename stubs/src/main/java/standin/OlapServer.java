// Outside-server stand-in: the OLAP server, as far as the management centre talks to it. GET /login with basic
// authorization is accepted for the one user and password the server was started with and refused otherwise.
package standin;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public class OlapServer extends StandInServer {

    public OlapServer(int port, String user, String password) throws IOException {
        super(port, user, password);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"/login".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, "{\"error\":\"no such path\"}");
        } else if (!authorized(exchange)) {
            reply(exchange, 401, "{\"error\":\"wrong user or password\"}");
        } else {
            reply(exchange, 200, "{\"online\":true,\"user\":\"" + user + "\"}");
        }
    }

    /** port user password */
    public static void main(String[] args) throws IOException {
        OlapServer server = new OlapServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("OLAP stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
