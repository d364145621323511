// Stand-in for the company's backend (and its cloud storage), used for runs and tests only.
//
// It serves, on 127.0.0.1, the same paths the app calls on https://sync.backend.example and on the
// storage hosts (which one setting in the app rewrites to http://127.0.0.1:<port>):
//   /api/call-service/mobile/...      Bearer-token calls (missing or unknown token -> HTTP 401)
//   /api/noauth-service/noAuth/...    no auth; never answers 401/403
//   /b2api/v2/b2_authorize_account, /b2api/v2/b2_get_upload_url, /b2api/v2/b2_upload_file/<bucketId>/<n>
//   GET|HEAD /file/<bucket>/<name...> downloads of uploaded files
//
// THE ONLY INVENTED PATH is the token call (the app has no login/token URL; its AuthUtils gets
// its token here):
//   POST /api/noauth-service/noAuth/token     form or JSON
//     companyCode (optional; refused if unknown), mobile (optional)   -> a new access + refresh token
//     refreshToken                                                    -> a new access token
//   answer {"errorCode":"-1","message":..,"data":{"accessToken","refreshToken","tokenType":"Bearer","expiresIn"}}
//   an unknown refresh token or company code -> HTTP 400, errorCode "0".
//
// Answers use the app's envelope {errorCode, message, data} (errorCode a string: "-1" ok, "0"
// failure, "2" SIM not connected, "4" number bound to another device, "8" lead does not exist);
// business errors are HTTP 400 with the envelope. All answers are computed from what the server
// was sent and from stubs/server/data.json (companies, employees, lead statuses, tags, exclude
// numbers; path from system property standin.data).
//
// LICENCE RULE: it never grants anything. Device add and subscription detail report a window that
// is already over (30 days before the device's first registration up to 1 day before it), lead and
// call-recording availability answer false / not enabled, isDownloadReport is false. There is no
// switch to change that: tests write valid windows into the app's own database.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.Store.CallLog;
import server.Store.Company;
import server.Store.Device;
import server.Store.Employee;
import server.Store.Lead;
import server.Store.Note;
import server.Store.Received;
import server.Store.StoredFile;

public final class BackendServer {

    static final String CALL = "/api/call-service/mobile/";
    static final String NOAUTH = "/api/noauth-service/noAuth/";
    static final String B2 = "/b2api/v2/";
    public static final String BUCKET_ID = "5f1c0a7e9b2d4c3e8a6f0b17";
    public static final String BUCKET_NAME = "audios";

    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    static final DateTimeFormatter CALLBACK = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;

    private BackendServer(HttpServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
    }

    // ================================================================= start / stop / test API

    /** Starts on 127.0.0.1:port (0 = any free port), reading the data file from standin.data. */
    public static BackendServer start(int port) {
        return start(port, Path.of(System.getProperty("standin.data", "stubs/server/data.json")));
    }

