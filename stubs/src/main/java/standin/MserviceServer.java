// Outside-server stand-in: the services of a managed cluster on loopback, as far as the MC talks to them. POST
// /mc/token with the basic authorization of the one user and password it is started with gives an access token for a
// tenant (tenantid) and data centre (accountid); with that token in the header access_token, POST /mc/broadcast
// keeps a message (code, title, content, duration) that the data centre's pages show, GET /mc/broadcast lists the
// messages kept for it and POST /mc/broadcast/recall takes one back by its code. POST /mc/form/functions describes a form
// of the cluster by its formId: its name, its app and the functions of its list and of its form (name, key, method and
// arguments); the stand-in's cluster has the forms of FORMS. POST /mc/upgrade installs products
// on the data centre ({updateId, products: [{number, version}]}, a product of no version taken away) and GET
// /mc/versions lists the versions it keeps for it. POST /mc/upgrade/appstore and /mc/upgrade/static install them in
// the cluster's app store and static resources ({updateId, model, options, products: [{number, version, files}]}),
// which keep their versions too.
// The settings of the data centre (POST /mc/olap, /mc/olap/budget, and the synchronisation: /mc/datacenter/org,
// language, timezone, admin, msgchannel) are kept as last sent, GET of the same path gives them back; POST
// /mc/licence/scheme resets the data centre's licence-key encryption scheme (a new scheme id, kept like the settings)
// and answers code "0"; POST /mc/licence/gray hands the data centre the gray features its tenant's licences grant
// (features), kept like the settings.
package standin;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class MserviceServer extends StandInServer {
    /** The forms of the stand-in's cluster, by form id, as /mc/form/functions describes them. */
    private static final Map<String, String> FORMS = Map.of("bd_material", "{\"formName\":\"物料\",\"appName\":\"基础资料\","
        + "\"functionLists\":[{\"name\":\"引出\",\"key\":\"tblexport\",\"methodName\":\"exportList\",\"args\":[\"xlsx\"]},"
        + "{\"name\":\"删除\",\"key\":\"tbldel\",\"methodName\":\"delete\",\"args\":[]}],"
        + "\"functionForms\":[{\"name\":\"保存\",\"key\":\"bar_save\",\"methodName\":\"save\",\"args\":[]}]}");
    /** token -> "tenant/data centre" it was given for */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** "tenant/data centre" -> the messages kept for it */
    private final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>();
    /** "tenant/data centre" -> its products' versions, by product number */
    private final Map<String, Map<String, String>> versions = new ConcurrentHashMap<>();
    /** the paths of the settings kept */
    private static final Set<String> SETTINGS = Set.of("/mc/olap", "/mc/olap/budget", "/mc/datacenter/org",
        "/mc/datacenter/language", "/mc/datacenter/timezone", "/mc/datacenter/admin", "/mc/datacenter/msgchannel",
        "/mc/licence/scheme", "/mc/licence/gray");
    /** "tenant/data centre" -> path -> the settings last sent there */
    private final Map<String, Map<String, JSONObject>> settings = new ConcurrentHashMap<>();
    /** "appstore" or "static" -> the versions of the cluster's part, by product number */
    private final Map<String, Map<String, String>> parts = new ConcurrentHashMap<>();

    public MserviceServer(int port, String user, String password) throws IOException {
        super(port, user, password);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && "/mc/token".equals(path)) {
            Map<String, String> params = params(body(exchange));
            if (!authorized(exchange)) {
                answer(exchange, 401, false, "wrong user or password", null);
            } else if (params.getOrDefault("tenantid", "").isEmpty() || params.getOrDefault("accountid", "").isEmpty()) {
                answer(exchange, 400, false, "tenantid and accountid are required", null);
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, params.get("tenantid") + "/" + params.get("accountid"));
                answer(exchange, 200, true, "", Map.of("token", token));
            }
            return;
        }
        String account = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("access_token")));
        if (SETTINGS.contains(path)) {
            setting(exchange, account, path);
        } else if (!path.startsWith("/mc/broadcast") && !"/mc/form/functions".equals(path) && !path.startsWith("/mc/upgrade")
            && !path.equals("/mc/versions")) {
            answer(exchange, 404, false, "no such path " + path, null);
        } else if (account == null) {
            answer(exchange, 401, false, "invalid access token", null);
        } else if ("POST".equals(method) && "/mc/form/functions".equals(path)) {
            JSONObject request = JSON.parseObject(body(exchange));
            String form = FORMS.get(request == null ? "" : String.valueOf(request.getString("formId")));
            answer(exchange, form == null ? 404 : 200, form != null, form == null ? "no such form" : "",
                form == null ? null : JSON.parseObject(form));
        } else if ("POST".equals(method) && path.startsWith("/mc/upgrade")) {
            Map<String, String> kept = "/mc/upgrade".equals(path) ? versions.computeIfAbsent(account,
                a -> new ConcurrentHashMap<>()) : parts.computeIfAbsent(path.substring("/mc/upgrade/".length()),
                p -> new ConcurrentHashMap<>());
            for (Object item : JSON.parseObject(body(exchange)).getJSONArray("products")) {
                JSONObject product = (JSONObject) item;
                String version = product.getString("version");
                if (version == null || version.isEmpty()) {
                    kept.remove(product.getString("number"));
                } else {
                    kept.put(product.getString("number"), version);
                }
            }
            answer(exchange, 200, true, "", null);
        } else if ("GET".equals(method) && "/mc/versions".equals(path)) {
            answer(exchange, 200, true, "", versions.getOrDefault(account, Map.of()));
        } else if ("GET".equals(method) && "/mc/broadcast".equals(path)) {
            answer(exchange, 200, true, "", messages.getOrDefault(account, List.of()));
        } else if ("POST".equals(method) && "/mc/broadcast".equals(path)) {
            JSONObject message = JSON.parseObject(body(exchange));
            if (message == null || message.getString("code") == null) {
                answer(exchange, 400, false, "a message needs a code", null);
                return;
            }
            messages.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>()).add(message);
            answer(exchange, 200, true, "", null);
        } else if ("POST".equals(method) && "/mc/broadcast/recall".equals(path)) {
            String code = JSON.parseObject(body(exchange)).getString("code");
            boolean recalled = messages.getOrDefault(account, List.of()).removeIf(m -> m.getString("code").equals(code));
            answer(exchange, recalled ? 200 : 404, recalled, recalled ? "" : "no message " + code, null);
        } else {
            answer(exchange, 404, false, "no such path " + path, null);
        }
    }

    private void setting(HttpExchange exchange, String account, String path) throws IOException {
        Map<String, JSONObject> kept = account == null ? null : settings.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
        if (kept == null) {
            answer(exchange, 401, false, "invalid access token", null);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 200, true, "", kept.get(path));
        } else if ("/mc/licence/scheme".equals(path)) {
            JSONObject scheme = new JSONObject();
            scheme.put("scheme", UUID.randomUUID().toString());
            kept.put(path, scheme);
            answer(exchange, 200, true, "", Map.of("code", "0", "msg", "激活码加密方案已重置"));
        } else {
            JSONObject body = JSON.parseObject(body(exchange));
            if (body == null) {
                answer(exchange, 400, false, "a JSON body is required", null);
                return;
            }
            kept.put(path, body);
            answer(exchange, 200, true, "", null);
        }
    }

    private static void answer(HttpExchange exchange, int status, boolean done, String message, Object data)
        throws IOException {
        JSONObject answer = new JSONObject();
        answer.put("status", done);
        answer.put("message", message);
        answer.put("data", data);
        reply(exchange, status, answer.toJSONString());
    }

    /** Starts the stand-in: port (0: a free one), user, password. */
    public static void main(String[] args) throws IOException {
        MserviceServer server = new MserviceServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Cluster services stand-in on 127.0.0.1:" + server.getPort());
    }
}
