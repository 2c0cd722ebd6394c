/*
 * Runs a handheld's HTTPS link to a paired desktop, keeping its pairing state in the private
 * SharedPreferences file "bond". pair() checks a QR payload, finds a reachable address and stores
 * the identity JSON, encrypted token, device id and working address; every later call reads these
 * back through bond() and readToken(). Most calls build candidate addresses and pass them, with an
 * EndpointPolicy.Attempt callback object, to EndpointPolicy.connect; the callback can fall back to
 * UDP broadcast discovery on Wi-Fi. Every HTTP exchange goes through openPinned, which binds the
 * socket to a chosen Android Network and accepts only a server certificate whose SHA-256 equals
 * the paired fingerprint. Scanning must run in order: prepareScan saves a work-order id, send
 * turns it into a pending scan, and retryPending posts that scan and clears it only on success.
 */
package com.vellebex.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable state is not synchronized: context and resultMessage are plain fields.
 * diagnosticsSupported is volatile, so a value written after one ping is visible to requests made
 * on other threads.
 */
final class ReaderClient {
    /**
     * Keys used here are identity, protectedToken, legacy token, deviceId, ip, pending,
     * scanningContext and personnelLane. Multi-key writes go through a single commit() so they
     * land together or not at all.
     */
    final SharedPreferences prefs;
    /**
     * Last user-facing status text, written only through message() by pair, loadContext and
     * retryPending; it stays empty until one of them succeeds.
     */
    String resultMessage = "";

    private final Context app;
    private final TerminalDiagnostics diagnostics;
    final SharedDriverLogin driverLogin = new SharedDriverLogin();
    private volatile boolean diagnosticsSupported;
    /**
     * Holds the latest /context reply. prepareScan reads its id and plate, so it is only valid
     * after loadContext has succeeded.
     */
    private JSONObject context;

    ReaderClient(Context context) {
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences("bond", Context.MODE_PRIVATE);
        diagnostics = TerminalDiagnostics.get(app);
    }

    /**
     * A legacy plain "token" also counts as paired; readToken migrates it to the encrypted key on
     * first use.
     */
    boolean hasToken() {
        return prefs.contains("protectedToken") || prefs.contains("token");
    }

    /**
     * Prefers the encrypted token. Otherwise it moves a legacy plain token to the encrypted key
     * and deletes the plain one in one commit. If that commit fails it throws and keeps the plain
     * token, so the next call retries the migration. It throws a re-pair message when neither key
     * exists.
     */
    private String readToken() throws Exception {
        if (prefs.contains("protectedToken")) {
            return TokenStore.decrypt(prefs.getString("protectedToken", ""));
        }
        String plain = prefs.getString("token", null);
        if (plain == null) throw new IOException("Bilgisayardan QR ile yeniden eşleştirin.");
        String encrypted = TokenStore.encrypt(plain);
        if (!prefs.edit().putString("protectedToken", encrypted).remove("token").commit()) {
            throw new IOException("Güvenli telefon kaydı oluşturulamadı.");
        }
        return plain;
    }

    private void message(String value) { resultMessage = value; }

    /**
     * Fetches context over the network first, then saves its id synchronously. send() consumes and
     * removes this key, so each scan needs its own prepareScan call.
     */
    String prepareScan() throws Exception {
        loadContext();
        if (!prefs.edit().putString("scanningContext", context.getString("id")).commit()) {
            throw new IOException("İş emri telefona kaydedilemedi.");
        }
        return context.getString("plate");
    }

    /**
     * Order matters. Timeout, connect, route and SSL exceptions are all IOExceptions, so they must
     * be tested before the generic IOException branch. That branch shows getMessage(), which is
     * how the texts thrown across this class, and ServerReply's server-supplied error, reach the
     * user.
     */
    static String explain(Exception error) {
        if (error instanceof JSONException) return "QR içeriği geçersiz. Bilgisayardaki Android eşleştir ekranının QR kodunu okutun.";
        if (error instanceof SocketTimeoutException || error instanceof ConnectException
                || error instanceof NoRouteToHostException) {
            return "Bilgisayara ulaşılamadı. Vellebex açık olmalı. Aynı Wi-Fi dışında Tailscale bağlantısını kontrol edin.";
        }
        if (error instanceof SSLException) {
            return "Bilgisayarın sertifikası doğrulanamadı. Bilgisayardan yeni QR oluşturun.";
        }
        if (error instanceof IOException) {
            return error.getMessage() == null ? "Bağlantı kurulamadı. Yeniden deneyin." : error.getMessage();
        }
        return "İşlem tamamlanamadı. Uygulamayı yeniden açıp tekrar deneyin.";
    }

