package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the meter-shift API: on a free localhost port it takes POST /api/v1/shift with
 * the x-api-key it was started with (401 otherwise), a JSON body (gzip-compressed or plain)
 * holding quanetroType, shiftDataEncoding "Base64" and shiftData, and keeps each accepted shift
 * (200); a body it cannot read gets 400.
 */
public class MeterShiftApiStandIn {
    private final HttpServer server;
    private final String apiKey;
    private final List<JSONObject> shifts = new ArrayList<>();
    private int requests;

    public MeterShiftApiStandIn(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/shift", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<JSONObject> shifts() {
        return new ArrayList<>(shifts);
    }

    public synchronized int requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            requests++;
        }
        int status;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = "POST only";
        } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            status = 401;
            reply = "Invalid API key";
        } else {
            try {
                JSONObject shift = new JSONObject(new String(body(exchange.getRequestBody()), StandardCharsets.UTF_8));
                if (!"Base64".equals(shift.getString("shiftDataEncoding")) || shift.getString("quanetroType").isEmpty()) {
                    throw new IllegalArgumentException("unknown encoding or type");
                }
                Base64.getDecoder().decode(shift.getString("shiftData").replace("\r\n", ""));
                synchronized (this) {
                    shifts.add(shift);
                }
                status = 200;
                reply = "Shift stored";
            } catch (Exception e) {
                status = 400;
                reply = "Bad shift: " + e.getMessage();
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] body(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        byte[] data = buf.toByteArray();
        if (data.length > 2 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B) {
            return body(new GZIPInputStream(new ByteArrayInputStream(data)));
        }
        return data;
    }
}
