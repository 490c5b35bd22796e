package standin.dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the dispatch server (not available here): a small HTTP server on a free localhost
 * port that serves the endpoints the driver app calls under /DispatchApp/user,
 * /DispatchApp/dispatch, /DispatchApp/v2/zones and the auth server's node lookup
 * (/AdminService/v1/auth/user). It keeps its state in memory: driver accounts, sessions (cookie
 * "sid"), vehicles, shifts, the job queue and job states, offers, chat messages, the panic alarm
 * and passenger ratings, past shifts and their jobs and the dispatch account (balance = sum of its movements), company settings, text notices and an app update; for the cashier fare receipts, vouchers and e-tickets, for the dispatcher the
 * company's jobs and assignments, bus lines/runs/bookings, permits and report requests; the company's document service
 * (api_server: /api/v1/company/{id}/document/upload) keeps uploaded documents; the tracking receiver the login names
 * ("dtp-server", UDP on localhost) keeps the location reports. Errors are answered the way the app reads them: a "retcode" in the reply
 * (high 16 bits, e.g. 0x30000 wrong password) or HTTP 401 without a session.
 */
public class DispatchServerStandIn {

    public static final int RETCODE_WRONG_PASSWORD = 0x30000;
    public static final int RETCODE_UNKNOWN_JOB = 0x50000;
    /** A shift start without the inspection the company asks for ("inspections" "pre" in companyInfo). */
    public static final int RETCODE_INSPECTION_REQUIRED = 0x830000;

    /** A driver account: company, user name and password. */
    public static class Account {
        final String company;
        final String user;
        final String password;
        final int userId;
        /** The session's roles (flags; 2 dispatcher), changed by updateroles. */
        int roles;

        Account(String company, String user, String password, int userId) {
            this.company = company;
            this.user = user;
            this.password = password;
            this.userId = userId;
        }
    }

