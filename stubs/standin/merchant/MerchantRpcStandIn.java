// Stand-in for the merchant JSON-RPC 2.0 server the merchant library (com.fenvevo.merchant) talks to: POST targets
// auth, common, user, shelf and payment on localhost. It keeps merchant accounts, access tokens, VAT rates, shelves,
// account settings, backend log lines and transactions in memory and answers the methods the library's actions call.
package standin.merchant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MerchantRpcStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<JSONObject> vats = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, JSONObject> shelves = new ConcurrentHashMap<>();
    private final JSONObject settings = new JSONObject();
    private final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
    private int nextId = 1;

    public MerchantRpcStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String target : new String[] {"auth", "common", "user", "shelf", "payment"}) {
            server.createContext("/" + target, exchange -> handle(target, exchange));
        }
        server.start();
    }

    /** The base URL to give the library (its API base URL setting). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Opens a merchant account; the merchant signs in to it with auth.login. */
    public void addMerchant(String username, String password) {
        passwords.put(username, password);
    }

    /** The log lines (common.log) received so far. */
    public List<JSONObject> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    private void handle(String target, HttpExchange exchange) throws IOException {
        JSONObject response;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            response = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
            JSONObject params = request.optJSONObject("params");
            if (params == null) {
                params = new JSONObject();
            }
            String method = request.optString("method");
            if (!"POST".equals(exchange.getRequestMethod())) {
                response.put("error", error(-32600, "POST only", target));
            } else if (!"auth".equals(target) && !tokens.containsKey(params.optString("accesstoken"))) {
                response.put("error", error(1, "Invalid access token", "general"));
            } else {
                Object result = call(target, method, params);
                if (result == null) {
                    response.put("error", error(-32601, "Method not found: " + target + "." + method, target));
                } else if (result instanceof JSONObject && ((JSONObject) result).has("code")) {
                    response.put("error", result);
                } else {
                    response.put("result", result);
                }
            }
        } catch (JSONException e) {
            response = new JSONObject();
            try {
                response.put("jsonrpc", "2.0").put("error", error(-32700, "Parse error", target));
            } catch (JSONException ignored) {
            }
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object call(String target, String method, JSONObject params) throws JSONException {
        switch (target + "." + method) {
            case "auth.login": {
                String username = params.optString("username");
                String password = passwords.get(username);
                if (password == null || !password.equals(params.optString("password"))) {
                    return error(2, "Wrong username or password", "auth");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, username);
                return new JSONObject().put("accesstoken", token);
            }
            case "auth.logout":
                tokens.remove(params.optString("accesstoken"));
                return "ok";
            case "common.log":
                logs.add(params);
                return "ok";
            case "common.updateVats": {
                JSONArray in = params.optJSONArray("vats");
                vats.clear();
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject vat = new JSONObject(in.getJSONObject(i).toString());
                    if (!vat.has("id")) {
                        vat.put("id", nextId++);
                    }
                    vats.add(vat);
                }
                return new JSONArray(vats);
            }
            case "common.getVats":
                return new JSONArray(vats);
            case "user.updateDetails": {
                JSONObject changes = params.optJSONObject("settings");
                for (java.util.Iterator<String> keys = changes == null ? null : changes.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    settings.put(key, changes.get(key));
                }
                return details(params);
            }
            case "user.getDetails":
                return details(params);
            case "shelf.updateShelf": {
                JSONObject shelf = params.optJSONObject("shelf");
                if (shelf == null) {
                    return error(3, "No shelf", "shelf");
                }
                int id = shelf.optInt("id", 0);
                if (id <= 0) {
                    id = nextId++;
                    shelf.put("id", id);
                }
                shelves.put(id, shelf);
                return shelf;
            }
            case "payment.checkout": {
                String code = "T" + (nextId++);
                JSONObject transaction = new JSONObject().put("transaction_code", code).put("amount", params.optString("amount"))
                        .put("currency", params.optString("currency", "EUR")).put("status", "successful");
                transactions.put(code, transaction);
                return new JSONObject().put("transaction_code", code).put("status", 1).put("transaction", transaction.toString());
            }
            case "payment.getTransactionStatus": {
                JSONObject transaction = transactions.get(params.optString("transaction_code"));
                if (transaction == null) {
                    return error(4, "Unknown transaction", "payment");
                }
                return new JSONObject().put("status", 1).put("transaction", transaction.toString());
            }
            default:
                return null;
        }
    }

    private JSONObject details(JSONObject params) throws JSONException {
        return new JSONObject().put("username", tokens.get(params.optString("accesstoken"))).put("settings", settings);
    }

    private static JSONObject error(int code, String message, String endpoint) throws JSONException {
        return new JSONObject().put("code", code).put("message", message)
                .put("data", new JSONObject().put("message", message).put("endpoint_name", endpoint));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
