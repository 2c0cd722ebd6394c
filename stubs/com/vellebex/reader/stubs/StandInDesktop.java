// STAND-IN for the Vellebex desktop ERP program ("bilgisayar"). It is NOT the real desktop: a small
// plain-JDK server written from the reader app's callers so the app can be exercised without the
// desktop. It serves pinned HTTPS on <ip>:4790 and UDP discovery on port 4791 from one in-memory
// data set (stubs/desktop-data.json).
package com.vellebex.reader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInDesktop {
    public static final int HTTPS_PORT = 4790;
    public static final int UDP_PORT = 4791;
    private static final int MAX_BODY = 32 * 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One request as a route sees it: method, decoded path and query, JSON body ({} if none), the phone's lane. */
    public static final class Call {
        public final String method, path, deviceId, workspace;
        public final Map<String, String> query;
        public final JSONObject body;

        Call(String method, String path, Map<String, String> query, JSONObject body, String deviceId, String workspace) {
            this.method = method; this.path = path; this.query = query; this.body = body; this.deviceId = deviceId;
            this.workspace = workspace == null ? "" : workspace;
        }

        /** A query parameter, "" when absent. */
        public String param(String name) { return query.getOrDefault(name, ""); }
    }

    /** A route's answer: an HTTP status and a JSON object body (the app parses every body). */
    public record Reply(int status, JSONObject body, byte[] file) {
        public Reply(int status, JSONObject body) { this(status, body, null); }

        public static Reply ok(JSONObject body) { return new Reply(200, body); }

        /** A 200 reply whose body is a file's bytes rather than JSON (e.g. update.apk). */
        public static Reply file(byte[] bytes) { return new Reply(200, null, bytes); }

        public static Reply error(int status, String message) {
            try { return new Reply(status, new JSONObject().put("error", message)); }
            catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }

    /** A route handler. Handlers run one at a time while holding the desktop's lock. */
    @FunctionalInterface
    public interface Route { Reply handle(Call call) throws Exception; }

    /** Adds an area's fields to the bootstrap document. */
    @FunctionalInterface
    public interface BootstrapPart { void add(JSONObject bootstrap) throws JSONException; }

    /** Adds an area's fields to a ping reply, or returns a reply to answer in its place (null: none). */
    @FunctionalInterface
    public interface PingPart { Reply add(Call call, JSONObject ping) throws Exception; }

    private final String ip;
    private final JSONObject data;
    private final String desktopId;
    private final String fingerprint;
    private final SSLContext tls;
    private HttpsServer https;
    private ExecutorService executor;
    private DatagramSocket udp;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();   // "GET /terminal/ping"
    private final Map<String, Boolean> openRoutes = new ConcurrentHashMap<>(); // no bearer token needed
    private final Map<String, String> devices = new HashMap<>();           // token -> device id
    private final List<JSONObject> diagnostics = new ArrayList<>();
    private String secret = randomHex(32);
    /** Advances on every change of the data set; /terminal/changes reports it. */
    private long revision = 1;
    /** The paired terminal's profile: main, depot, driver, personnel; "admin" is main with pump admin rights, "oil" the depot terminal of Madeni Yağlar. */
    private String profile = System.getProperty("vellebex.desktop.profile", "main");
    private final Map<String, Quote> quotes = new HashMap<>();
    private final Map<String, JSONObject> movements = new HashMap<>();  // requestId -> stored reply
    private final List<BootstrapPart> bootstrapParts = new ArrayList<>();
    /** The areas with actions of the desktop's own side (the host's desktop command, the tests). */
    public StandInPumps pumps;
    public StandInGuard guard;
    private final List<PingPart> pingParts = new ArrayList<>();

    /** What a quote does once /terminal/movement commits it: returns the reply (ok and requestId are added). */
    @FunctionalInterface
    public interface Apply { JSONObject apply() throws Exception; }

    private record Quote(JSONObject summary, Apply apply, long expires) {}

    private StandInDesktop(String ip, JSONObject data, KeyStore keys, char[] password) throws Exception {
        this.ip = ip;
        this.data = data;
        this.desktopId = data.getString("desktopId");
        this.fingerprint = sha256Hex(keys.getCertificate("desktop").getEncoded());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        registerRoutes();
        listen();
    }

    /** Opens HTTPS on ip:4790 and the discovery socket on 4791. */
    private void listen() throws IOException {
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-desktop");
            thread.setDaemon(true);
            return thread;
        });
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ip), HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls)); // no client certificate is asked for
        https.setExecutor(executor);
        https.createContext("/", this::exchange);
        https.start();
        try {
            // Bound to the wildcard address: the app sends its probes to broadcast addresses.
            udp = new DatagramSocket(new InetSocketAddress(UDP_PORT));
        } catch (IOException e) {
            https.stop(0);
            executor.shutdownNow();
            throw e;
        }
        Thread discovery = new Thread(this::discoveryLoop, "stand-in-discovery");
        discovery.setDaemon(true);
        discovery.start();
    }

    /** Starts HTTPS on ip:4790 and UDP discovery on port 4791 with a fresh self-signed certificate. */
    public static StandInDesktop start(String ip) throws Exception {
        char[] password = randomHex(16).toCharArray();
        return new StandInDesktop(ip, loadData(), selfSigned(ip, password), password);
    }

    public static void main(String[] args) throws Exception {
        StandInDesktop desktop = start(System.getProperty("vellebex.desktop.ip", "10.47.90.1"));
        Runtime.getRuntime().addShutdownHook(new Thread(desktop::stop));
        System.out.println("QR: " + desktop.pairingQr());
        System.out.flush();
        Thread.currentThread().join(); // runs until killed
    }

    /** Closes the HTTPS listener and the discovery socket. */
    public void stop() {
        https.stop(0);
        executor.shutdownNow();
        udp.close();
    }

    /** Listens again after stop(): the same certificate, data set and pairings. */
    public void restart() throws IOException { listen(); }

    /** Sets the paired terminal's profile (main, depot, driver, personnel, admin, oil). */
    public synchronized void profile(String value) { profile = value; touch(); }

    public synchronized String profile() { return profile; }

    /** Marks the data set changed, so the next /terminal/changes poll sends it again. */
    public synchronized void touch() { revision++; }

    /** Adds or replaces a route, e.g. route("POST", "/terminal/preview", call -> ...). */
    public void route(String method, String path, Route route) { routes.put(method + " " + path, route); }

    /** The route registered for method and path, or null. */
    public Route route(String method, String path) { return routes.get(method + " " + path); }

    public void bootstrapPart(BootstrapPart part) { bootstrapParts.add(part); }

    public void pingPart(PingPart part) { pingParts.add(part); }

    /** The one-time pairing text for the current secret (a new secret is made once it is used). */
    public synchronized String pairingQr() throws JSONException {
        JSONObject pairing = new JSONObject().put("version", 1).put("port", HTTPS_PORT).put("terminal", true)
                .put("desktopId", desktopId).put("secret", secret).put("fingerprint", fingerprint)
                .put("ips", new JSONArray().put(ip));
        return "vellebex-terminal://pair#" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(pairing.toString().getBytes(StandardCharsets.UTF_8));
    }


    // ---------------------------------------------------------------- data views

    public synchronized int policyVersion() { return data.optInt("policyVersion", 1); }
    public synchronized int pumpPermissionVersion() { return data.optInt("pumpPermissionVersion", 1); }
    public synchronized boolean canViewValues() { return data.optBoolean("canViewValues", false); }
    public synchronized String resetToken() { return desktopId + ":" + data.optInt("resetVersion", 0); }

    /** An administrator grants (or takes back) the terminal's right to see stock values (Tutarlar). */
    public synchronized void canViewValues(boolean granted) throws JSONException { data.put("canViewValues", granted); touch(); }

    /** The full /terminal/bootstrap document, computed from the data set. */
    public synchronized JSONObject bootstrap() throws JSONException {
        // "oil" is the depot terminal of the Madeni Yağlar (lubricants) depot.
        boolean depot = "depot".equals(profile) || "oil".equals(profile);
        String terminalProfile = "driver".equals(profile) ? profile : depot ? "depot" : "main";
        JSONObject b = new JSONObject()
                .put("terminalVersion", 1).put("canRemoveScan", true).put("terminalProfile", terminalProfile)
                .put("policyVersion", policyVersion()).put("resetToken", resetToken())
                .put("canViewValues", canViewValues())
                .put("company", data.optString("company")).put("responsible", data.optString("responsible"));
        for (String key : new String[]{"locations", "employeeLocations", "vehicles", "jobs", "employees", "employeeJobs", "workSections"}) {
            b.put(key, copy(array(key)));
        }
        JSONArray employees = b.getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) { // person pickers read fullName, catalogues name
            JSONObject employee = employees.getJSONObject(i);
            if (!employee.has("name")) employee.put("name", employee.optString("fullName"));
        }
        b.put("employeeCancelableJobs", new JSONArray());
        // The profile's permissions, flags and personnel tasks (a copy of its entry in the data set's terminalProfiles).
        JSONObject profiles = data.getJSONObject("terminalProfiles");
        JSONObject own = new JSONObject(profiles.optJSONObject(profiles.has(profile) ? profile : "main").toString());
        for (Iterator<String> it = own.keys(); it.hasNext(); ) {
            String key = it.next();
            b.put(key, own.get(key));
        }
        b.put("documentFormatVersion", 4).put("externalInvoiceVersion", 1).put("orderHistoryVersion", 1)
                .put("supplyWorkflowVersion", 1).put("stockInPricingVersion", 1)
                .put("materialVatVersion", 1).put("barcodeCardVersion", 1);
        b.put("externalDraftContext", new JSONObject().put("version", 1).put("centerId", desktopId)
                .put("companyId", data.getString("companyId")).put("userId", data.getString("userId")));
        if (depot) {
            b.put("depotName", "oil".equals(profile) ? "Madeni Yağlar" : data.getJSONArray("locations").getJSONObject(0).getString("name"))
                    .put("allowedModes", new JSONArray(List.of("in", "out", "transfer", "vehicle", "employee", "barcode", "delete")));
        }
        b.put("pumpAccess", new JSONObject().put("enabled", true).put("admin", "admin".equals(profile))
                .put("kinds", new JSONArray().put("fuel").put("adblue"))
                .put("permissionVersion", pumpPermissionVersion()));
        b.put("offlineContext", new JSONObject().put("companyId", data.getString("companyId"))
                .put("nodeId", data.getString("nodeId")).put("epoch", data.getString("epoch")));
        for (BootstrapPart part : bootstrapParts) part.add(b);
        return b;
    }

    /** A product as the app reads it, with sourceLocations and the stock at locationId (or in total). */
    public synchronized JSONObject product(String id, String locationId) throws JSONException {
        JSONObject stored = find(array("products"), id);
        if (stored == null) return null;
        JSONObject product = new JSONObject(stored.toString());
        JSONObject stock = (JSONObject) product.remove("stock");
        JSONArray sources = new JSONArray();
        String best = "";
        double bestQty = -1, total = 0;
        for (Iterator<String> it = stock == null ? Collections.emptyIterator() : stock.keys(); it.hasNext(); ) {
            String location = it.next();
            double qty = stock.getDouble(location);
            sources.put(new JSONObject().put("id", location).put("stock", qty));
            total += qty;
            if (qty > bestQty) { best = location; bestQty = qty; }
        }
        boolean here = stock != null && !locationId.isEmpty() && stock.has(locationId);
        return product.put("sourceLocations", sources).put("sourceLocationId", here ? locationId : best)
                .put("stock", here ? stock.getDouble(locationId) : locationId.isEmpty() ? total : 0);
    }

    /** The live data set; routes read and change it while holding the desktop's lock. */
    public JSONObject data() { return data; }

    public String desktopId() { return desktopId; }

    /** The data set's array under key (never null). */
    public synchronized JSONArray array(String key) {
        JSONArray value = data.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /** The object with the given "id" in array, or null. */
    public static JSONObject find(JSONArray array, String id) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /** The stock of a product at a location (0 when it has none there). */
    public synchronized double stock(String productId, String locationId) {
        JSONObject product = find(array("products"), productId);
        JSONObject stock = product == null ? null : product.optJSONObject("stock");
        return stock == null ? 0 : stock.optDouble(locationId, 0);
    }

    /** Adds delta (negative to take out) to a product's stock at a location. */
    public synchronized void addStock(String productId, String locationId, double delta) throws JSONException {
        JSONObject product = find(array("products"), productId);
        if (product == null) throw new JSONException("unknown product " + productId);
        JSONObject stock = product.optJSONObject("stock");
        if (stock == null) product.put("stock", stock = new JSONObject());
        stock.put(locationId, Math.round((stock.optDouble(locationId, 0) + delta) * 1e6) / 1e6);
        touch();
    }

    /** Stores a checked request for 10 minutes; /terminal/movement commits it once. Returns its quoteId. */
    public synchronized String quote(JSONObject summary, Apply apply) {
        String id = UUID.randomUUID().toString();
        quotes.put(id, new Quote(summary, apply, System.currentTimeMillis() + 600_000));
        return id;
    }

    // ---------------------------------------------------------------- routes

    private void registerRoutes() {
        route("POST", "/pair", this::pair);
        openRoutes.put("POST /pair", true);
        route("GET", "/terminal/bootstrap", call -> Reply.ok(bootstrap()));
        route("GET", "/terminal/ping", this::ping);
        route("GET", "/terminal/changes", this::changes);
        route("GET", "/terminal/update", call -> Reply.ok(new JSONObject().put("versionCode", 141)
                .put("versionName", "0.4.129").put("packageName", "com.vellebex.reader")
                .put("bytes", 1).put("sha256", sha256Hex(new byte[1]))));
        route("POST", "/terminal/diagnostics", this::diagnostics);
        route("POST", "/terminal/movement", this::movement);
        // No administrator has asked for a PIN reset on this desktop.
        route("GET", "/terminal/pin/status", call -> Reply.ok(new JSONObject().put("pending", false)));
        route("POST", "/terminal/pin/complete", call -> Reply.error(409, "Bu PIN sıfırlama isteği bilgisayarda bulunamadı."));
        // Each area of the desktop registers its own routes (after these, so it may replace one).
        new StandInStock(this);
        new StandInFleet(this);
        pumps = new StandInPumps(this);
        new StandInDocuments(this);
        new StandInDrafts(this);
        guard = new StandInGuard(this);
        new StandInMachines(this);
    }

    private Reply pair(Call call) throws Exception {
        byte[] sent = call.body.optString("secret").getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(sent, secret.getBytes(StandardCharsets.UTF_8))) {
            return Reply.error(403, "Eşleştirme kodu geçersiz ya da daha önce kullanılmış. Bilgisayardan yeni QR oluşturun.");
        }
        secret = randomHex(32); // one-time: the next pairingQr() carries a new secret
        String token = randomHex(32), deviceId = UUID.randomUUID().toString();
        devices.put(token, deviceId);
        return Reply.ok(new JSONObject().put("token", token).put("id", deviceId));
    }

    private Reply ping(Call call) throws Exception {
        JSONObject ping = new JSONObject().put("ok", true)
                .put("resetToken", resetToken()).put("policyVersion", policyVersion())
                .put("pumpPermissionVersion", pumpPermissionVersion()).put("canViewValues", canViewValues())
                .put("scans", new JSONArray()).put("scanStates", new JSONObject()).put("diagnosticsVersion", 1);
        for (PingPart part : pingParts) {
            Reply instead = part.add(call, ping);
            if (instead != null) return instead;
        }
        return Reply.ok(ping);
    }

    private Reply changes(Call call) throws Exception {
        long since;
        try { since = Long.parseLong(call.param("since")); } catch (NumberFormatException e) { since = -1; }
        JSONObject reply = new JSONObject().put("revision", revision).put("policyVersion", policyVersion());
        if (since == revision) return Reply.ok(reply.put("unchanged", true));
        reply.put("unchanged", false).put("bootstrap", bootstrap());
        JSONObject product = call.param("product").isEmpty() ? null : product(call.param("product"), call.param("location"));
        if (product != null) reply.put("product", product);
        return Reply.ok(reply);
    }

    /** Commits a quote once; the same requestId gets the same reply again. */
    private Reply movement(Call call) throws Exception {
        String requestId = call.body.optString("requestId");
        if (!requestId.matches("[0-9a-f-]{36}")) return Reply.error(400, "İstek kimliği geçersiz.");
        JSONObject done = movements.get(requestId);
        if (done != null) return Reply.ok(new JSONObject(done.toString()));
        Quote quote = quotes.remove(call.body.optString("quoteId"));
        if (quote == null || quote.expires() < System.currentTimeMillis()) {
            return new Reply(409, new JSONObject().put("error", "Onay süresi doldu. Bilgileri yeniden kontrol edin.")
                    .put("notSaved", true).put("code", "QUOTE_EXPIRED"));
        }
        JSONObject reply;
        try {
            reply = quote.apply().apply().put("ok", true).put("requestId", requestId);
        } catch (Exception changed) {
            // The data changed since the check (stock, order): nothing was saved.
            return new Reply(409, new JSONObject().put("error", String.valueOf(changed.getMessage()))
                    .put("notSaved", true).put("code", "QUOTE_CHANGED"));
        }
        if (!reply.has("summary")) reply.put("summary", quote.summary());
        movements.put(requestId, reply);
        touch();
        return Reply.ok(new JSONObject(reply.toString()));
    }

    private Reply diagnostics(Call call) throws Exception {
        JSONArray events = call.body.optJSONArray("events");
        if (call.body.optInt("format") != 1 || events == null || events.length() < 1 || events.length() > 10) {
            return Reply.error(400, "Tanılama kaydı biçimi desteklenmiyor.");
        }
        JSONArray accepted = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String id = event.getString("id");
            boolean known = diagnostics.stream().anyMatch(e -> id.equals(e.optString("id")));
            if (!known) diagnostics.add(new JSONObject(event.toString()).put("deviceId", call.deviceId));
            accepted.put(id);
        }
        return Reply.ok(new JSONObject().put("format", 1).put("accepted", accepted));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange exchange) {
        try {
            Reply reply;
            try { reply = dispatch(exchange); }
            catch (JSONException e) { reply = Reply.error(400, "Geçersiz istek: " + e.getMessage()); }
            catch (Exception e) { reply = Reply.error(500, "Bilgisayarda beklenmeyen hata: " + e); }
            byte[] out = reply.file() != null ? reply.file() : reply.body().toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.file() != null ? "application/octet-stream" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), out.length);
            exchange.getResponseBody().write(out);
        } catch (IOException ignored) {
            // the phone went away; nothing to answer
        } finally {
            exchange.close();
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String key = method + " " + path;
        byte[] raw = readBody(exchange.getRequestBody());
        if (raw == null) return Reply.error(413, "İstek çok büyük.");
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String deviceId = "";
        if (!openRoutes.containsKey(key)) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            synchronized (this) { deviceId = devices.getOrDefault(token, ""); }
            if (deviceId.isEmpty()) {
                return Reply.error(401, "Eşleşme doğrulanamadı. Bilgisayardan yeni QR ile eşleştirin.");
            }
        }
        Route route = routes.get(key);
        if (route == null) return Reply.error(404, "Bu istek bilgisayarda tanımlı değil: " + path);
        Call call = new Call(method, path, query(exchange.getRequestURI().getRawQuery()), body, deviceId,
                exchange.getRequestHeaders().getFirst("X-Vellebex-Workspace"));
        synchronized (this) { return route.handle(call); }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            if (out.size() + n > MAX_BODY) return null;
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Form-decodes a raw query ("+" is a space, as the app's URLEncoder writes it). */
    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    // ---------------------------------------------------------------- UDP discovery

    /** Answers {"kind":"vellebex-reader-v1","desktopId","nonce"} probes from port 4791 itself. */
    private void discoveryLoop() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                JSONObject probe = new JSONObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                String nonce = probe.optString("nonce");
                if (!"vellebex-reader-v1".equals(probe.optString("kind"))
                        || !desktopId.equals(probe.optString("desktopId")) || !nonce.matches("[a-f0-9]{32}")) continue;
                byte[] reply = new JSONObject().put("desktopId", desktopId).put("nonce", nonce)
                        .put("port", HTTPS_PORT).toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (JSONException ignored) {
                // not a probe
            } catch (IOException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    // ---------------------------------------------------------------- setup helpers

    /** Reads the data set from -Dvellebex.desktop.data or stubs/desktop-data.json (working directory). */
    private static JSONObject loadData() throws Exception {
        String property = System.getProperty("vellebex.desktop.data");
        List<Path> candidates = property != null ? List.of(Paths.get(property))
                : List.of(Paths.get("stubs", "desktop-data.json"), Paths.get("desktop-data.json"));
        for (Path path : candidates) {
            if (Files.isRegularFile(path)) return new JSONObject(Files.readString(path, StandardCharsets.UTF_8));
        }
        throw new IOException("Stand-in desktop data not found: " + candidates);
    }

    /** Makes a self-signed RSA certificate (valid 3 days) with the JDK's keytool and loads it. */
    private static KeyStore selfSigned(String ip, char[] password) throws Exception {
        Path dir = Files.createTempDirectory("stand-in-desktop");
        Path file = dir.resolve("desktop.p12");
        try {
            Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
            String pass = new String(password);
            Process process = new ProcessBuilder(Files.isExecutable(keytool) ? keytool.toString() : "keytool",
                    "-genkeypair", "-alias", "desktop", "-keyalg", "RSA", "-keysize", "2048",
                    "-sigalg", "SHA256withRSA", "-validity", "3", "-dname", "CN=Vellebex Stand-in Desktop",
                    "-ext", "SAN=ip:" + ip, "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", pass, "-keypass", pass, "-noprompt").redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) { store.load(in, password); }
            return store;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    private static JSONArray copy(JSONArray array) throws JSONException { return new JSONArray(array.toString()); }

    private static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    static String sha256Hex(byte[] value) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(value)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