    public static BackendServer start(int port, Path dataFile) {
        Store store = Store.load(dataFile);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-backend");
                t.setDaemon(true);
                return t;
            });
            BackendServer s = new BackendServer(http, pool, store);
            http.createContext("/", s::handle);
            http.setExecutor(pool);
            http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8089);
        BackendServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in backend listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Everything the server holds and received (devices, call logs, leads, notes, files, requests). */
    public Store state() { return store; }

    public List<Received> requests() { return store.requests(); }

    public void clearRequests() {
        synchronized (store) { store.requests.clear(); }
    }

    /** Waits until a request whose path ends with pathSuffix has been answered; the latest, or null. */
    public Received awaitRequest(String pathSuffix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (store) {
            while (true) {
                for (int i = store.requests.size() - 1; i >= 0; i--)
                    if (store.requests.get(i).path.endsWith(pathSuffix)) return store.requests.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                store.wait(left);
            }
        }
    }

    /** Invalidates every access token handed out (refresh tokens stay valid). */
    public void revokeTokens() {
        synchronized (store) { store.accessTokens.clear(); }
    }

    /** Invalidates every storage account and upload token handed out. */
    public void revokeStorageTokens() {
        synchronized (store) {
            store.storageAccountTokens.clear();
            store.uploadTokens.clear();
        }
    }

    /** Storage quota in bytes per company (default 2 GB). */
    public void setStorageQuota(long bytes) {
        synchronized (store) { store.storageQuota = bytes; }
    }

    /** Registers (connects) a SIM for a known company as device/add would, without a request. */
    public Device registerDevice(String companyCode, String mobile, String userName) {
        synchronized (store) {
            Company c = store.company(companyCode);
            if (c == null) throw new IllegalArgumentException("unknown company code " + companyCode);
            Device d = store.device(c, mobile);
            if (d == null) d = newDevice(c, mobile);
            d.userName = userName;
            d.connected = true;
            d.lastAddedAt = Instant.now();
            return d;
        }
    }

    /** Disconnects a SIM as the company's admin would; its calls then get errorCode "2". */
    public void disconnectDevice(String companyCode, String mobile) {
        synchronized (store) {
            Device d = store.device(store.company(companyCode), mobile);
            if (d != null) d.connected = false;
        }
    }

    /** Adds a lead as the company's web panel would; fields as in save/leadData. Returns its id. */
    public long addLead(String companyCode, Map<String, Object> fields) {
        synchronized (store) {
            Company c = store.company(companyCode);
            if (c == null) throw new IllegalArgumentException("unknown company code " + companyCode);
            JsonObject b = GSON.toJsonTree(fields).getAsJsonObject();
            return saveLead(c, null, b).id;
        }
    }

    /** Soft-deletes a lead as the web panel would. */
    public void deleteLead(long id) {
        synchronized (store) {
            Lead l = store.lead(id);
            if (l != null) { l.deleted = true; l.modifiedDate = Instant.now(); }
        }
    }

    /** Hands out an access token as the token call would (for tests calling endpoints directly). */
    public String issueToken(String companyCode) {
        synchronized (store) {
            String t = "at_" + UUID.randomUUID();
            store.accessTokens.put(t, companyCode == null ? "" : companyCode);
            return t;
        }
    }

    // ================================================================= HTTP plumbing

    /** A refusal: the app's envelope, or (b2) B2's own error format {status, code, message}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final JsonElement data;
        final boolean b2;

        ApiError(int status, String code, String message, JsonElement data) { this(status, code, message, data, false); }

        ApiError(int status, String code, String message, JsonElement data, boolean b2) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data;
            this.b2 = b2;
        }
    }

    static ApiError b2Error(int status, String code, String message) { return new ApiError(status, code, message, null, true); }

    static ApiError fail(String message) { return new ApiError(400, "0", message, JsonNull.INSTANCE); }

    static final class Req {
        String method, path, query, contentType;
        byte[] body;
        JsonElement json;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();

        String p(String k) {
            String v = params.get(k);
            return v == null ? "" : v.trim();
        }

        String header(String k) {
            String v = headers.get(k.toLowerCase(Locale.ROOT));
            return v == null ? "" : v.trim();
        }

        JsonObject obj() {
            if (json == null || !json.isJsonObject()) throw fail("Expected a JSON object body");
            return json.getAsJsonObject();
        }
    }

    static final class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Resp json(int status, JsonElement e) {
            Resp r = new Resp();
            r.status = status;
            r.body = GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        Resp resp;
        try {
            readRequest(ex, r);
            synchronized (store) {
                resp = route(r);
            }
        } catch (ApiError e) {
            resp = Resp.json(e.status, e.b2 ? obj("status", e.status, "code", e.code, "message", e.getMessage())
                    : envelope(e.code, e.getMessage(), e.data));
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.json(500, envelope("0", "Stand-in server error: " + e, JsonNull.INSTANCE));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if ("HEAD".equals(r.method)) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(resp.body.length));
            ex.sendResponseHeaders(resp.status, -1);
        } else {
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
        ex.close();
        record(r, resp); // after the answer is sent, so awaitRequest returns once the app has it
    }

    private static void readRequest(HttpExchange ex, Req r) throws IOException {
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
        r.contentType = r.header("Content-Type").toLowerCase(Locale.ROOT);
        r.body = ex.getRequestBody().readAllBytes();
        parseForm(r.query, r.params);
        if (r.path.startsWith(B2 + "b2_upload_file")) return; // binary body
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        boolean looksJson = text.startsWith("{") || text.startsWith("[");
        if (r.contentType.contains("json") || (looksJson && !r.contentType.contains("form"))) {
            if (!text.isEmpty()) {
                try {
                    r.json = JsonParser.parseString(text);
                } catch (RuntimeException e) {
                    throw fail("Invalid JSON body: " + e.getMessage());
                }
                if (r.json.isJsonObject())
                    for (Map.Entry<String, JsonElement> e : r.json.getAsJsonObject().entrySet())
                        if (e.getValue().isJsonPrimitive()) r.params.put(e.getKey(), e.getValue().getAsString());
            }
        } else {
            parseForm(text, r.params);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void record(Req r, Resp resp) {
        Received rec = new Received();
        rec.method = r.method == null ? "" : r.method;
        rec.path = r.path == null ? "" : r.path;
        rec.query = r.query == null ? "" : r.query;
        rec.headers.putAll(r.headers);
        rec.params.putAll(r.params);
        rec.json = r.json;
        if (r.body != null)
            rec.body = rec.path.startsWith(B2 + "b2_upload_file") ? "<" + r.body.length + " bytes>"
                    : new String(r.body, StandardCharsets.UTF_8);
        rec.status = resp.status;
        rec.at = Instant.now();
        synchronized (store) {
            store.requests.add(rec);
            store.notifyAll();
        }
    }

    static JsonObject envelope(String code, String message, JsonElement data) {
        return obj("errorCode", code, "message", message, "data", data == null ? JsonNull.INSTANCE : data);
    }

    /** {k1: v1, k2: v2, ...}; values go through Gson, null becomes JSON null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static Resp ok(String message, JsonElement data) { return Resp.json(200, envelope("-1", message, data)); }

    static Resp ok(String message, Object data) { return ok(message, GSON.toJsonTree(data)); }

    private Resp route(Req r) {
        String p = r.path;
        if (p.startsWith(NOAUTH)) {
            requirePost(r);
            return noAuth(r, p.substring(NOAUTH.length()));
        }
        if (p.startsWith(CALL)) {
            requirePost(r);
            String token = r.header("Authorization");
            if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
            if (token.isEmpty() || !store.accessTokens.containsKey(token)) {
                Resp resp = Resp.json(401, envelope("0", token.isEmpty() ? "Missing auth token" : "Invalid or expired auth token", JsonNull.INSTANCE));
                resp.headers.put("WWW-Authenticate", "Bearer");
                return resp;
            }
            return mobile(r, p.substring(CALL.length()));
        }
        if (p.equals(B2 + "b2_authorize_account")) return b2Authorize();
        if (p.equals(B2 + "b2_get_upload_url")) return b2UploadUrl(r);
        if (p.startsWith(B2 + "b2_upload_file/")) return b2Upload(r);
        if (p.startsWith("/file/") && (r.method.equals("GET") || r.method.equals("HEAD"))) return download(r);
        throw new ApiError(404, "0", "No such endpoint: " + p, JsonNull.INSTANCE);
    }

    private static void requirePost(Req r) {
        if (!r.method.equals("POST")) throw new ApiError(405, "0", "Use POST", JsonNull.INSTANCE);
    }

    // ================================================================= noAuth/*

    private Resp noAuth(Req r, String sub) {
        switch (sub) {
            case "isValidCompanyCode": {
                String code = r.p("companyCode").isEmpty() ? r.p("company_code") : r.p("companyCode");
                Company c = store.company(code);
                return ok(c != null ? "Valid company code" : "Invalid company code", c != null);
            }
            case "token": {
                String refresh = r.p("refreshToken"), code = r.p("companyCode");
                if (!refresh.isEmpty()) {
                    if (!store.refreshTokens.containsKey(refresh)) throw fail("Invalid refresh token");
                    code = store.refreshTokens.get(refresh);
                } else {
                    if (!code.isEmpty()) {
                        Company c = store.company(code);
                        if (c == null) throw fail("Invalid company code");
                        code = c.code;
                    }
                    refresh = "rt_" + UUID.randomUUID();
                    store.refreshTokens.put(refresh, code);
                }
                String access = "at_" + UUID.randomUUID();
                store.accessTokens.put(access, code);
                return ok("Token issued", obj("accessToken", access, "refreshToken", refresh, "tokenType", "Bearer", "expiresIn", 86400));
            }
            case "app/update/isForcefully": {
                int vc = parseInt(r.p("versionCode"), Integer.MAX_VALUE);
                return ok(vc < store.minVersionCode ? "Update required" : "No forced update", vc < store.minVersionCode);
            }
            case "appVersion/update": {
                Device d = store.device(store.company(r.p("companyCode")), r.p("mobile"));
                if (d != null) {
                    if (!r.p("appVersion").isEmpty()) d.appVersion = r.p("appVersion");
                    if (!r.p("versionCode").isEmpty()) d.versionCode = parseInt(r.p("versionCode"), d.versionCode);
                }
                return ok(d != null ? "App version updated" : "Device not found", obj("latestVersionName", store.latestVersionName,
                        "latestVersionCode", store.latestVersionCode, "updated", d != null));
            }
            default:
                throw new ApiError(404, "0", "No such endpoint: " + NOAUTH + sub, JsonNull.INSTANCE);
        }
    }

    // ================================================================= mobile/*

    private Resp mobile(Req r, String sub) {
        switch (sub) {
            case "device/add": return deviceAdd(r);
            case "customer/subscriptionDetail": {
                Device d = device(r);
                return ok("Subscription detail", subscriptionData(d, store.company(d.companyCode)));
            }
            case "device/get/callLogs": return cloudCallLogs(r);
            case "update/fcm": {
                Device d = device(r);
                if (r.p("fcmId").isEmpty()) throw fail("fcmId is required");
                d.fcmId = r.p("fcmId");
                if (!r.p("uniqueSimId").isEmpty()) d.uniqueSimId = r.p("uniqueSimId");
                return ok("FCM token updated", true);
            }
            case "saveDeviceSettingsInfo": {
                Device d = device(r);
                for (Map.Entry<String, String> e : r.params.entrySet())
                    if (!e.getKey().equals("companyCode") && !e.getKey().equals("mobile")) d.settings.put(e.getKey(), e.getValue());
                d.settingsUpdatedAt = Instant.now();
                return ok("Device settings saved", GSON.toJsonTree(d.settings));
            }
            case "device/battery/info": {
                Device d = device(r);
                int pct = parseInt(r.p("batteryPercentage"), -1);
                if (pct < 0 || pct > 100) throw fail("batteryPercentage must be 0-100");
                Store.BatteryReport b = new Store.BatteryReport();
                b.percentage = pct;
                b.low = Boolean.parseBoolean(r.p("isLawBattery"));
                b.at = Instant.now();
                d.batteryReports.add(b);
                d.lowBattery = b.low;
                return ok("Battery info saved", obj("isLawBattery", b.low, "batteryPercentage", pct, "reports", d.batteryReports.size()));
            }
            case "calls/sync": return syncCalls(r);
            case "lead/getData": return leadList(r, false);
            case "lead/notContacted": return leadList(r, true);
            case "lead/status": {
                Company c = store.company(device(r).companyCode);
                JsonArray a = new JsonArray();
                for (Store.LeadStatus s : c.statuses)
                    a.add(obj("leadStatus", s.name, "description", s.description, "isReminderMandatory", s.reminderMandatory));
                return ok(a.size() + " statuses", a);
            }
            case "lead/tags":
            case "lead/allTags": {
                device(r);
                Company c = store.company(r.p("companyCode"));
                Set<String> tags = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                tags.addAll(c.tags);
                for (Lead l : store.leads) if (l.companyCode.equals(c.code) && !l.deleted) tags.addAll(l.tags);
                return ok(tags.size() + " tags", new ArrayList<>(tags));
            }
            case "lead/callBack/totalDue": {
                Device d = device(r);
                LocalDate from = parseDate(r.p("fromDate"));
                LocalDateTime now = LocalDateTime.now();
                int n = 0;
                for (Lead l : visibleLeads(d))
                    if (l.reminder != null && (from != null ? l.reminder.toLocalDate().isBefore(from) : l.reminder.isBefore(now))) n++;
                return ok(n + " callbacks due", String.valueOf(n));
            }
            case "lead/getByNumber":
            case "lead/getByNumberWithCallTime": return leadByNumber(r);
            case "save/leadNote": return saveNote(r);
            case "save/leadData": {
                JsonObject b = r.obj();
                Device d = device(r);
                Company c = store.company(d.companyCode);
                boolean update = !first(Store.str(b, "id"), Store.str(b, "leadDataId")).isEmpty();
                Lead l = saveLead(c, d, b);
                return ok(update ? "Lead updated" : "Lead created", leadJson(l, d));
            }
            case "lead/restore": {
                r.obj();
                Device d = device(r);
                Lead l = leadById(d, r.p("leadDataId").isEmpty() ? r.p("id") : r.p("leadDataId"), true);
                for (Lead o : store.leads)
                    if (o != l && !o.deleted && o.companyCode.equals(l.companyCode) && Store.samePhone(o.number, l.number))
                        throw fail("Another lead already has number " + l.number);
                l.deleted = false;
                l.modifiedDate = Instant.now();
                return ok("Lead restored", leadJson(l, d));
            }
            case "isLeadSoftDelete": {
                Device d = device(r);
                String num = first(r.p("leadNumber"), r.p("number"), r.p("mobileNo"), r.p("toNumber"));
                Lead found = null;
                for (Lead l : store.leads)
                    if (l.companyCode.equals(d.companyCode) && (Store.samePhone(l.number, num) || Store.samePhone(l.secondaryNumber, num))
                            && (found == null || found.deleted)) found = l;
                return ok(found == null ? "No lead with this number" : found.deleted ? "Lead is deleted" : "Lead is active",
                        obj("isSoftDelete", found != null && found.deleted, "isLead", found != null && !found.deleted,
                                "leadDataId", found == null ? null : found.id));
            }
            case "lead/calls": return leadCalls(r);
            case "lead/recent/notes": return recentNotes(r);
            case "lead/isAvailable/device":
                device(r);
                return ok("Lead management is not available for this device", false);
            case "callRecording/isAvailable": {
                device(r);
                return ok("Call recording is not enabled for this device", obj("isCallRecordingEnabled", false,
                        "callRecordingStartDateTime", null, "callRecordingEndDateTime", null));
            }
            case "get/employees":
            case "lead/assign/employeesDetails": {
                Device d = device(r);
                Company c = store.company(d.companyCode);
                Lead lead = r.p("leadDataId").isEmpty() ? null : leadById(d, r.p("leadDataId"), false);
                JsonArray a = new JsonArray();
                for (Employee e : c.employees) {
                    JsonObject o = obj("id", e.id, "userName", e.userName, "mobile", e.mobile, "employeeCode", e.employeeCode);
                    if (lead != null) o.addProperty("isAssigned", lead.assignToAll || assignedTo(lead, e.mobile));
                    a.add(o);
                }
                return ok(a.size() + " employees", a);
            }
            case "customer/excludeList": {
                Device d = device(r);
                JsonArray a = new JsonArray();
                for (Store.ExcludeNumber x : store.company(d.companyCode).excludeNumbers)
                    a.add(obj("contactNumber", x.number, "contactName", x.name, "countryCode", x.countryCode));
                return ok(a.size() + " excluded numbers", a);
            }
            case "getWorkingHours": return workingHours(r);
            case "getRecordingAvailableSpace": {
                String code = r.p("companyCode");
                if (!code.isEmpty()) device(r);
                long used = 0;
                for (StoredFile f : store.files.values())
                    if (code.isEmpty() || Store.normCode(f.name.split("/", 2)[0]).equals(Store.normCode(code))) used += f.bytes.length;
                return ok("Available recording space in bytes", String.valueOf(Math.max(0, store.storageQuota - used)));
            }
            default:
                throw new ApiError(404, "0", "No such endpoint: " + CALL + sub, JsonNull.INSTANCE);
        }
    }

    /** The connected device named by companyCode + mobile, or the app's errors "0" / "2". */
    private Device device(Req r) {
        Company c = store.company(r.p("companyCode"));
        if (c == null) throw fail("Invalid company code " + r.p("companyCode"));
        String mobile = r.p("mobile");
        if (mobile.isEmpty()) throw fail("mobile is required");
        Device d = store.device(c, mobile);
        if (d == null || !d.connected)
            throw new ApiError(400, "2", "SIM " + mobile + " is not connected with " + c.name + ", please connect it again",
                    GSON.toJsonTree(mobile));
        return d;
    }

    private Device newDevice(Company c, String mobile) {
        Device d = new Device();
        d.companyCode = c.code;
        d.mobile = mobile;
        d.firstAddedAt = Instant.now();
        store.devices.add(d);
        return d;
    }

    // ----------------------------------------------------------------- devices

    private Resp deviceAdd(Req r) {
        JsonObject b = r.obj();
        Company c = store.company(Store.str(b, "companyCode"));
        if (c == null) throw fail("Invalid company code " + Store.str(b, "companyCode"));
        String mobile = Store.str(b, "mobile").trim(), userName = Store.str(b, "userName").trim();
        if (mobile.isEmpty() || Store.digits(mobile).length() < 5) throw listError("Please enter a valid mobile number");
        if (userName.isEmpty()) throw listError("Please enter user name");
        for (Device o : store.devices)
            if (o.connected && !o.companyCode.equals(c.code) && Store.samePhone(o.mobile, mobile))
                throw fail("Number " + mobile + " is already connected with another company");
        Employee emp = null;
        String empCode = Store.str(b, "employeeCode").trim();
        for (Employee e : c.employees)
            if (empCode.isEmpty() ? Store.samePhone(e.mobile, mobile) : e.employeeCode.equalsIgnoreCase(empCode)) emp = e;
        if (!empCode.isEmpty() && emp == null) throw fail("Invalid employee code " + empCode);
        boolean override = b.has("isOverride") && b.get("isOverride").isJsonPrimitive() && b.get("isOverride").getAsBoolean();
        String simId = Store.str(b, "uniqueSimId"), model = Store.str(b, "deviceModel");
        Device d = store.device(c, mobile);
        if (d != null && d.connected && !override
                && ((!d.uniqueSimId.isEmpty() && !simId.isEmpty() && !d.uniqueSimId.equals(simId))
                || (!d.deviceModel.isEmpty() && !model.isEmpty() && !d.deviceModel.equals(model))))
            throw new ApiError(400, "4", "Number " + mobile + " is already connected on another device ("
                    + d.deviceModel + "). Do you want to connect it on this device?", JsonNull.INSTANCE);
        if (d == null) d = newDevice(c, mobile);
        d.userName = userName;
        d.countryCode = Store.str(b, "countryCode");
        d.deviceModel = model;
        d.board = Store.str(b, "board");
        d.androidVersion = Store.str(b, "androidVersion");
        d.appVersion = Store.str(b, "appVersion");
        d.versionCode = parseInt(Store.str(b, "versionCode"), 0);
        d.sdkVersion = parseInt(Store.str(b, "sdkVersion"), 0);
        d.fcmId = Store.str(b, "fcmId");
        if (!simId.isEmpty()) d.uniqueSimId = simId;
        if (emp != null) { d.employeeCode = emp.employeeCode; d.employeeId = emp.id; }
        d.connected = true;
        d.lastAddedAt = Instant.now();
        d.addCount++;
        return ok("Device added successfully", subscriptionData(d, c));
    }

    private static ApiError listError(String message) {
        JsonArray a = new JsonArray();
        a.add(message);
        return new ApiError(400, "0", message, a);
    }

    /** The subscription block: always a window that is already over, nothing enabled. */
    private static JsonObject subscriptionData(Device d, Company c) {
        LocalDateTime first = LocalDateTime.ofInstant(d.firstAddedAt, ZoneOffset.UTC).withNano(0);
        return obj("mobile", d.mobile, "userName", d.userName,
                "startDateTime", first.minusDays(30).format(DT), "endDateTime", first.minusDays(1).format(DT),
                "lastSyncCallTime", d.lastSyncCallTime, "companyName", c.name, "customerCountry", c.country,
                "customerCountryCode", c.countryCode, "isLeadEnabled", false, "isDownloadReport", false,
                "employeeCode", d.employeeCode, "employeeId", d.employeeId, "isCallRecordingEnabled", false,
                "callRecordingStartDateTime", null, "callRecordingEndDateTime", null);
    }

    // ----------------------------------------------------------------- call logs

    private Resp syncCalls(Req r) {
        if (r.json == null || !r.json.isJsonArray()) throw fail("Expected a JSON array body");
        JsonObject lastCallTime = new JsonObject(), leadName = new JsonObject(),
                duplicates = new JsonObject(), invalid = new JsonObject();
        int saved = 0;
        for (JsonElement el : r.json.getAsJsonArray()) {
            if (!el.isJsonObject()) throw fail("Each entry must be an object {mobile, callLogs}");
            JsonObject entry = el.getAsJsonObject();
            String mobile = Store.str(entry, "mobile").trim();
            Device d = null;
            Company c = store.company(Store.str(entry, "companyCode"));
            if (c != null) d = store.device(c, mobile);
            else for (Device x : store.devices)
                if (x.connected && Store.digits(x.mobile).equals(Store.digits(mobile))) d = x;
            if (d == null || !d.connected)
                throw new ApiError(400, "2", "SIM " + mobile + " is not connected, call history not synced", GSON.toJsonTree(mobile));
            for (JsonElement ce : Store.arr(entry, "callLogs")) {
                JsonObject item = ce.isJsonObject() ? ce.getAsJsonObject() : new JsonObject();
                String when = Store.str(item, "callDateTime").trim(), to = Store.str(item, "toNumber").trim();
                String type = normType(Store.str(item, "callType"));
                String why = to.isEmpty() ? "toNumber is missing" : parseDateTime(when) == null ? "callDateTime is not yyyy-MM-dd HH:mm:ss"
                        : type == null ? "unknown callType " + Store.str(item, "callType")
                        : parseLong(first(Store.str(item, "duration"), "0"), -1) < 0 ? "duration is not a number" : null;
                if (why != null) {
                    invalid.addProperty(when.isEmpty() ? "#" + invalid.size() : when, why);
                    continue;
                }
                CallLog call = null;
                boolean dup;
                for (CallLog x : store.calls)
                    if (x.companyCode.equals(d.companyCode) && Store.digits(x.mobile).equals(Store.digits(d.mobile))
                            && x.callDateTime.equals(when) && Store.samePhone(x.toNumber, to)) call = x;
                if (dup = call != null) {
                    duplicates.addProperty(when, to);
                } else {
                    call = new CallLog();
                    call.id = store.newId();
                    call.companyCode = d.companyCode;
                    call.mobile = d.mobile;
                    call.toNumber = to;
                    call.callDateTime = when;
                    call.callType = type;
                    call.duration = parseLong(first(Store.str(item, "duration"), "0"), 0);
                    call.fromNumber = first(Store.str(item, "fromNumber"), d.mobile);
                    call.countryCode = parseInt(Store.str(item, "countryCode"), 0);
                    call.receivedAt = Instant.now();
                    store.calls.add(call);
                    saved++;
                }
                call.toName = first(Store.str(item, "toName"), call.toName);
                call.leadNotes = first(Store.str(item, "leadNotes"), call.leadNotes);
                if (!Store.str(item, "syncStatus").isEmpty()) {
                    call.syncStatus = Store.str(item, "syncStatus");
                    call.filePath = first(Store.str(item, "filePath"), call.filePath);
                    call.bucketFileId = first(Store.str(item, "bucketFileId"), call.bucketFileId);
                    call.bucketUrl = first(Store.str(item, "bucketUrl"), call.bucketUrl);
                    call.fileSize = parseLong(Store.str(item, "fileSize"), call.fileSize);
                    call.audioDuration = parseLong(Store.str(item, "audioDuration"), call.audioDuration);
                }
                Lead lead = leadForNumber(d, to);
                if (lead != null) {
                    leadName.addProperty(to, (lead.firstName + " " + lead.lastName).trim());
                    if (lead.lastCall == null || lead.lastCall.callDateTime.compareTo(when) <= 0) lead.lastCall = call;
                    if (!dup && "Outgoing".equals(type)) lead.outgoingCount++;
                }
            }
            String last = "";
            for (CallLog x : store.calls)
                if (x.companyCode.equals(d.companyCode) && Store.digits(x.mobile).equals(Store.digits(d.mobile))
                        && x.callDateTime.compareTo(last) > 0) last = x.callDateTime;
            d.lastSyncCallTime = last;
            lastCallTime.addProperty(mobile, last);
        }
        JsonObject data = obj("lastCallTime", lastCallTime, "leadName", leadName, "duplicateCalls", duplicates, "invalidCalls", invalid);
        JsonArray out = new JsonArray();
        out.add(envelope("-1", saved + " call logs saved, " + duplicates.size() + " duplicate, " + invalid.size() + " invalid", data));
        return Resp.json(200, out);
    }

    private static String normType(String t) {
        for (String k : new String[]{"Incoming", "Outgoing", "Missed", "Rejected"})
            if (k.equalsIgnoreCase(t.trim())) return k;
        return null;
    }

    private Resp cloudCallLogs(Req r) {
        Device d = device(r);
        LocalDate from = parseDate(r.p("startDate")), to = parseDate(r.p("endDate"));
        if (from == null || to == null) throw listError("startDate and endDate must be yyyy-MM-dd");
        List<CallLog> list = new ArrayList<>();
        for (CallLog c : store.calls) {
            LocalDateTime t = parseDateTime(c.callDateTime);
            if (c.companyCode.equals(d.companyCode) && Store.digits(c.mobile).equals(Store.digits(d.mobile))
                    && !t.toLocalDate().isBefore(from) && !t.toLocalDate().isAfter(to)) list.add(c);
        }
        list.sort(Comparator.comparing((CallLog c) -> c.callDateTime).reversed());
        JsonArray a = new JsonArray();
        for (CallLog c : list)
            a.add(obj("toName", c.toName, "toNumberApp", c.toNumber, "fromNumberApp", c.fromNumber, "callType", c.callType,
                    "durationApp", String.valueOf(c.duration), "leadNotes", nullIfEmpty(c.leadNotes), "callTimeApp", c.callDateTime,
                    "leadActive", leadForNumber(d, c.toNumber) != null, "countryCode", String.valueOf(c.countryCode),
                    "syncStatus", nullIfEmpty(c.syncStatus), "bucketUrl", nullIfEmpty(c.bucketUrl)));
        return ok(a.size() + " call logs found", a);
    }

    /** Sum over days of (end of the day's last call - start of its first call). */
    private Resp workingHours(Req r) {
        Device d = device(r);
        LocalDate from = parseDate(r.p("startDate")), to = parseDate(r.p("endDate"));
        if (from == null || to == null) throw fail("startDate and endDate must be yyyy-MM-dd");
        boolean exclude = Boolean.parseBoolean(r.p("isExcludeNumber"));
        Map<LocalDate, LocalDateTime[]> days = new HashMap<>();
        for (CallLog c : store.calls) {
            if (!c.companyCode.equals(d.companyCode) || !Store.digits(c.mobile).equals(Store.digits(d.mobile))) continue;
            if (exclude && isExcluded(store.company(d.companyCode), c.toNumber)) continue;
            LocalDateTime s = parseDateTime(c.callDateTime), e = s.plusSeconds(c.duration);
            if (s.toLocalDate().isBefore(from) || s.toLocalDate().isAfter(to)) continue;
            LocalDateTime[] span = days.computeIfAbsent(s.toLocalDate(), k -> new LocalDateTime[]{s, e});
            if (s.isBefore(span[0])) span[0] = s;
            if (e.isAfter(span[1])) span[1] = e;
        }
        long secs = 0;
        for (LocalDateTime[] span : days.values()) secs += Duration.between(span[0], span[1]).getSeconds();
        return ok("Working hours over " + days.size() + " day(s)", fmtDuration(secs));
    }

    private static boolean isExcluded(Company c, String number) {
        for (Store.ExcludeNumber x : c.excludeNumbers) if (Store.samePhone(x.number, number)) return true;
        return false;
    }

    // ----------------------------------------------------------------- leads

    private List<Lead> visibleLeads(Device d) {
        List<Lead> out = new ArrayList<>();
        for (Lead l : store.leads)
            if (!l.deleted && l.companyCode.equals(d.companyCode) && (l.assignToAll || assignedTo(l, d.mobile))) out.add(l);
        return out;
    }

    private static boolean assignedTo(Lead l, String mobile) {
        for (String m : l.assignedMobiles) if (Store.samePhone(m, mobile)) return true;
        return false;
    }

    private Lead leadForNumber(Device d, String number) {
        for (Lead l : visibleLeads(d))
            if (Store.samePhone(l.number, number) || Store.samePhone(l.secondaryNumber, number)) return l;
        return null;
    }

    private Lead leadById(Device d, String id, boolean includeDeleted) {
        Lead l = store.lead(parseLong(id, -1));
        if (l == null || !l.companyCode.equals(d.companyCode) || (l.deleted && !includeDeleted)
                || !(l.assignToAll || assignedTo(l, d.mobile)))
            throw new ApiError(400, "8", "Lead does not exist", JsonNull.INSTANCE);
        return l;
    }

    /** Creates (no id) or updates a lead from save/leadData fields. d is the sending device or null. */
    private Lead saveLead(Company c, Device d, JsonObject b) {
        String idText = first(Store.str(b, "id"), Store.str(b, "leadDataId"));
        Lead l;
        if (!idText.isEmpty()) {
            l = store.lead(parseLong(idText, -1));
            if (l == null || !l.companyCode.equals(c.code)) throw new ApiError(400, "8", "Lead does not exist", JsonNull.INSTANCE);
        } else {
            l = new Lead();
            l.companyCode = c.code;
            l.countryCode = c.countryCode;
            l.createdDate = Instant.now();
            l.createdBy = d == null ? "" : d.mobile;
        }
        String number = b.has("number") ? Store.str(b, "number").trim() : l.number;
        if (number.isEmpty()) throw listError("Lead number is required");
        for (Lead o : store.leads)
            if (o != l && !o.deleted && o.companyCode.equals(c.code) && Store.samePhone(o.number, number))
                throw fail("A lead with number " + number + " already exists");
        String status = b.has("status") ? Store.str(b, "status").trim() : l.status;
        if (!status.isEmpty() && statusOf(c, status) == null) throw fail("Unknown lead status " + status);
        l.number = number;
        l.status = status.isEmpty() ? "" : statusOf(c, status).name;
        for (String f : LEAD_TEXT) if (b.has(f)) setField(l, f, Store.str(b, f).trim());
        if (b.has("price")) l.price = Store.str(b, "price").isEmpty() ? null : Double.valueOf(Store.str(b, "price"));
        if (b.has("leadTags")) {
            l.tags.clear();
            for (JsonElement t : Store.arr(b, "leadTags"))
                if (!t.isJsonNull() && !t.getAsString().isBlank()) l.tags.add(t.getAsString().trim());
        }
        if (b.has("assignToAll")) l.assignToAll = b.get("assignToAll").getAsBoolean();
        if (b.has("assignTo")) {
            l.assignedMobiles.clear();
            for (JsonElement t : Store.arr(b, "assignTo")) {
                String v = t.isJsonObject() ? Store.str(t.getAsJsonObject(), "mobile") : t.getAsString();
                for (Employee e : c.employees) if (e.id.equals(v)) v = e.mobile;
                l.assignedMobiles.add(v);
            }
        } else if (idText.isEmpty() && d != null) {
            l.assignedMobiles.add(d.mobile);
        }
        if (idText.isEmpty()) {
            l.id = store.newId();
            l.serialNumber = String.valueOf(c.nextSerial++);
            store.leads.add(l);
        }
        l.modifiedDate = Instant.now();
        return l;
    }

    /** The plain text fields of a lead, named as in the app's JSON and in Store.Lead. */
    static final String[] LEAD_TEXT = {"firstName", "lastName", "secondaryNumber", "countryCode", "secondaryCountryCode", "email",
            "address1", "address2", "city", "state", "country", "zip", "source", "description", "note"};

    private static String leadField(Lead l, String f) {
        try { return (String) Lead.class.getField(f).get(l); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    private static void setField(Lead l, String f, String v) {
        try { Lead.class.getField(f).set(l, v); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    private static Store.LeadStatus statusOf(Company c, String name) {
        for (Store.LeadStatus s : c.statuses) if (s.name.equalsIgnoreCase(name.trim())) return s;
        return null;
    }

    /**
     * lead/getData and lead/notContacted. Without orderColumn (the callback screens) only leads with
     * a callback are listed, ordered by callback time, filtered by fromDate/toDate/dateCondition.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Resp leadList(Req r, boolean notContacted) {
        Device d = device(r);
        List<Lead> list = search(visibleLeads(d), r);
        boolean callbacks = !notContacted && (r.p("orderColumn").isEmpty() || !r.p("dateCondition").isEmpty());
        LocalDate from = parseDate(r.p("fromDate")), to = parseDate(r.p("toDate"));
        if (notContacted) {
            list.removeIf(l -> l.lastCall != null && (from == null || !parseDateTime(l.lastCall.callDateTime).toLocalDate().isBefore(from)));
        } else if (callbacks) {
            String cond = r.p("dateCondition");
            list.removeIf(l -> {
                if (l.reminder == null) return true;
                LocalDate day = l.reminder.toLocalDate();
                switch (cond) {
                    case "between": return (from != null && day.isBefore(from)) || (to != null && day.isAfter(to));
                    case "after": return from != null && day.isBefore(from);
                    case "before": return to != null ? day.isAfter(to) : from != null && !day.isBefore(from);
                    default: return false;
                }
            });
        }
        String column = callbacks ? "reminderDate" : first(r.p("orderColumn"), "createdDate");
        boolean desc = callbacks ? false : !r.p("order").equalsIgnoreCase("asc");
        list.sort((a, b) -> {
            Comparable ka = sortKey(a, column), kb = sortKey(b, column);
            int c = ka == null ? (kb == null ? 0 : 1) : kb == null ? -1 : (desc ? -1 : 1) * ka.compareTo(kb);
            return c != 0 ? c : (desc ? -1 : 1) * Long.compare(a.id, b.id);
        });
        int page = Math.max(0, parseInt(r.p("pageNo"), 0)), size = Math.max(1, Math.min(500, parseInt(r.p("length"), 50)));
        JsonArray dtos = new JsonArray();
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) dtos.add(leadJson(list.get(i), d));
        JsonObject data = new JsonObject();
        data.add("leadDataDtos", dtos);
        JsonObject env = envelope("-1", dtos.size() + " of " + list.size() + " leads", data);
        env.addProperty("recordsTotal", String.valueOf(list.size()));
        env.addProperty("recordsFiltered", String.valueOf(list.size()));
        return Resp.json(200, env);
    }

    @SuppressWarnings("rawtypes")
    private static Comparable sortKey(Lead l, String column) {
        switch (column) {
            case "firstName": return (l.firstName + " " + l.lastName).trim().toLowerCase(Locale.ROOT);
            case "lastName": return (l.lastName + " " + l.firstName).trim().toLowerCase(Locale.ROOT);
            case "modifiedDate": return l.modifiedDate;
            case "noteModifiedDate": return l.noteModifiedDate;
            case "lastCallTime": return l.lastCall == null ? null : l.lastCall.callDateTime;
            case "reminderDate": case "callBackTime": return l.reminder;
            case "status": return l.status.toLowerCase(Locale.ROOT);
            case "number": return Store.digits(l.number);
            case "serialNumber": return parseLong(l.serialNumber, 0);
            default: return l.createdDate;
        }
    }

    /** searchColName / searchColValue: parallel comma lists, ';' separates values of one column. */
    private List<Lead> search(List<Lead> in, Req r) {
        String[] names = r.p("searchColName").split(","), values = r.p("searchColValue").split(",", -1);
        List<Lead> out = new ArrayList<>(in);
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim(), value = i < values.length ? values[i].trim() : "";
            if (name.isEmpty() || value.isEmpty()) continue;
            String low = value.toLowerCase(Locale.ROOT);
            Set<String> multi = new LinkedHashSet<>();
            for (String v : value.split(";")) multi.add(v.trim().equals("EMPTY_STRING") ? "" : v.trim().toLowerCase(Locale.ROOT));
            LocalDate day = parseDate(value);
            out.removeIf(l -> {
                switch (name) {
                    case "firstName": return !l.firstName.toLowerCase(Locale.ROOT).contains(low);
                    case "lastName": return !l.lastName.toLowerCase(Locale.ROOT).contains(low);
                    case "number": {
                        String dg = Store.digits(value);
                        return dg.isEmpty() || !(Store.digits(l.number).contains(dg) || Store.digits(l.secondaryNumber).contains(dg));
                    }
                    case "tags": return l.tags.stream().noneMatch(t -> multi.contains(t.toLowerCase(Locale.ROOT)));
                    case "status": return !multi.contains(l.status.toLowerCase(Locale.ROOT));
                    case "searchBySrNo": return !l.serialNumber.equals(value);
                    case "fromCreatedDate": return day != null && localDay(l.createdDate).isBefore(day);
                    case "toCreatedDate": return day != null && localDay(l.createdDate).isAfter(day);
                    default: return false;
                }
            });
        }
        return out;
    }

    private JsonObject leadJson(Lead l, Device asking) {
        Company c = store.company(l.companyCode);
        CallLog call = l.lastCall;
        JsonObject o = obj("id", l.id, "serialNumber", l.serialNumber, "assignToAll", l.assignToAll, "price", l.price,
                "leadTags", l.tags, "leadOutgoingCount", l.outgoingCount, "createdDate", iso(l.createdDate),
                "modifiedDate", iso(l.modifiedDate), "noteModifiedDate", iso(l.noteModifiedDate),
                "reminderDate", callback(l.reminder), "callBackTime", callback(l.reminder),
                "lastCallTime", call == null ? "" : call.callDateTime, "callType", call == null ? "" : call.callType,
                "callerName", call == null ? "" : userName(call), "callerNumber", call == null ? "" : call.mobile,
                "duration", call == null ? "" : fmtDuration(call.duration),
                "durationSeconds", call == null ? "" : String.valueOf(call.duration),
                "callLogId", call == null ? "" : String.valueOf(call.id),
                "callStatus", call == null ? "" : call.duration > 0 ? "Connected" : "Not Connected",
                "simNumber", asking == null ? "" : asking.mobile, "toNumber", call == null ? l.number : call.toNumber,
                "companyName", c == null ? "" : c.name, "customerCountry", c == null ? "" : c.country);
        for (String f : LEAD_TEXT) o.addProperty(f, leadField(l, f));
        o.addProperty("number", l.number);
        o.addProperty("status", l.status);
        List<String> names = new ArrayList<>();
        for (Device d : store.devices)
            if (d.connected && d.companyCode.equals(l.companyCode) && (l.assignToAll || assignedTo(l, d.mobile))) names.add(d.userName);
        o.addProperty("devices", String.join(", ", names));
        return o;
    }

    private String userName(CallLog call) {
        Device d = store.device(store.company(call.companyCode), call.mobile);
        return d == null ? call.mobile : d.userName;
    }

    private Resp leadByNumber(Req r) {
        Device d = device(r);
        String number = r.p("leadNumber");
        if (number.isEmpty()) throw fail("leadNumber is required");
        Lead l = leadForNumber(d, number);
        if (l == null) return ok("No lead found for " + number, JsonNull.INSTANCE);
        JsonObject o = leadJson(l, d);
        String callTime = r.p("callTime");
        if (!callTime.isEmpty()) {
            o.addProperty("isLeadCallLog", true);
            CallLog call = null;
            for (CallLog c : store.calls)
                if (c.companyCode.equals(d.companyCode) && c.callDateTime.equals(callTime) && Store.samePhone(c.toNumber, number)) call = c;
            if (call != null) {
                Note note = null;
                for (Note n : store.notes) if (n.leadId == l.id && n.callDateTime.equals(callTime)) note = n;
                o.add("leadCallInfo", obj("durationApp", String.valueOf(call.duration), "callType", call.callType,
                        "callTimeApp", call.callDateTime, "leadNotes", note != null ? note.note : call.leadNotes,
                        "leadStatus", note != null ? note.status : l.status,
                        "leadCallBackTimeApp", callback(note == null ? null : note.callBack), "fromNumberApp", call.mobile));
            }
        }
        return ok("Lead found", o);
    }

    private Resp saveNote(Req r) {
        JsonObject b = r.obj();
        Device d = device(r);
        Company c = store.company(d.companyCode);
        Lead l = leadById(d, Store.str(b, "leadDataId"), false);
        String statusName = Store.str(b, "leadStatus").trim(), cbText = Store.str(b, "callBackTime").trim();
        Store.LeadStatus st = statusName.isEmpty() ? null : statusOf(c, statusName);
        if (!statusName.isEmpty() && st == null) throw fail("Unknown lead status " + statusName);
        LocalDateTime cb = cbText.isEmpty() ? null : parseDateTime(cbText);
        if (!cbText.isEmpty() && cb == null) throw fail("callBackTime must be yyyy-MM-dd HH:mm:ss");
        if (st != null && st.reminderMandatory && cb == null) throw fail("A callback time is required for status " + st.name);
        Note n = new Note();
        n.id = store.newId();
        n.leadId = l.id;
        n.companyCode = d.companyCode;
        n.mobile = d.mobile;
        n.note = Store.str(b, "leadNote");
        n.status = st == null ? l.status : st.name;
        n.callBack = cb;
        n.createdAt = Instant.now();
        JsonObject cl = b.has("callLog") && b.get("callLog").isJsonObject() ? b.getAsJsonObject("callLog") : new JsonObject();
        n.toNumber = Store.str(cl, "toNumber");
        n.callType = Store.str(cl, "callType");
        n.duration = Store.str(cl, "duration");
        n.callDateTime = Store.str(cl, "callDateTime");
        n.fromNumber = Store.str(cl, "fromNumber");
        n.toName = Store.str(cl, "toName");
        n.fromName = Store.str(cl, "fromName");
        n.countryCode = Store.str(cl, "countryCode");
        store.notes.add(n);
        for (CallLog call : store.calls)
            if (call.companyCode.equals(d.companyCode) && call.callDateTime.equals(n.callDateTime) && Store.samePhone(call.toNumber, l.number))
                call.leadNotes = n.note;
        l.note = n.note;
        l.status = n.status;
        l.reminder = cb;
        l.noteModifiedDate = n.createdAt;
        l.modifiedDate = n.createdAt;
        JsonObject data = leadJson(l, d);
        data.addProperty("noteId", n.id);
        return ok("Lead note saved", data);
    }

    private Resp recentNotes(Req r) {
        Device d = device(r);
        Lead l = leadById(d, r.p("leadDataId"), false);
        List<Note> list = new ArrayList<>();
        for (Note n : store.notes) if (n.leadId == l.id) list.add(0, n);
        int page = Math.max(0, parseInt(r.p("pageNo"), 0)), size = Math.max(1, parseInt(r.p("length"), 1000));
        JsonArray a = new JsonArray();
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) {
            Note n = list.get(i);
            long secs = parseLong(n.duration, 0);
            Device by = store.device(store.company(n.companyCode), n.mobile);
            JsonObject o = leadJson(l, d);
            obj("note", n.note, "status", n.status, "callBackTime", callback(n.callBack), "lastCallTime", n.callDateTime,
                    "callType", n.callType, "callerName", first(n.fromName, by == null ? "" : by.userName),
                    "callerNumber", first(n.fromNumber, n.mobile), "duration", fmtDuration(secs), "durationSeconds", String.valueOf(secs),
                    "callStatus", secs > 0 ? "Connected" : "Not Connected", "noteModifiedDate", iso(n.createdAt),
                    "devices", by == null ? n.mobile : by.userName, "noteId", n.id).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            a.add(o);
        }
        return ok(a.size() + " notes", a);
    }

    /** The calls of every company device to the lead's numbers, newest first (parseLeadShort shape). */
    private Resp leadCalls(Req r) {
        Device d = device(r);
        Lead l = !r.p("leadDataId").isEmpty() ? leadById(d, r.p("leadDataId"), false) : leadForNumber(d, r.p("leadNumber"));
        if (l == null) throw new ApiError(400, "8", "Lead does not exist", JsonNull.INSTANCE);
        List<CallLog> list = new ArrayList<>();
        for (CallLog c : store.calls)
            if (c.companyCode.equals(l.companyCode) && (Store.samePhone(c.toNumber, l.number) || Store.samePhone(c.toNumber, l.secondaryNumber)))
                list.add(c);
        list.sort(Comparator.comparing((CallLog c) -> c.callDateTime).reversed());
        int page = Math.max(0, parseInt(r.p("pageNo"), 0)), size = Math.max(1, parseInt(r.p("length"), 50));
        JsonArray a = new JsonArray();
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) {
            CallLog c = list.get(i);
            Note note = null;
            for (Note n : store.notes) if (n.leadId == l.id && n.callDateTime.equals(c.callDateTime)) note = n;
            a.add(obj("lastCallTime", c.callDateTime, "callType", c.callType, "callerName", userName(c), "callerNumber", c.mobile,
                    "duration", fmtDuration(c.duration), "callLogId", String.valueOf(c.id), "durationSeconds", String.valueOf(c.duration),
                    "toNumber", c.toNumber, "note", note != null ? note.note : c.leadNotes,
                    "callBackTime", callback(note == null ? null : note.callBack), "noteModifiedDate", note != null ? iso(note.createdAt) : "",
                    "callStatus", c.duration > 0 ? "Connected" : "Not Connected"));
        }
        JsonObject env = envelope("-1", a.size() + " of " + list.size() + " calls", a);
        env.addProperty("recordsTotal", String.valueOf(list.size()));
        return Resp.json(200, env);
    }

    // ================================================================= B2-style storage

    private Resp b2Authorize() {
        String token = "acct_" + UUID.randomUUID();
        store.storageAccountTokens.add(token);
        return Resp.json(200, obj("accountId", "standin-account", "authorizationToken", token, "apiUrl", baseUrl(),
                "downloadUrl", baseUrl(), "s3ApiUrl", baseUrl(), "recommendedPartSize", 100_000_000, "absoluteMinimumPartSize", 5_000_000,
                "allowed", obj("bucketId", BUCKET_ID, "bucketName", BUCKET_NAME,
                        "capabilities", List.of("listFiles", "readFiles", "writeFiles"), "namePrefix", null)));
    }

    private static String rawToken(Req r) {
        String t = r.header("Authorization");
        return t.regionMatches(true, 0, "Bearer ", 0, 7) ? t.substring(7).trim() : t;
    }

    private Resp b2UploadUrl(Req r) {
        requirePost(r);
        if (!store.storageAccountTokens.contains(rawToken(r)))
            throw b2Error(401, rawToken(r).isEmpty() ? "bad_auth_token" : "expired_auth_token", "Invalid or expired authorization token");
        String bucket = r.p("bucketId");
        if (!bucket.equals(BUCKET_ID) && !bucket.equals(BUCKET_NAME)) throw b2Error(400, "bad_request", "Invalid bucketId: " + bucket);
        String token = "upl_" + UUID.randomUUID();
        store.uploadTokens.add(token);
        return Resp.json(200, obj("bucketId", BUCKET_ID, "uploadUrl", baseUrl() + B2 + "b2_upload_file/" + BUCKET_ID + "/" + store.newId(),
                "authorizationToken", token));
    }

    private Resp b2Upload(Req r) {
        requirePost(r);
        if (!r.path.startsWith(B2 + "b2_upload_file/" + BUCKET_ID)) throw b2Error(400, "bad_request", "Unknown bucket in upload URL");
        if (!store.uploadTokens.contains(rawToken(r))) throw b2Error(401, "expired_auth_token", "Invalid or expired upload token");
        String name = percentDecode(r.header("X-Bz-File-Name"));
        if (name.isEmpty()) throw b2Error(400, "bad_request", "X-Bz-File-Name is required");
        String sha1 = sha1(r.body), sent = r.header("X-Bz-Content-Sha1");
        if (sent.matches("[0-9a-fA-F]{40}") && !sent.equalsIgnoreCase(sha1))
            throw b2Error(400, "bad_request", "Sha1 did not match data received");
        String prefix = Store.normCode(name.split("/", 2)[0]);
        long used = 0;
        for (StoredFile f : store.files.values())
            if (!f.name.equals(name) && Store.normCode(f.name.split("/", 2)[0]).equals(prefix)) used += f.bytes.length;
        if (used + r.body.length > store.storageQuota) throw b2Error(403, "cap_exceeded", "Cannot upload files, storage cap exceeded.");
        StoredFile f = new StoredFile();
        f.fileId = "4_z" + BUCKET_ID + "_f" + store.newId();
        f.bucketId = BUCKET_ID;
        f.name = name;
        f.bytes = r.body;
        f.sha1 = sha1;
        String ct = r.header("Content-Type");
        f.contentType = ct.isEmpty() || ct.equals("b2/x-auto") ? guessType(name) : ct;
        f.uploadedAt = Instant.now();
        store.files.put(name, f);
        return Resp.json(200, obj("accountId", "standin-account", "action", "upload", "bucketId", BUCKET_ID,
                "contentLength", f.bytes.length, "contentSha1", f.sha1, "contentType", f.contentType, "fileId", f.fileId,
                "fileInfo", new JsonObject(), "fileName", f.name, "uploadTimestamp", f.uploadedAt.toEpochMilli()));
    }

    private Resp download(Req r) {
        String rest = r.path.substring("/file/".length());
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash), name = slash < 0 ? "" : rest.substring(slash + 1);
        StoredFile f = bucket.equals(BUCKET_NAME) ? store.files.get(name) : null;
        if (f == null) throw b2Error(404, "not_found", "File not present: " + name);
        Resp resp = new Resp();
        resp.type = f.contentType;
        resp.body = f.bytes;
        resp.headers.put("x-bz-file-name", f.name);
        resp.headers.put("x-bz-file-id", f.fileId);
        resp.headers.put("x-bz-content-sha1", f.sha1);
        return resp;
    }

    private static String guessType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".m4a") || n.endsWith(".aac") ? "audio/mp4"
                : n.endsWith(".amr") ? "audio/amr" : n.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    /** %XX decoding only ('+' stays '+', as in B2 file names built from phone numbers). */
    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ================================================================= small helpers

    static String first(String... values) {
        for (String v : values) if (v != null && !v.trim().isEmpty()) return v.trim();
        return "";
    }

    static int parseInt(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    static long parseLong(String s, long dflt) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    static LocalDate parseDate(String s) {
        try { return s == null || s.isBlank() ? null : LocalDate.parse(s.trim().substring(0, 10)); } catch (RuntimeException e) { return null; }
    }

    static LocalDateTime parseDateTime(String s) {
        try { return LocalDateTime.parse(s.trim(), DT); } catch (RuntimeException e) { return null; }
    }

    static LocalDate localDay(Instant t) {
        return t == null ? LocalDate.MIN : LocalDateTime.ofInstant(t, ZoneId.systemDefault()).toLocalDate();
    }

    static String callback(LocalDateTime t) {
        return t == null ? "" : t.format(CALLBACK);
    }

    static String nullIfEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    static String iso(Instant t) {
        return t == null ? "" : LocalDateTime.ofInstant(t, ZoneOffset.UTC).format(ISO);
    }

    /** "1h 2m 3s", zero parts left out; "0s" for nothing. */
    static String fmtDuration(long secs) {
        long h = secs / 3600, m = secs % 3600 / 60, s = secs % 60;
        String out = (h > 0 ? h + "h " : "") + (m > 0 ? m + "m " : "") + (s > 0 ? s + "s" : "");
        return out.isBlank() ? "0s" : out.trim();
    }
}