    private final HttpServer server;
    /** The tracking ("dtp") receiver the login names: location reports come as UDP datagrams. */
    private final DatagramSocket reportSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    /** The location reports received, each datagram's bytes (session id, sequence, payloads, MAC). */
    public final List<byte[]> locationReports = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<JsonObject2> vehicles = new ArrayList<>();
    private final Map<Long, JsonObject2> jobs = new HashMap<>();
    private final List<JsonObject2> messages = new ArrayList<>();
    /** Messages to the driver waiting to be fetched (the ping's mail queue names the newest; "message" hands one out). */
    private final List<JsonObject2> mail = new ArrayList<>();
    /** Voice clips on the chat file server (chat_server: POST /files, GET /files/{id}). */
    public final Map<String, byte[]> voiceClips = new HashMap<>();
    private final List<JsonObject2> ratings = new ArrayList<>();
    private final List<JsonObject2> offers = new ArrayList<>();
    private JsonObject2 alarm;
    private JsonObject2 shift;
    /** The driver's queue is open to more work while the current job clears ("clr", the queue's "active"). */
    private int clearing;
    private JsonObject2 away;
    private long nextId = 1000;
    private int sessionCounter = 0;
    /** Fare receipts sent (farereceipt), vouchers (code -> amount) and e-tickets (code -> amount) it knows. */
    public final List<JsonObject2> receipts = new ArrayList<>();
    public final Map<String, Long> vouchers = new HashMap<>();
    public final Map<String, Long> etickets = new HashMap<>();
    /** Driver reports asked for (reportemailrequest), permits (permits; a filed one turns status 0). */
    public final List<JsonObject2> reportRequests = new ArrayList<>();
    /** Mails relayed for the driver (relay-mail: recipient, subject, base64 attachments). */
    public final List<JsonObject2> relayMails = new ArrayList<>();
    public final List<JsonObject2> permits = new ArrayList<>();
    /** Documents uploaded to the document service (id -> the multipart part "document"). */
    public final Map<String, byte[]> documents = new HashMap<>();
    /** The driver's past shifts (recentvehicleshifts) and dispatch account movements (bank-account-transactions). */
    public final List<JsonObject2> workShifts = new ArrayList<>();
    public final List<JsonObject2> accountTransactions = new ArrayList<>();
    /** The jobs of each past shift, by its shift id (vehicleshiftsjobs). */
    public final Map<Integer, List<JsonObject2>> shiftJobs = new HashMap<>();
    /** The company's settings (login "info"), extras (companyextras) and the driver's data (login "driver_data"). */
    public final JsonObject2 companyInfo = new JsonObject2();
    public final JsonObject2 companyExtras = new JsonObject2();
    public final JsonObject2 driverData = new JsonObject2();
    /** Text notices waiting for the app to send as SMS (clientnotify: {phone_number, message: {body}}). */
    public final List<JsonObject2> textNotices = new ArrayList<>();
    /** A newer app build: when set, the login names its address (update_url) and the server serves it. */
    public byte[] updateApk;
    /** Company jobs waiting for dispatch (companyjobs) and their assignments (assignjob). */
    public final List<JsonObject2> companyJobs = new ArrayList<>();
    public final Map<Long, Integer> assignments = new HashMap<>();
    private long companyJobsTs = 1;
    /** The bus runs queued for the driver's vehicle (run ids; the queue's type 3 entries). */
    public final List<Integer> busRuns = new ArrayList<>();
    /** Bus data by request name: buslines, busline, busruns, bustimetable, busbookings replies. */
    public final Map<String, JsonObject2> busReplies = new HashMap<>();
    /** A presence check the next ping carries ({"id","deadline"}), and the confirmations received. */
    public JsonObject2 presence;
    public final List<JsonObject2> presenceConfirmations = new ArrayList<>();
    /** Every request path served, in order, for the tests to inspect. */
    public final List<String> requests = new ArrayList<>();
    /**
     * What a shift start carries beside the shift and the chosen vehicle ("vinfo"): the company's "app_config" (the meter's
     * "quanetro"), "payment_options" and the receipt template ("pos_receipt_template"); by default the meter settings, cash in
     * euros and a template.
     */
    public final JsonObject2 shiftStart = new JsonObject2("{\"app_config\":{\"quanetro\":{\"tariff_options\":{\"amount_unit\":1}}},"
            + "\"payment_options\":{\"currency\":\"EUR\",\"types\":{\"0\":{\"choice\":true}}},"
            + "\"pos_receipt_template\":{\"body\":\"Car {{vehicle.number}}\\nTotal {{formatted.total}}\\nPaid {{formatted.payment_type}}\"}}");
    /** The driver's permits block of the login reply (as the server sends it; null: none). */
    public JsonObject2 loginPermits = new JsonObject2();
    /** Customer accounts by id, as /dispatch/account answers them ({"account": {...}, "meta": {"require_signature": ...}}). */
    public final Map<Long, JsonObject2> customerAccounts = new HashMap<>();
    /** Card payments through dispatch by job ("cps": the state; "amount"), and signatures (id -> reference, signee, "document"). */
    public final Map<Long, JsonObject2> cardPayments = new HashMap<>();
    public final Map<String, JsonObject2> signatures = new HashMap<>();
    /** The driver's shift block (shiftstartinfo "shift_block": {"reason": code}); null: none. */
    public JsonObject2 shiftBlock;
    /** The vehicles queued in each zone (zone id -> vehicle ids, first in line first): zonequeuesummary, zonequeuedelta. */
    public final Map<Integer, List<Integer>> zoneQueues = new HashMap<>();

    public DispatchServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public DispatchServerStandIn start() {
        server.start();
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!reportSocket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    reportSocket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                synchronized (this) {
                    locationReports.add(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            }
        }, "dtp-receiver");
        receiver.setDaemon(true);
        receiver.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        reportSocket.close();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getHost() {
        return server.getAddress().getHostString();
    }

    public synchronized DispatchServerStandIn addAccount(String company, String user, String password) {
        accounts.add(new Account(company, user, password, accounts.size() + 1));
        return this;
    }

    public synchronized DispatchServerStandIn addVehicle(int id, String number, String name) {
        vehicles.add(new JsonObject2(Map.of("id", id, "number", number, "name", name, "callsign", number)));
        return this;
    }

    /** Queues a job for the driver's vehicle; returns its id. */
    public synchronized long addJob(String from, String to) {
        long id = nextId++;
        JsonObject2 job = new JsonObject2(Map.of("id", id, "from", from, "to", to, "status", 2))
                .put("details", new JsonObject2().put("from_name", from).put("to_name", to));
        jobs.put(id, job);
        return id;
    }

    /** Offers a job to the driver; returns the offer id. */
    public synchronized long addOffer(String from, String to) {
        long jobId = addJob(from, to);
        // an offer is a job flagged 32 (only offered) with an expiry a minute ahead
        jobs.get(jobId).put("flags", 32).put("fare", new JsonObject2().put("expires", System.currentTimeMillis() + 60000))
                .put("ctids", new JsonArray2()).put("cutids", new JsonArray2()); // the vehicle and driver tags it asks for: none
        JsonObject2 offer = new JsonObject2(Map.of("id", jobId, "job_id", jobId));
        offers.add(offer);
        return jobId;
    }

