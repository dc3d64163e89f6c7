// Outside-server stand-in: the collaboration cloud (YZJ) on loopback. POST /api/company with the basic authorization
// of the one user and password it is started with and a JSON body (account, name, companyname) creates a work circle
// (eid, a key file in Base64) and keeps it; GET /api/company lists the circles kept. Answers are JSON with "success",
// "error" and "data".
package standin;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class YzjServer extends StandInServer {
    private final List<JSONObject> companies = new CopyOnWriteArrayList<>();
    private final AtomicLong eids = new AtomicLong(10000);

    public YzjServer(int port, String user, String password) throws IOException {
        super(port, user, password);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"/api/company".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, "no such path", null);
        } else if (!authorized(exchange)) {
            answer(exchange, 401, "wrong user or password", null);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 200, null, companies);
        } else {
            JSONObject request = JSON.parseObject(body(exchange));
            if (request == null || request.getString("account") == null || request.getString("companyname") == null) {
                answer(exchange, 400, "account and companyname are required", null);
                return;
            }
            JSONObject company = new JSONObject(true);
            company.put("eid", String.valueOf(eids.incrementAndGet()));
            company.put("companyname", request.getString("companyname"));
            company.put("name", request.getString("name"));
            company.put("account", request.getString("account"));
            company.put("keyfile", Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes()));
            companies.add(company);
            answer(exchange, 200, null, company);
        }
    }

    private static void answer(HttpExchange exchange, int status, String error, Object data) throws IOException {
        JSONObject answer = new JSONObject();
        answer.put("success", error == null);
        answer.put("error", error);
        answer.put("data", data);
        reply(exchange, status, answer.toJSONString());
    }

    /** Starts the stand-in: port (0: a free one), user, password. */
    public static void main(String[] args) throws IOException {
        YzjServer server = new YzjServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Collaboration cloud stand-in on 127.0.0.1:" + server.getPort());
    }
}
