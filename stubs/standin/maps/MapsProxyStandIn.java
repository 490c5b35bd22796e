package standin.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import json.JsonArray2;
import json.JsonObject2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the company's maps proxy (setting "maps_proxy_server" in the login's company info;
 * the proxy is not available here): a small HTTP server on a free localhost port answering the
 * app's lookups from an in-memory list of places. GET /geocode?address=.. gives the place with that
 * id (a picked suggestion's details), else the places whose address contains the text (the
 * autocomplete); GET /reverse?lat=..&lon=.. gives the place nearest to the point.
 */
public class MapsProxyStandIn {
    private final HttpServer server;
    private final List<JsonObject2> places = new ArrayList<>();
    /** Every lookup served (path and query), in order. */
    public final List<String> requests = new ArrayList<>();

    public MapsProxyStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public MapsProxyStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public synchronized MapsProxyStandIn addPlace(String id, String address, double lat, double lng) {
        places.add(new JsonObject2().put("place_id", id).put("formatted_address", address)
                .put("short_formatted_address", address).put("location", new JsonObject2().put("lat", lat).put("lng", lng)));
        return this;
    }

    private synchronized JsonArray2 lookup(String path, Map<String, String> query) {
        requests.add(path + "?" + query);
        JsonArray2 results = new JsonArray2();
        if (path.equals("/geocode")) {
            String text = query.getOrDefault("address", "").toLowerCase(Locale.ROOT);
            for (JsonObject2 place : places) {
                if (place.optString("place_id").equalsIgnoreCase(text)) return results.put(place);
            }
            for (JsonObject2 place : places) {
                if (!text.isEmpty() && place.optString("formatted_address").toLowerCase(Locale.ROOT).contains(text)) results.put(place);
            }
        } else if (path.equals("/reverse")) {
            double lat = Double.parseDouble(query.getOrDefault("lat", "0"));
            double lon = Double.parseDouble(query.getOrDefault("lon", "0"));
            JsonObject2 nearest = null;
            double best = Double.MAX_VALUE;
            for (JsonObject2 place : places) {
                JsonObject2 at = place.optJSONObject("location");
                double d = Math.hypot(at.optDouble("lat", 0) - lat, at.optDouble("lng", 0) - lon);
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            }
            if (nearest != null) results.put(nearest);
        }
        return results;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] kv = part.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        byte[] out = new JsonObject2().put("results", lookup(exchange.getRequestURI().getPath(), query)).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