    /** Dispatch writes to the driver ("im": text, sender, type, priority, reply_type); returns the message id. */
    public synchronized long queueMail(JsonObject2 im) {
        mail.add(im.put("id", nextId).put("ts", System.currentTimeMillis()));
        return nextId++;
    }

    public synchronized JsonObject2 getJob(long id) {
        return jobs.get(id);
    }

    public synchronized JsonObject2 getAlarm() {
        return alarm;
    }

    public synchronized JsonObject2 getShift() {
        return shift;
    }

    public synchronized List<JsonObject2> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<JsonObject2> getRatings() {
        return new ArrayList<>(ratings);
    }

    private static final String UPDATE_PATH = "/DispatchApp/update/dispatch_app.apk";

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] apk = path.startsWith("/files/") ? voiceClips.get(path.substring(7)) : updateApk;
        if ((path.equals(UPDATE_PATH) || path.startsWith("/files/")) && apk != null) {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(apk);
            }
            return;
        }
        if (path.startsWith("/api/v1/company/") && path.endsWith("/document/upload")) {
            upload(exchange, "document", documents);
            return;
        }
        if (path.equals("/files")) {
            upload(exchange, "file", voiceClips);
            return;
        }
        if (path.startsWith("/api/v1/company/") && path.contains("/signature/")) {
            signature(exchange, path);
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject2 body = new JsonObject2();
        if ("POST".equals(exchange.getRequestMethod())) {
            String text = readAll(exchange.getRequestBody());
            if (text.trim().startsWith("{")) {
                body = new JsonObject2(text);
            }
        }
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!body.has(e.getKey())) {
                body.put(e.getKey(), e.getValue());
            }
        }
        int status = 200;
        JsonObject2 reply;
        synchronized (this) {
            requests.add(path);
            try {
                Account account = sessionOf(exchange);
                if (path.startsWith("/AdminService/v1/auth/user")) {
                    reply = authLookup(body);
                    if (reply.has("retcode")) status = 401; // an unknown company is refused
                } else if (path.equals("/DispatchApp/user") || path.equals("/DispatchApp/user/")) {
                    reply = new JsonObject2().put("status", "ok").put("ts", System.currentTimeMillis());
                } else if (path.startsWith("/DispatchApp/user/")) {
                    String name = path.substring("/DispatchApp/user/".length());
                    if (name.equals("devicelogin")) {
                        reply = login(exchange, body);
                    } else if (account == null) {
                        status = 401;
                        reply = new JsonObject2().put("message", "no session");
                    } else {
                        reply = user(exchange, name, account, body);
                    }
                } else if (path.startsWith("/DispatchApp/dispatch/") || path.startsWith("/DispatchApp/v2/zones/")) {
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    if (account == null) {
                        status = 401;
                        reply = new JsonObject2().put("message", "no session");
                    } else {
                        reply = dispatch(name, account, body);
                    }
                } else {
                    status = 404;
                    reply = new JsonObject2().put("message", "unknown path " + path);
                }
            } catch (JsonException e) {
                status = 400;
                reply = new JsonObject2().put("message", e.getMessage());
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Keeps the upload's part (a document, a voice clip) under a new id in its store, with a service token (bearer) only. */
    private void upload(HttpExchange exchange, String name, Map<String, byte[]> store) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"" + name + "\"");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0], start);
        int status = 200;
        JsonObject2 reply = new JsonObject2();
        synchronized (this) {
            requests.add(exchange.getRequestURI().getPath());
            if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
                status = 401;
            } else if (part < 0 || end < 0) {
                status = 400;
            } else {
                String id = UUID.randomUUID().toString();
                store.put(id, java.util.Arrays.copyOfRange(body, start, end));
                reply = name.equals("file") ? reply.put("metadata", new JsonObject2().put("id", id)) : reply.put("document", new JsonObject2().put("_id", id));
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Account sessionOf(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid")) {
                    Account account = sessions.get(kv[1]);
                    if (account != null) return account;
                }
            }
        }
        return null;
    }

    private Account find(String company, String user, String email, String password) {
        for (Account a : accounts) {
            boolean who = email != null ? email.equals(a.user) : (a.company.equalsIgnoreCase(company) && a.user.equals(user));
            if (who && a.password.equals(password)) return a;
        }
        return null;
    }

    private JsonObject2 authLookup(JsonObject2 body) {
        String company = body.optString("company");
        for (Account a : accounts) {
            if (a.company.equalsIgnoreCase(company)) {
                return new JsonObject2().put("domain", getHost() + ":" + getPort()).put("alt_domains", new JsonArray2());
            }
        }
        return new JsonObject2().put("retcode", RETCODE_WRONG_PASSWORD).put("message", "Unknown company");
    }

    private JsonObject2 login(HttpExchange exchange, JsonObject2 body) {
        Account account;
        if (body.has("token")) {
            account = sessions.get(body.getString("token"));
        } else {
            account = find(body.optString("company"), body.optString("user"), body.optString("email", null), body.optString("pwd"));
        }
        if (account == null) {
            return new JsonObject2().put("retcode", RETCODE_WRONG_PASSWORD).put("message", "Wrong email or password");
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, account);
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        int sessionId = ++sessionCounter;
        JsonObject2 session = new JsonObject2()
                .put("id", sessionId).put("company_id", 1).put("user_id", account.userId)
                .put("driver_id", account.userId).put("sid", sid).put("flags", account.roles)
                .put("subscribed", companyExtras.has("zones") ? 1 : 0); // a company with zones subscribes its drivers to the zone queues
        JsonObject2 reply = new JsonObject2();
        if (updateApk != null) reply.put("update_url", "http://" + getHost() + ":" + getPort() + UPDATE_PATH);
        reply.put("dtp-server", getHost() + ":" + reportSocket.getLocalPort());
        // extflags 2048: the company announces card pay changes through the job list (a job flagged pending)
        return reply.put("ts", System.currentTimeMillis()).put("session", session)
                .put("info", new JsonObject2().put("name", account.company).put("show_driver_dashboard", 1).put("extflags", 2048).put("api_server", "http://" + getHost() + ":" + getPort()).put("chat_server", "http://" + getHost() + ":" + getPort())
                        .put("driver_web_origin", "http://" + getHost() + ":" + getPort()).merge(companyInfo))
                .put("driver_data", new JsonObject2().merge(driverData)).put("account_status", accountStatus()).put("permits", loginPermits);
    }

    private JsonObject2 user(HttpExchange exchange, String name, Account account, JsonObject2 body) {
        long now = System.currentTimeMillis();
        switch (name) {
            case "ping":
                JsonObject2 queue = new JsonObject2().put("queued", 0).put("last", new JsonObject2().put("queued_ts", 0));
                JsonObject2 last = mail.isEmpty() ? new JsonObject2().put("queued_ts", 0) : new JsonObject2().put("queued_ts", mail.get(mail.size() - 1).optLong("ts")).put("id", mail.get(mail.size() - 1).optLong("id"));
                JsonObject2 pong = new JsonObject2().put("ts", now).put("msg_stats", new JsonObject2().put("datagram", queue).put("mail", new JsonObject2().put("queued", mail.size()).put("last", last)));
                if (presence != null) {
                    pong.put("presence", presence);
                    presence = null;
                }
                return pong;
            case "logout":
                sessions.values().removeIf(a -> a == account);
                return new JsonObject2().put("ts", now);
            case "mydriverinfo":
            case "myuserinfo": // read by dispatcher mode too: the company's area ("tags" "bounds") and the user's data ("dpidx": the dispatch areas it sees)
                return new JsonObject2().put("user", new JsonObject2().put("id", account.userId).put("label", account.user)
                        .put("first_name", account.user).put("last_name", "")).put("ops", new JsonArray2())
                        .put("company", new JsonObject2().put("info", new JsonObject2().put("name", account.company).put("tags", companyTags())))
                        .put("data", new JsonObject2().merge(driverData));
            case "mycompanyinfo":
                return new JsonObject2().put("info", new JsonObject2().put("name", account.company));
            case "shiftstartinfo":
                return new JsonObject2().put("ts", now).put("shift_block", shiftBlock);
            case "permits":
                return new JsonObject2().put("permits", new JsonArray2(permits));
            case "permit": {
                for (JsonObject2 permit : permits) {
                    if (permit.optInt("usage_id") == body.optInt("usage_id")) permit.put("status", 0).put("document_id", body.optString("document_id"));
                }
                return new JsonObject2().put("ts", now).put("result", 0);
            }
            case "bank-account":
                return new JsonObject2().put("ts", now).put("account_status", accountStatus());
            case "bank-account-transactions":
                return new JsonObject2().put("ts", now).put("transactions", new JsonArray2(accountTransactions));
            case "reportemailrequest":
                reportRequests.add(body);
                return new JsonObject2().put("ts", now);
            case "jwt": {
                // a token for the named service (sub), valid an hour: header.payload.signature, base64
                String payload = new JsonObject2().put("sub", body.optString("sub")).put("exp", now / 1000 + 3600).toString();
                return new JsonObject2().put("ts", now).put("token", "e30=." + java.util.Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln");
            }
            case "relay-mail":
                relayMails.add(body);
                return new JsonObject2().put("ts", now);
            case "updateroles": // the roles under the mask take the asked values
                account.roles = (account.roles & ~body.optInt("mask")) | (body.optInt("roles") & body.optInt("mask"));
                return new JsonObject2().put("ts", now).put("roles", account.roles);
            default:
                return new JsonObject2().put("ts", now);
        }
    }

    private JsonObject2 dispatch(String name, Account account, JsonObject2 body) {
        long now = System.currentTimeMillis();
        switch (name) {
            case "availablevehicleinfos":
                return new JsonObject2().put("ts", now).put("vehicleinfos", new JsonArray2(vehicles));
            case "companyextras":
                return new JsonObject2().put("ts", now).put("vinfos", new JsonArray2(vehicles)).merge(companyExtras);
            case "startshift":
                JsonObject2 inspections = companyInfo.optJSONObject("inspections");
                if (inspections != null && inspections.has("pre") && !body.has("inspection")) {
                    return new JsonObject2().put("retcode", RETCODE_INSPECTION_REQUIRED).put("message", "Inspection required");
                }
                shift = new JsonObject2().put("vid", body.optInt("vid")).put("start", now / 1000).put("user_id", account.userId);
                // cflg: the vehicle's scopes; a taxi's take street jobs on its taximeter (1)
                JsonObject2 started = queueReply(now).put("shift", shift).put("cflg", 1).put("inspection", body.optJSONObject("inspection"));
                for (JsonObject2 v : vehicles) if (v.optInt("id") == body.optInt("vid")) started.put("vinfo", v);
                return started.merge(shiftStart);
            case "endshift":
                shift = null;
                return queueReply(now);
            case "setjobclearing":
                clearing = body.optInt("clr");
                return queueReply(now);
            case "scheduledaway": // the driver is away from now for the duration asked (s): the queue's away entry
                away = new JsonObject2().put("type", 2).put("id", nextId++).put("state", 1).put("time", now).put("duration", body.getJSONObject("away").optInt("duration"));
                return queueReply(now);
            case "refreshjobqueue":
            case "awaystate":
                return queueReply(now);
            case "jobstate":
            case "rejectjob":
            case "canceljob":
            case "jobfinished": {
                JsonObject2 finish = body.optJSONObject("job_finish"); // jobfinished names the job inside its report
                long id = body.optLong("job_id", body.optLong("id", body.optLong("jobid", finish != null ? finish.optLong("job_id") : 0)));
                JsonObject2 job = jobs.get(id);
                if (job == null && name.equals("canceljob")) { // a dispatcher cancels a company job
                    job = companyJob(id);
                    companyJobsTs = now;
                }
                if (job == null) {
                    return new JsonObject2().put("retcode", RETCODE_UNKNOWN_JOB).put("message", "Unknown job");
                }
                job.put("status", name.equals("jobstate") ? body.optInt("status", body.optInt("state")) : name.equals("jobfinished") ? 64 : -1);
                if (job.optInt("status") > 0 && job.optInt("status") <= 3) job.put("stage", job.optInt("status")); // the step reached: call-out, waiting, on board
                return queueReply(now);
            }
            case "updatejob": { // the driver's edit of a job (its destination): the job keeps the new details
                JsonObject2 edited = body.optJSONObject("job");
                JsonObject2 job = edited != null ? jobs.get(edited.optLong("id")) : null;
                if (job == null) return new JsonObject2().put("retcode", RETCODE_UNKNOWN_JOB).put("message", "Unknown job");
                job.put("details", edited.getObject("details"));
                return queueReply(now);
            }
            case "hailedjob": {
                // a street job the driver starts: the server gives it an id and queues it for the driver
                JsonObject2 hailed = body.optJSONObject("job");
                long id = nextId++;
                jobs.put(id, (hailed != null ? hailed : new JsonObject2()).put("id", id));
                return queueReply(now);
            }
            case "acceptoffer":
            case "declineoffer": {
                long id = body.optLong("offerid", body.optLong("id", body.optLong("offer_id")));
                offers.removeIf(o -> o.optLong("id") == id);
                if (name.equals("declineoffer")) jobs.remove(id);
                else if (jobs.containsKey(id)) jobs.get(id).put("flags", 0);
                return queueReply(now);
            }
            case "joboffer":
                for (JsonObject2 o : offers) {
                    if (o.optLong("id") == body.optLong("id", body.optLong("offer_id"))) {
                        return new JsonObject2().put("ts", now).put("offer", o).put("job", jobs.get(o.optLong("job_id")));
                    }
                }
                return new JsonObject2().put("retcode", RETCODE_UNKNOWN_JOB);
            case "setalarm": {
                JsonObject2 a = body.optJSONObject("alarm");
                if (a == null) a = new JsonObject2();
                if (a.optLong("id") == 0) a.put("id", nextId++);
                alarm = a;
                return new JsonObject2().put("ts", now).put("alarm", a);
            }
            case "sendmessage": {
                JsonObject2 im = body.optJSONObject("im");
                if (im == null) im = new JsonObject2();
                im.put("id", nextId++);
                messages.add(im);
                return new JsonObject2().put("ts", now).put("id", im.getLong("id"));
            }
            case "message":
                for (JsonObject2 im : mail) {
                    if (String.valueOf(im.optLong("id")).equals(body.optString("msgid"))) {
                        mail.remove(im);
                        return new JsonObject2().put("ts", now).put("im", im);
                    }
                }
                return new JsonObject2().put("ts", now);
            case "rating":
            case "postrating":
                ratings.add(body);
                return new JsonObject2().put("ts", now);
            case "confirmpresence":
                presenceConfirmations.add(body);
                return new JsonObject2().put("ts", now);
            case "farereceipt":
                receipts.add(body.optJSONObject("fare_receipt"));
                return new JsonObject2().put("ts", now);
            case "verifyvoucher": {
                JsonObject2 request = body.optJSONObject("verify_request");
                String code = request != null ? request.optString("code") : body.optString("code");
                Long amount = vouchers.get(code);
                if (amount == null) return new JsonObject2().put("ts", now).put("result", 1);
                return new JsonObject2().put("ts", now).put("result", 0)
                        .put("voucher", new JsonObject2().put("id", Math.abs(code.hashCode())).put("code", code));
            }
            case "consumevoucher": {
                JsonObject2 request = body.optJSONObject("consume_request");
                for (Map.Entry<String, Long> v : vouchers.entrySet()) {
                    if (request != null && Math.abs(v.getKey().hashCode()) == request.optLong("voucher_id")) {
                        long amount = Math.min(v.getValue(), request.optLong("amount"));
                        vouchers.remove(v.getKey());
                        return new JsonObject2().put("ts", now).put("result", 0).put("amount", amount).put("code", v.getKey());
                    }
                }
                return new JsonObject2().put("ts", now).put("result", 2);
            }
            case "consume-eticket": {
                JsonObject2 request = body.optJSONObject("consume_request");
                Long amount = request != null ? etickets.remove(request.optString("ticket_code")) : null;
                if (amount == null) return new JsonObject2().put("ts", now).put("result", "invalid");
                return new JsonObject2().put("ts", now).put("result", "ok").put("amount", Math.min(amount, request.optLong("amount")));
            }
            case "job": {
                // a booking: the server gives it an id and keeps it among the company's jobs waiting for dispatch
                JsonObject2 booked = body.optJSONObject("job");
                long id = nextId++;
                companyJobs.add((booked != null ? booked : new JsonObject2()).put("id", id));
                companyJobsTs = now;
                return new JsonObject2().put("ts", now).put("job_id", id);
            }
            case "companystate": // jcts: when the company's jobs last changed
                return new JsonObject2().put("ts", now).put("jcts", companyJobsTs).put("vinfos", new JsonArray2(vehicles));
            case "companyjobs":
                return new JsonObject2().put("ts", now).put("uts", now).put("jobs", new JsonArray2(companyJobs));
            case "assignjob": { // the company job is no longer waiting (dispatch state 1: assigned)
                assignments.put(body.optLong("jobid"), body.optInt("vehicleid"));
                JsonObject2 assigned = companyJob(body.optLong("jobid"));
                if (assigned != null) assigned.put("dispatch_state", 1);
                companyJobsTs = now;
                return new JsonObject2().put("ts", now);
            }
            case "buslines":
            case "busline":
            case "busruns":
            case "bustimetable":
            case "busbookings":
                return busReplies.containsKey(name) ? busReplies.get(name) : new JsonObject2().put("ts", now);
            case "clientnotify": {
                JsonArray2 sms = new JsonArray2(textNotices);
                textNotices.clear();
                return new JsonObject2().put("ts", now).put("sms", sms);
            }
            case "recentvehicleshifts":
                return new JsonObject2().put("ts", now).put("work_shifts", new JsonArray2(workShifts));
            case "vehicleshiftsjobs":
                return new JsonObject2().put("ts", now).put("jobs", new JsonArray2(shiftJobs.getOrDefault(body.optInt("shift_id"), List.of())));
            case "zonequeuesummary": {
                // per zone: [zone id, vehicles queued, busy, waiting since, queued jobs, pending jobs]
                JsonArray2 zsm = new JsonArray2();
                for (Map.Entry<Integer, List<Integer>> zone : zoneQueues.entrySet()) {
                    zsm.put(new JsonArray2().put(zone.getKey()).put(zone.getValue().size()).put(0).put(now).put(0).put(0));
                }
                return new JsonObject2().put("ts", now).put("zsm", zsm).put("zft", new JsonArray2()); // zft: reservations, none
            }
            case "zonequeuedelta": {
                // always the whole queue: every vehicle in line ("inq": id, seconds waited, seats)
                JsonArray2 inq = new JsonArray2();
                for (int vid : zoneQueues.getOrDefault(body.optInt("zid"), new ArrayList<>())) {
                    inq.put(new JsonObject2().put("vid", vid).put("ws", 60).put("vs", 4));
                }
                return new JsonObject2().put("ts", now).put("inq", inq).put("oq", new JsonArray2()).put("lft", new JsonArray2());
            }
            case "account": {
                JsonObject2 customer = customerAccounts.get(body.optLong("id"));
                return customer != null ? new JsonObject2().put("ts", now).merge(customer) : new JsonObject2().put("retcode", 0x20000).put("message", "No such account");
            }
            case "requestcardpayment":
                cardPayments.put(body.optLong("job_id"), new JsonObject2().put("amount", body.optLong("amount"))
                        .put("cps", new JsonObject2().put("job_id", body.optLong("job_id")).put("driver_id", account.userId).put("company_id", 1).put("status", 2)));
                return cardPayState(body.optLong("job_id"), now);
            case "cardpaystate":
                return cardPayState(body.optLong("job_id"), now);
            case "cancelcardpayment": { // too late once the passenger has approved (5 on): answers the state
                JsonObject2 pay = cardPayments.get(body.optLong("job_id"));
                if (pay != null && pay.getObject("cps").optInt("status") < 5) pay.getObject("cps").put("status", 0);
                return cardPayState(body.optLong("job_id"), now);
            }
            case "zone-history":
                return new JsonObject2().put("ts", now).put("changes", new JsonArray2());
            default:
                return new JsonObject2().put("ts", now);
        }
    }

    /** The company's tags: its area, the box around its zones' boundaries (microdegrees, lon then lat); a company with no zones has none. */
    private JsonObject2 companyTags() {
        JsonArray2 zones = companyExtras.optJSONArray("zones");
        if (zones == null) return new JsonObject2();
        double[] box = {90, 180, -90, -180}; // min lat, min lon, max lat, max lon
        for (int i = 0; i < zones.length(); i++) {
            JsonArray2 boundary = zones.getJSONObject(i).getJSONArray("boundary");
            for (int k = 0; k + 1 < boundary.length(); k += 2) {
                double lon = boundary.getDouble(k) / 1e6, lat = boundary.getDouble(k + 1) / 1e6;
                box = new double[] {Math.min(box[0], lat), Math.min(box[1], lon), Math.max(box[2], lat), Math.max(box[3], lon)};
            }
        }
        return new JsonObject2().put("bounds", new JsonObject2().put("min", new JsonObject2().put("lat", box[0]).put("lon", box[1]))
                .put("max", new JsonObject2().put("lat", box[2]).put("lon", box[3])));
    }

    private JsonObject2 companyJob(long id) {
        for (JsonObject2 job : companyJobs) if (job.optLong("id") == id) return job;
        return null;
    }

    /**
     * The passenger approves the job's card payment on the phone and the charge goes through (8): the job is flagged
     * pending (32) in the job list until the app has read its card payment's state.
     */
    public synchronized void passengerPays(long jobId) {
        cardPayments.get(jobId).getObject("cps").put("status", 8);
        jobs.get(jobId).put("flags", jobs.get(jobId).optInt("flags") | 32);
    }

    /** A job's card payment state ("cps", a newer timestamp each reply), with its receipt once charged (8); the job is no longer pending. */
    private JsonObject2 cardPayState(long jobId, long now) {
        JsonObject2 pay = cardPayments.get(jobId);
        if (pay == null) return new JsonObject2().put("ts", now);
        if (jobs.containsKey(jobId)) jobs.get(jobId).put("flags", jobs.get(jobId).optInt("flags") & ~32);
        JsonObject2 cps = pay.getObject("cps");
        cps.put("timestamp", Math.max(now, cps.optLong("timestamp") + 1));
        String token = "cp-" + jobId;
        JsonObject2 reply = new JsonObject2().put("ts", now).put("cps", cps).put("token", token);
        if (cps.optInt("status") == 8) {
            JsonObject2 options = shiftStart.optJSONObject("payment_options");
            reply.put("receipt", new JsonObject2().put("job_id", jobId).put("driver_id", cps.optInt("driver_id")).put("token", token)
                    .put("company_details", new JsonObject2().put("id", 1))
                    .put("charge_details", new JsonObject2().put("base_amount", pay.optLong("amount")).put("extra_amount", 0)
                            .put("total_amount", pay.optLong("amount")).put("masked_card", "**** 4242")
                            .put("currency", options != null ? options.optString("currency", "EUR") : "EUR")));
        }
        return reply;
    }

    /**
     * The signature service (bearer token): prepare (parts "reference", "signee") opens a signature and answers its id and
     * the token its upload uses; /signature/{id}/document keeps the part "document" and answers its file reference's hash.
     */
    private void signature(HttpExchange exchange, String path) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        int status = 200;
        JsonObject2 reply = new JsonObject2();
        synchronized (this) {
            requests.add(path);
            String id = path.replaceAll(".*/signature/([^/]*)/document$", "$1");
            if (path.endsWith("/signature/prepare") && auth.startsWith("Bearer ")) {
                id = UUID.randomUUID().toString();
                signatures.put(id, new JsonObject2().put("reference", new String(part(body, boundary, "reference"), StandardCharsets.UTF_8))
                        .put("signee", new String(part(body, boundary, "signee"), StandardCharsets.UTF_8)));
                reply.put("signature", new JsonObject2().put("_id", id)).put("token", "sig-" + id);
            } else if (signatures.containsKey(id) && auth.equals("Bearer sig-" + id) && part(body, boundary, "document").length > 0) {
                byte[] png = part(body, boundary, "document");
                signatures.get(id).put("document", java.util.Base64.getEncoder().encodeToString(png));
                reply.put("metadata", new JsonObject2().put("fileref_hash", Integer.toHexString(java.util.Arrays.hashCode(png))));
            } else {
                status = 401;
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The content of a multipart body's part [name] (empty when it has none). */
    private static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"" + name + "\"");
        if (part < 0) return new byte[0];
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return end < 0 ? new byte[0] : java.util.Arrays.copyOfRange(body, start, end);
    }

    private JsonObject2 queueReply(long now) {
        JsonArray2 list = new JsonArray2();
        JsonArray2 entries = new JsonArray2();
        for (JsonObject2 job : jobs.values()) {
            if (job.optInt("status") >= 0 && job.optInt("status") != 64) list.put(job);
            // the driver's queue: assigned jobs, offers aside
            if (job.optInt("status") >= 0 && job.optInt("status") < 64 && offers.stream().noneMatch(o -> o.optLong("job_id") == job.optLong("id"))) {
                entries.put(new JsonObject2().put("type", 1).put("job_id", job.optLong("id")));
            }
        }
        if (away != null && now < away.optLong("time") + away.optInt("duration") * 1000L) entries.put(away);
        for (int run : busRuns) entries.put(new JsonObject2().put("type", 3).put("id", run).put("run_id", run));
        return new JsonObject2().put("ts", now).put("jobs", list).put("jlist", new JsonObject2().put("entries", entries).put("active", clearing)
                .put("shift_type", shift != null ? shift.optInt("vid") : 0)); // shift_type: the shift's vehicle
    }

    /** The account's balance is the sum of its movements (thousandths); below zero it is overdrawn. */
    private JsonObject2 accountStatus() {
        long balance = 0;
        for (JsonObject2 t : accountTransactions) balance += t.optLong("amount");
        return new JsonObject2().put("status", balance < 0 ? "overdraw" : "ok")
                .put("account", new JsonObject2().put("currency", "EUR").put("balance", balance));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }
}