    /**
     * Returns the first network whose capabilities EndpointPolicy.acceptsNetwork approves for the
     * mode, passing the Wi-Fi transport, VPN transport and NOT_VPN flags. Networks whose
     * capabilities come back null are skipped. If none fits, it throws an IOException with a
     * mode-specific message.
     */
    private Network network(boolean tailscale) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
            if (capabilities != null && EndpointPolicy.acceptsNetwork(tailscale,
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))) {
                return candidate;
            }
        }
        throw new IOException(tailscale
                ? "Uzak bağlantı için Tailscale'i açıp bilgisayarınızın özel ağına bağlanın."
                : "Yerel bağlantı için bilgisayarla aynı Wi-Fi ağına bağlanın. Dışarıdaysanız Tailscale'i açın.");
    }

    /**
     * The local (non-`tailscale`) mode; discovery always binds to this network.
     */
    private Network wifi() throws IOException {
        return network(false);
    }

    /**
     * Probe-only wrapper. Each call rescans all networks, so one request can enumerate them
     * several times.
     */
    private boolean available(boolean tailscale) {
        try {
            network(tailscale);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Only the first eight listed addresses are used. The saved "ip" and both mode availability
     * flags are passed along for EndpointPolicy.candidates to order or filter.
     */
    private List<String> endpoints(JSONObject bond) {
        List<String> listed = new ArrayList<>();
        JSONArray ips = bond.optJSONArray("ips");
        if (ips != null) {
            for (int index = 0; index < Math.min(ips.length(), 8); index++) listed.add(ips.optString(index));
        }
        return EndpointPolicy.candidates(prefs.getString("ip", ""), listed,
                available(false), available(true));
    }

    /**
     * Same as endpoints() but with an empty saved address, since no working address exists before
     * pairing.
     */
    private List<String> pairEndpoints(JSONObject pairing) {
        List<String> listed = new ArrayList<>();
        JSONArray ips = pairing.optJSONArray("ips");
        if (ips != null) {
            for (int index = 0; index < Math.min(ips.length(), 8); index++) listed.add(ips.optString(index));
        }
        return EndpointPolicy.candidates("", listed, available(false), available(true));
    }

    /**
     * Builds the error shown after every address failed. remote is true if any listed address,
     * with no cap of eight here, is classified remote. Checks run in order: no usable network at
     * all, then no remote address recorded, then whether the remote-mode network is currently up.
     */
    private IOException unavailable(JSONObject bond) {
        JSONArray ips = bond.optJSONArray("ips");
        boolean remote = false;
        if (ips != null) for (int index = 0; index < ips.length(); index++) {
            remote |= EndpointPolicy.remote(ips.optString(index));
        }
        if (!available(false) && !available(true)) {
            return new IOException("Bağlantı yok. Aynı Wi-Fi ağına bağlanın veya Tailscale'i açın.");
        }
        if (!remote) {
            return new IOException("Bilgisayara ulaşılamadı. Uzak adres eşleştirmede kayıtlı değil; bilgisayarda Tailscale açıkken bir kez QR ile eşleştirin.");
        }
        return new IOException(available(true)
                ? "Bilgisayara ulaşılamadı. Vellebex açık olmalı; Tailscale'de bilgisayarın çevrimiçi ve uzak terminal bağlantısının hazır olduğunu kontrol edin."
                : "Bilgisayar yerel ağda bulunamadı. Farklı Wi-Fi veya mobil internet için Tailscale'i açın.");
    }

    /**
     * Broadcasts a JSON probe carrying desktopId and a fresh 32-hex-digit nonce (a UUID without
     * dashes). It returns the source address of the first reply that DiscoveryPolicy.accepts
     * matches against the expected desktopId, echoed nonce and ports.
     */
    private String discover(JSONObject bond) throws Exception {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        JSONObject probe = new JSONObject().put("kind", "vellebex-reader-v1")
                .put("desktopId", bond.getString("desktopId")).put("nonce", nonce);
        Network network = wifi();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> endpoints = new ArrayList<>();
        // Local addresses are written in prefix form, e.g. an address with prefix 24 becomes
        // "a.b.c.d/24". DiscoveryPolicy.targets derives the send destinations from these.
        LinkProperties properties = manager.getLinkProperties(network);
        if (properties != null) for (LinkAddress address : properties.getLinkAddresses()) {
            endpoints.add(address.getAddress().getHostAddress() + "/" + address.getPrefixLength());
        }
        List<String> targets = DiscoveryPolicy.targets(endpoints);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Android Wi-Fi drops incoming broadcast and multicast unless a multicast lock is held.
        // With reference counting off, the single release in finally frees it.
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock("vellebex-discovery");
        lock.setReferenceCounted(false);
        lock.acquire();
        try (DatagramSocket socket = new DatagramSocket()) {
            // Forces packets onto the Wi-Fi network even when another network, such as mobile
            // data, is the default.
            network.bindSocket(socket);
            socket.setBroadcast(true);
            byte[] bytes = probe.toString().getBytes(StandardCharsets.UTF_8);
            // Up to three rounds. Each round sends to every target, then listens for up to 1500
            // ms.
            for (int attempt = 0; attempt < 3; attempt++) {
                boolean sent = false;
                IOException lastError = null;
                for (String target : targets) {
                    try {
                        socket.send(new DatagramPacket(bytes, bytes.length,
                                InetAddress.getByName(target), 4791));
                        sent = true;
                    }
                    catch (IOException error) { lastError = error; }
                }
                // A round fails hard only when every target's send failed; the last send error is
                // rethrown.
                if (!sent) throw lastError == null ? new IOException("Yerel arama gönderilemedi.") : lastError;
                // The deadline uses the monotonic elapsedRealtime clock and remaining is
                // recomputed each pass, so rejected replies don't extend the window. For example,
                // a stray reply at 1200 ms leaves 300 ms of timeout.
                long deadline = SystemClock.elapsedRealtime() + 1500;
                while (true) {
                    int remaining = DiscoveryPolicy.remaining(deadline, SystemClock.elapsedRealtime());
                    if (remaining <= 0) break;
                    try {
                        socket.setSoTimeout(remaining);
                        // A datagram longer than 1024 bytes is truncated to the buffer and will
                        // usually fail to parse, so it is skipped.
                        byte[] buffer = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        JSONObject reply = new JSONObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                        String hostAddress = packet.getAddress().getHostAddress();
                        if (DiscoveryPolicy.accepts(bond.getString("desktopId"), nonce,
                                reply.optString("desktopId"), reply.optString("nonce"),
                                reply.optInt("port"), packet.getPort(), hostAddress)) return hostAddress;
                    } catch (SocketTimeoutException ignored) {
                        break;
                    } catch (JSONException ignored) {}
                }
            }
        } finally { lock.release(); }
        // Reached after three rounds with no accepted reply, about 4.5 s of listening in total.
        throw new IOException("Bilgisayar bulunamadı. Vellebex açık mı ve iki cihaz aynı Wi-Fi ağında mı kontrol edin.");
    }
    /**
     * Returns 64 lowercase hex digits of the SHA-256 of the DER-encoded certificate. The & 0xff
     * makes each byte 0..255 so it always gives two digits, e.g. byte -1 becomes "ff".
     */
    private String fingerprint(X509Certificate certificate) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder value = new StringBuilder();
        for (byte b : digest) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }

    /**
     * The stored fingerprint must already be in fingerprint()'s exact format, because comparison
     * is plain String.equals.
     */
    private HttpsURLConnection openPinned(JSONObject bond, String ip, String path, String token) throws Exception {
        String expectedFingerprint = bond.getString("fingerprint");
        if (!expectedFingerprint.matches("[a-f0-9]{64}")) {
            throw new IOException("Eşleştirme sertifikası geçersiz.");
        }
        // Chain building, issuers and CA roots play no part. Only the leaf certificate's validity
        // dates and its pinned fingerprint decide, and client certificate checks are always
        // refused.
        X509TrustManager trustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException();
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    if (chain.length < 1) throw new Exception();
                    chain[0].checkValidity();
                    if (!expectedFingerprint.equals(fingerprint(chain[0]))) throw new Exception();
                } catch (Exception error) {
                    throw new CertificateException("Eşleşen bilgisayar sertifikası doğrulanamadı.");
                }
            }

            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        // A fresh TLS context per connection carrying only the pinning trust manager, with default
        // key managers and randomness.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustManager}, null);
        // The address is checked before it is put into a URL.
        if (!EndpointPolicy.valid(ip)) throw new IOException("Geçersiz bilgisayar adresi.");
        // Remote-classified addresses go over the remote-mode network and others over Wi-Fi;
        // network() throws if that network is absent.
        HttpsURLConnection connection = (HttpsURLConnection)
                network(EndpointPolicy.remote(ip)).openConnection(new URL("https://" + ip + ":" + BuildConfig.READER_PORT + path));
        connection.setSSLSocketFactory(context.getSocketFactory());
        // The desktop is reached by IP, so hostname matching is replaced by the same fingerprint
        // test on the session's first peer certificate.
        connection.setHostnameVerifier((host, session) -> {
            try {
                return expectedFingerprint.equals(fingerprint((X509Certificate) session.getPeerCertificates()[0]));
            } catch (Exception error) {
                return false;
            }
        });
        // Base timeouts are 4 s connect and 6 s read; request() and downloadUpdate raise the read
        // timeout for slow routes. With redirects off, a 3xx is handled as an ordinary non-200
        // reply.
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(6000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Vellebex-Update-Lineage", "1");
        connection.setRequestProperty("X-Vellebex-Pin", "1");
        connection.setRequestProperty("X-Vellebex-Personnel", "1");
        // The workspace header comes from WorkshopTransportPolicy.lane using the saved
        // personnelLane, which defaults to "menu".
        connection.setRequestProperty("X-Vellebex-Workspace", WorkshopTransportPolicy.lane(path,
                prefs.getString("personnelLane", "menu")));
        if (path.startsWith("/terminal/")) {
            connection.setRequestProperty("X-Vellebex-Auto-Source", "2");
        }
        // pair() passes a null token, so the pairing request carries no Authorization header.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /**
     * Read timeouts are overridden after openPinned, and later checks win. For example,
     * machine-parts with op "ocr" first gets 45 s, then 90 s.
     */
    private JSONObject request(JSONObject bond, String ip, String path, JSONObject json, String token) throws Exception {
        HttpsURLConnection connection = openPinned(bond, ip, path, token);
        if ("/terminal/document-read".equals(path)) {
            connection.setReadTimeout(90_000);
        }
        if ("/terminal/guard/help".equals(path)) connection.setReadTimeout(70_000);
        if (path.equals("/terminal/external-service-draft")
                || path.startsWith("/terminal/external-service-draft/")
                || path.startsWith("/terminal/machine-parts")
                || WorkshopTransportPolicy.isWorkshopRoute(path)
                || path.startsWith("/terminal/sketch-purchase")
                || WorkshopTransportPolicy.isStockIdentifyRoute(path)) {
            connection.setReadTimeout(45_000);
        }
        if (path.startsWith("/terminal/machine-parts") && json != null
                && java.util.Arrays.asList("ocr", "internet-suggestions")
                .contains(json.optString("op"))) {
            connection.setReadTimeout(90_000);
        }
        try {
            // A body makes this a POST; with no body the default GET is sent.
            if (json != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Responses of 400 and above are read from the error stream. When there is none, the
            // call fails with an IOException.
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in == null) throw new IOException("Bilgisayar yanıt vermedi.");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // Large-payload routes get a bigger reply cap than ordinary terminal calls.
                int limit = path.startsWith("/terminal/machine-parts")
                        || WorkshopTransportPolicy.isWorkshopRoute(path)
                        || path.startsWith("/terminal/sketch-purchase")
                        || WorkshopTransportPolicy.isStockIdentifyRoute(path)
                        ? 12 * 1024 * 1024 : 512 * 1024;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                    // The limit is checked after each chunk is written, so up to limit plus 1023
                    // bytes can be buffered before the abort. An ordinary route is stopped once
                    // past 524288 bytes.
                    if (bytes.size() > limit) throw new IOException("Geçersiz yanıt.");
                }
                // Both success and error bodies must be JSON; a non-JSON body raises JSONException
                // rather than an IOException.
                JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
                if (code == 200) return reply;
                // Any status other than 200, including other 2xx and 3xx, becomes a ServerReply. A
                // 404 on a terminal route gets a fixed install-the-desktop-update message;
                // otherwise the server's "error" text is used, with its notSaved flag and "code"
                // field.
                throw new ServerReply(path.startsWith("/terminal/") && code == 404
                        ? "Bilgisayardaki el terminali güncellemesini kurup programı yeniden açın."
                        : reply.optString("error", "Bağlantı hatası"), code,
                        reply.optBoolean("notSaved", false), reply.optString("code"));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Requires a token, but a missing identity becomes "{}", so later getString("desktopId") or
     * getString("fingerprint") calls throw JSONException.
     */
    private JSONObject bond() throws Exception {
        if (!hasToken()) throw new IOException("Önce bilgisayarla QR eşleştirmesi yapın.");
        return new JSONObject(prefs.getString("identity", "{}"));
    }

    /**
     * Wraps every connected call for diagnostics. A ping reply switches diagnostics support on
     * only when diagnosticsVersion is 1, and only then is the sendDiagnostics callback handed
     * over. Failures are reported with path, whether a body was sent and the HTTP status (0 unless
     * ServerReply), then rethrown unchanged.
     */
    private JSONObject connectedRequest(String path, JSONObject json) throws Exception {
        String binding = TerminalDiagnostics.binding(prefs.getAll());
        if (diagnostics != null) diagnostics.bound(binding);
        try {
            JSONObject reply = connectedRequestRaw(path, json);
            if (path.startsWith("/terminal/ping")) {
                diagnosticsSupported = reply.optInt("diagnosticsVersion") == 1;
            }
            if (diagnostics != null && diagnosticsSupported) {
                diagnostics.connected(binding, this::sendDiagnostics);
            }
            return reply;
        } catch (Exception error) {
            if (diagnostics != null) {
                diagnostics.failure(path, json != null,
                        error, error instanceof ServerReply ? ((ServerReply) error).status : 0);
            }
            throw error;
        }
    }

    /**
     * Only non-IO exceptions are reported, with an empty path, since network-side failures are
     * recorded inside connectedRequest.
     */
    void recordLocalFailure(Exception error) {
        if (diagnostics != null && !(error instanceof IOException)) {
            diagnostics.failure("", false, error, 0);
        }
    }

    /**
     * Refuses to upload if the pairing binding changed since diagnostics captured it. It accepts
     * only the encrypted token and does not migrate a plain one. Its connected callback does not
     * save the working address.
     */
    private JSONObject sendDiagnostics(final JSONObject json, final String binding) throws Exception {
        Map<String, ?> all = prefs.getAll();
        if (!binding.equals(TerminalDiagnostics.binding(all))) {
            throw new IOException("Diagnostic binding changed");
        }
        final JSONObject bond = new JSONObject((String) all.get("identity"));
        Object protectedToken = all.get("protectedToken");
        if (!(protectedToken instanceof String)) {
            throw new IOException("Diagnostic pairing unavailable");
        }
        final String token = TokenStore.decrypt((String) protectedToken);
        return EndpointPolicy.connect(endpoints(bond), new EndpointPolicy.Attempt<JSONObject>() {
            @Override public JSONObject request(String endpoint) throws Exception {
                return ReaderClient.this.request(bond, endpoint, "/terminal/diagnostics", json, token);
            }
            @Override public String discover() throws Exception {
                return available(false) ? ReaderClient.this.discover(bond) : null;
            }
            // Server replies and TLS failures are flagged fatal to EndpointPolicy.connect; other
            // IOExceptions are not.
            @Override public boolean fatal(IOException error) { return error instanceof ServerReply || error instanceof SSLException; }
            @Override public void connected(String endpoint) {}
        }, () -> new IOException("Diagnostic upload unavailable"));
    }

    /**
     * Resolves the bond and token once, before any address is tried. The last argument is true
     * only for bodiless ping paths with a query string.
     */
    private JSONObject connectedRequestRaw(final String path, final JSONObject json) throws Exception {
        final JSONObject bond = bond();
        final String token = readToken();
        return EndpointPolicy.connect(endpoints(bond), new EndpointPolicy.Attempt<JSONObject>() {
            @Override public JSONObject request(String ip) throws Exception {
                return ReaderClient.this.request(bond, ip, path, json, token);
            }
            @Override public String discover() throws Exception {
                return available(false) ? ReaderClient.this.discover(bond) : null;
            }
            @Override public boolean fatal(IOException error) { return error instanceof ServerReply || error instanceof SSLException; }
            // The address that worked is saved as "ip", and endpoints() passes it to
            // EndpointPolicy.candidates on the next call.
            @Override public void connected(String endpoint) { prefs.edit().putString("ip", endpoint).commit(); }
        }, () -> unavailable(bond), json == null && path.startsWith("/terminal/ping?"));
    }

    JSONObject terminalRequest(String action, JSONObject json) throws Exception {
        return connectedRequest("/terminal/" + action, json);
    }


    /**
     * Hashes the desktop binding, a newline and the stored encrypted token into 64 hex digits. The
     * value changes after re-pairing or token re-encryption; it is empty when either part is
     * missing or on any error.
     */
    String stockBinding() {
        try {
            Map<String, ?> all = prefs.getAll();
            String desktop = TerminalDiagnostics.binding(all);
            Object token = all.get("protectedToken");
            if (desktop.isEmpty() || !(token instanceof String)) return "";
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((desktop + "\n" + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            for (byte item : digest) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Only stock section routes are accepted. Identity, device id, encrypted token and binding are
     * snapshotted up front. same() re-checks them before and after each request, and on failure,
     * so a reply belonging to a pairing replaced mid-flight is discarded.
     */
    JSONObject stockRefreshRequest(final String route) throws Exception {
        if (route == null || !route.startsWith("section?section=stock&")) {
            throw new IOException("Geçersiz stok yenileme isteği.");
        }
        Map<String, ?> all = prefs.getAll();
        final String binding = stockBinding();
        final Object identity = all.get("identity"), deviceId = all.get("deviceId"), protectedToken = all.get("protectedToken");
        if (binding.isEmpty() || !(identity instanceof String) || !(deviceId instanceof String) ||
            !(protectedToken instanceof String)) throw new IOException("Terminal bağlantısı doğrulanamadı.");
        final JSONObject bond = new JSONObject((String) identity);
        final String token = TokenStore.decrypt((String) protectedToken);
        List<String> listed = new ArrayList<>();
        JSONArray ips = bond.optJSONArray("ips");
        if (ips != null) {
            // Same eight-address cap as endpoints(), but read from the snapshot rather than fresh
            // preferences.
            for (int index = 0; index < Math.min(ips.length(), 8); index++) listed.add(ips.optString(index));
        }
        Object savedIp = all.get("ip");
        List<String> endpoints = EndpointPolicy.candidates(savedIp instanceof String ? (String) savedIp : "",
                listed, available(false), available(true));
        return EndpointPolicy.connect(endpoints, new EndpointPolicy.Attempt<JSONObject>() {
            private boolean same() {
                Map<String, ?> current = prefs.getAll();
                return binding.equals(stockBinding()) && identity.equals(current.get("identity")) &&
                    deviceId.equals(current.get("deviceId")) && protectedToken.equals(current.get("protectedToken"));
            }

            @Override public JSONObject request(String ip) throws Exception {
                if (!same()) throw new IOException("Terminal bağlantısı değişti.");
                try {
                    JSONObject reply = ReaderClient.this.request(bond, ip, "/terminal/" + route, null, token);
                    if (!same()) throw new IOException("Terminal bağlantısı değişti.");
                    return reply;
                } catch (Exception error) {
                    if (!same()) throw new IOException("Terminal bağlantısı değişti.");
                    throw error;
                }
            }

            @Override public String discover() throws Exception {
                // Discovery is skipped, by returning null, once the pairing has changed or Wi-Fi
                // is unavailable.
                return same() && available(false) ? ReaderClient.this.discover(bond) : null;
            }

            @Override public boolean fatal(IOException error) {
                return error instanceof ServerReply || error instanceof SSLException;
            }

            @Override public void connected(String ip) {}
        }, () -> unavailable(bond));
    }

    /**
     * Allows only the listed operations, either exactly or followed by a query string. It uses
     * only the saved address, with no fallback or discovery. ServerReply passes through as-is;
     * other IOExceptions are wrapped in a message asking the user to check the record list before
     * retrying.
     */
    JSONObject machineRequest(String operation, JSONObject payload) throws Exception {
        if (!operation.equals("machine-parts") && !operation.startsWith("machine-parts?")
                && !operation.equals("model-workshop") && !operation.startsWith("model-workshop?")
                && !operation.equals("sketch-purchase") && !operation.startsWith("sketch-purchase?")
                && !operation.equals("stock-identify")
                && !operation.startsWith("stock-identify?")) {
            throw new IOException("Geçersiz işlem.");
        }
        JSONObject bond = bond();
        String token = readToken();
        String ip = prefs.getString("ip", "");
        if (!EndpointPolicy.valid(ip)) throw new IOException("Merkez adresi bulunamadı. Bağlantıyı yenileyin.");
        try {
            return request(bond, ip, "/terminal/" + operation, payload, token);
        } catch (ServerReply reply) {
            throw reply;
        } catch (IOException error) {
            throw new IOException("Merkezden yanıt alınamadı. Tekrar denemeden kayıt listesini kontrol edin.", error);
        }
    }

    /**
     * Android P and later expose the long version code; older releases only have the int field.
     */
    private static long packageVersion(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * On P and later these are the current APK signers, or null when signingInfo is absent; older
     * releases use the deprecated signatures field.
     */
    private static Signature[] signatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        @SuppressWarnings("deprecation")
        Signature[] value = info.signatures;
        return value;
    }

    private static String[] certificates(Signature[] values) {
        if (values == null) return null;
        String[] value = new String[values.length];
        for (int index = 0; index < values.length; index++) value[index] = values[index].toCharsString();
        return value;
    }

    /**
     * On P and later the signing lineage is used only for a single signer; multiple signers yield
     * null. Before P the current signatures stand in for history.
     */
    private static String[] history(PackageInfo info) {
        Signature[] value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo != null && !info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getSigningCertificateHistory() : null
                : signatures(info);
        return certificates(value);
    }

    /**
     * SigningPolicy.accepts receives current signers and history for both the installed package
     * and the downloaded archive.
     */
    private static boolean acceptsSigner(PackageInfo installed, PackageInfo archive) {
        return SigningPolicy.accepts(certificates(signatures(installed)), history(installed),
                certificates(signatures(archive)), history(archive));
    }

    String installedVersion() {
        try { return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; }
        catch (Exception ignored) { return "Bilinmiyor"; }
    }

    /**
     * Returns the offered versionName when UpdateAvailability.newer approves the metadata,
     * otherwise "". A missing metadata field raises JSONException.
     */
    String availableUpdate() throws Exception {
        JSONObject update = terminalRequest("update", null);
        PackageInfo local = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        return UpdateAvailability.newer(packageVersion(local), update.getLong("versionCode"),
                update.getString("versionName"), update.getString("packageName"),
                update.getLong("bytes"), update.getString("sha256")) ? update.getString("versionName") : "";
    }

    /**
     * Re-fetches update metadata and checks package name, hash format and a size from 1 byte to
     * 128 MiB (134217728). If the offer isn't newer, it reports equal or older and returns null.
     * Otherwise it downloads to a temp file, verifies it, and only then renames it to the final
     * APK.
     */
    File downloadUpdate(Consumer<String> status) throws Exception {
        JSONObject update = terminalRequest("update", null);
        long installed = packageVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        long available = update.getLong("versionCode");
        long bytes = update.getLong("bytes");
        if (!app.getPackageName().equals(update.optString("packageName"))
                || !update.optString("sha256").matches("[a-f0-9]{64}")
                || bytes < 1 || bytes > 128 * 1024 * 1024) {
            throw new IOException("Güncelleme bilgisi doğrulanamadı.");
        }
        if (available <= installed) {
            status.accept(available == installed
                    ? "Telefon güncel · " + installedVersion()
                    : "Telefondaki sürüm daha yeni · " + installedVersion()
                        + ". Bilgisayardaki paket: " + update.optString("versionName"));
            return null;
        }
        String version = update.optString("versionName");
        status.accept("Yeni sürüm: " + version + " · İndirme başlıyor…");
        File partial = new File(app.getFilesDir(), "terminal-update.tmp");
        File apk = new File(app.getFilesDir(), "terminal-update.apk");
        // Uses the saved address only, with a 30 s read timeout instead of the 6 s default.
        HttpsURLConnection connection = openPinned(bond(), prefs.getString("ip", ""),
                "/terminal/update.apk", readToken());
        connection.setReadTimeout(30_000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Güncelleme indirilemedi. Yeniden deneyin.");
            try (InputStream input = connection.getInputStream();
                    java.io.FileOutputStream output = new java.io.FileOutputStream(partial)) {
                // UpdateDownload.copy receives the expected byte count and hash and reports
                // percent progress. The fsync makes the bytes durable before the package parser
                // reads the file.
                UpdateDownload.copy(input, output, bytes, update.getString("sha256"),
                        percent -> status.accept("Sürüm " + version + " indiriliyor · %" + percent));
                output.getFD().sync();
            }
            status.accept("İndirme tamamlandı · Uygulama imzası doğrulanıyor…");
            PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(
                    partial.getPath(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES);
            PackageInfo installedPackage = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES);
            // The archive must parse and carry the same package name and exactly the advertised
            // version code, and its signer must pass acceptsSigner, before it replaces the
            // previous APK.
            if (archive == null || !app.getPackageName().equals(archive.packageName)
                    || packageVersion(archive) != available
                    || !acceptsSigner(installedPackage, archive)) {
                throw new IOException("Güncellemenin uygulama imzası veya sürümü uyuşmuyor.");
            }
            Files.move(partial.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return apk;
        } finally {
            connection.disconnect();
            // After a successful move the temp file is already gone; on any failure this removes
            // the partial download.
            partial.delete();
        }
    }

    /**
     * The QR must have version 1, the build's reader port, a 64-hex secret and fingerprint, and a
     * non-empty desktopId. Addresses are tried in order; a server reply or TLS error stops pairing
     * at once, while other IOExceptions move on to the next address.
     */
    void pair(JSONObject pairing) throws Exception {
        if (pairing.optInt("version") != 1 || pairing.optInt("port") != BuildConfig.READER_PORT
                || !pairing.optString("secret").matches("[a-f0-9]{64}")
                || !pairing.optString("fingerprint").matches("[a-f0-9]{64}")
                || pairing.optString("desktopId").isEmpty()) {
            throw new IOException("Vellebex eşleştirme QR kodu değil. Bilgisayardan Android eşleştir ekranını açın.");
        }
        JSONObject reply = null;
        String ip = "";
        for (String candidate : pairEndpoints(pairing)) {
            try {
                reply = request(pairing, candidate, "/pair",
                        new JSONObject().put("secret", pairing.getString("secret")), null);
                ip = candidate;
                break;
            } catch (ServerReply error) {
                throw error;
            } catch (SSLException error) {
                throw error;
            } catch (IOException ignored) {}
        }
        if (reply == null) throw unavailable(pairing);
        driverLogin.clear();
        // The secret is dropped before the payload is stored as identity. That commit also
        // encrypts the new token, removes any legacy token and discards a pending scan from the
        // earlier pairing.
        pairing.remove("secret");
        if (!prefs.edit().putString("identity", pairing.toString())
                .putString("protectedToken", TokenStore.encrypt(reply.getString("token")))
                .remove("token").putString("deviceId", reply.getString("id"))
                .putString("ip", ip).remove("pending").commit()) {
            throw new IOException("Eşleştirme telefona kaydedilemedi. Uygulamayı yeniden açıp yeni QR ile tekrar deneyin.");
        }
        message("Bilgisayar eşleşti. El terminali hazır.");
    }

    /**
     * Stores the reply in context and reports plate and work order, adding a resend hint while a
     * pending scan exists.
     */
    void loadContext() throws Exception {
        context = connectedRequest("/context", null);
        message("Araç: " + context.getString("plate") + "\nİş emri: " + context.getString("title")
                + (prefs.contains("pending") ? "\nBekleyen okutma var; yeniden gönder düğmesini kullanın." : ""));
    }

    /**
     * At most one scan can be pending. The eventId is fixed when the scan is stored, so every
     * retry sends the same id. Removing scanningContext in the same write means the next scan
     * needs prepareScan again.
     */
    void send(String code) throws Exception {
        if (prefs.contains("pending")) {
            throw new IOException("Bekleyen barkod var. Önce yeniden gönderin veya bilgisayarda durumunu kontrol edin.");
        }
        String contextId = prefs.getString("scanningContext", "");
        if (contextId.isEmpty()) throw new IOException("İş emri bağlantısı yenilenmeli. Barkodu yeniden okutun.");
        JSONObject scan = new JSONObject().put("contextId", contextId)
                .put("eventId", UUID.randomUUID().toString()).put("code", code);
        prefs.edit().putString("pending", scan.toString()).remove("scanningContext").commit();
        retryPending();
    }

    /**
     * The pending scan is removed only after /scan succeeds; if the request throws, it stays for
     * the next retry.
     */
    void retryPending() throws Exception {
        if (!prefs.contains("pending")) { message("Bekleyen barkod yok."); return; }
        connectedRequest("/scan", new JSONObject(prefs.getString("pending", "")));
        prefs.edit().remove("pending").commit();
        message("Barkod bilgisayara gönderildi. Miktarı bilgisayarda kontrol edip kaydedin.");
    }

    /**
     * Extends IOException, so generic IOException handlers and explain() also catch it. status is
     * the HTTP code, notSaved comes from the server reply, and reason holds the reply's "code"
     * field, "" when absent.
     */
    static final class ServerReply extends IOException {
        final int status;
        final boolean notSaved;
        final String reason;

        ServerReply(String message, int status, boolean notSaved) {
            this(message, status, notSaved, "");
        }

        ServerReply(String message, int status, boolean notSaved, String reason) {
            super(message);
            this.status = status;
            this.notSaved = notSaved;
            this.reason = reason;
        }
    }
}
