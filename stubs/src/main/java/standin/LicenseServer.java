// Outside-server stand-in: the licence servers (the licence cloud, and the public-cloud, ISV and gray-licence
// sources), as far as the management centre talks to them. Each POST takes a JSON object naming the tenant's software
// code (softwarecode): /licence/download the licences of serial numbers and their cd-keys (sn, cdkey), /licence/public
// those of a tenant from its source (source), /licence/gray the gray licences of a source. The stand-in reads the
// request and refuses it, as it issues no licence: 403 with its message; 400 for a request it cannot read.
package standin;

import java.io.IOException;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class LicenseServer extends StandInServer {
    private static final Set<String> PATHS = Set.of("/licence/download", "/licence/public", "/licence/gray");

    public LicenseServer(int port) throws IOException {
        super(port, null, null);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !PATHS.contains(path)) {
            refuse(exchange, 404, "no such path " + path);
            return;
        }
        Object request;
        try {
            request = JSON.parse(body(exchange));
        } catch (RuntimeException e) {
            request = null;
        }
        JSONObject json = request instanceof JSONObject ? (JSONObject) request : new JSONObject();
        String code = json.getString("softwarecode");
        if (code == null || code.isEmpty()) {
            refuse(exchange, 400, "softwarecode is required");
        } else if ("/licence/download".equals(path) && json.getString("sn") == null) {
            refuse(exchange, 400, "sn is required");
        } else {
            refuse(exchange, 403, "no licence is issued for software code " + code);
        }
    }

    private static void refuse(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject answer = new JSONObject();
        answer.put("success", false);
        answer.put("message", message);
        reply(exchange, status, answer.toJSONString());
    }

    /** port */
    public static void main(String[] args) throws IOException {
        LicenseServer server = new LicenseServer(Integer.parseInt(args[0]));
        System.out.println("licence server stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
