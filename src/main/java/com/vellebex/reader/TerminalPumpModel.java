/*
 * Holds the screen state of one pump terminal for a single product kind and runs every server
 * exchange through execute, which maps an action to a "pump/<route>" call and writes the reply
 * into the shared volatile fields. Each call takes a generation from the lease before the network
 * round trip. Under the object lock, the reply is applied only if lease.current still accepts that
 * generation and the present identity, so a reply from an earlier session or screen is dropped. A
 * "request" that fails with a non-TLS IOException is kept in pendingRetry. retryDue spaces replays
 * 8 seconds apart, and retryPending sends a copy back through execute.
 */
package com.vellebex.reader;

import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

final class TerminalPumpModel {
    final ReaderClient client;
    final String kind;
    final PumpUiLease lease = new PumpUiLease();
    /**
     * Last list-style reply. When it has both "drivers" and "vehicles", execute treats the model
     * as loaded and skips driver-session handling.
     */
    volatile JSONObject data = new JSONObject();
    volatile JSONObject vehicle;
    volatile JSONObject request;
    volatile String vehicleCode = "";
    volatile String qr = "";
    volatile String message = "";
    volatile String kmDraft = "";
    volatile String hoursDraft = "";
    volatile String pumpHoursDraft = "";
    volatile String kindDraft = "";
    final Map<String, String> limitDrafts = new ConcurrentHashMap<>();
    final Map<String, Boolean> limitEnabled = new ConcurrentHashMap<>();
    volatile boolean returnToProducts = false;
    volatile JSONObject pinSetupNotice;
    /**
     * Local elapsedRealtime instant after which active() treats the request as expired; deadline()
     * sets it, and 0 means expired.
     */
    private long requestDeadline = 0;
    private long nextRetryAt = 0;
    /**
     * Payload of a failed request, taken before kind, requestKey, driverSession or driverPin were
     * added. pendingOwner is the identity string at the moment of failure.
     */
    private JSONObject pendingRetry;
    private String pendingOwner = "";

    TerminalPumpModel(ReaderClient client, String kind) { this.client = client; this.kind = kind; }

    /**
     * Drops the queued retry once the driver session has ended or identity() has changed, so it is
     * not replayed for another device, identity or login epoch. Otherwise it returns true at most
     * once per 8 s. Example: a failure at 100000 sets 108000; a call at 108500 returns true and
     * moves the next slot to 116500.
     */
    synchronized boolean retryDue() {
        if (pendingRetry == null) return false;
        if (!client.driverLogin.active() || !pendingOwner.equals(identity())) {
            pendingRetry = null;
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (now < nextRetryAt) return false;
        nextRetryAt = now + 8000L;
        return true;
    }

    synchronized boolean awaitingConnection() {
        return pendingRetry != null && client.driverLogin.active()
                && pendingOwner.equals(identity());
    }

    /**
     * The payload is copied under the lock and execute runs outside it, because execute blocks on
     * network calls and another thread may clear pendingRetry meanwhile.
     */
    void retryPending() throws Exception {
        final JSONObject copy;
        synchronized (this) {
            if (!awaitingConnection()) return;
            copy = new JSONObject(pendingRetry.toString());
        }
        execute("request", copy);
    }

    synchronized void clearQr() { qr = ""; lease.hide(); }
    synchronized void suspend() { lease.invalidate(); clearQr(); pinSetupNotice = null; }
    /**
     * Resets all session state, including the queued retry, but leaves message alone. Callers
     * therefore set message after calling clear, and returnToProducts is set back to true after
     * clear where needed.
     */
    synchronized void clear() {
        returnToProducts = false;
        suspend();
        pendingRetry = null; pendingOwner = "";
        data = new JSONObject(); vehicle = null; request = null; vehicleCode = "";
        kmDraft = ""; hoursDraft = ""; pumpHoursDraft = ""; kindDraft = "";
        limitDrafts.clear(); limitEnabled.clear();
    }

    long seconds() { return lease.seconds(SystemClock.elapsedRealtime()); }
    /**
     * A null request, a passed deadline, a deadline of 0, or any status other than pending or
     * approved all read as inactive.
     */
    synchronized boolean active() {
        return request != null && SystemClock.elapsedRealtime() < requestDeadline
                && ("pending".equals(request.optString("status")) || "approved".equals(request.optString("status")));
    }

    /**
     * Any change in device id, stored identity or login epoch changes this string, which
     * invalidates queued retries and lease checks.
     */
    private String identity() {
        return client.prefs.getString("deviceId", "")
                + ":" + client.prefs.getString("identity", "")
                + ":" + client.driverLogin.epoch();
    }

    /**
     * Builds a per-kind, per-identity prefs key from the SHA-256 of identity() as 64 hex
     * characters. The mask "value & 0xff" makes a byte of -1 print as "ff" rather than a
     * sign-extended value.
     */
    private String retryKey() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(identity().getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder("pumpDraft:").append(kind).append(':');
        for (byte value : hash) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Moves the server validity window onto the local monotonic clock: validUntil - serverTime,
     * minus the round trip so far. Example: 1000000 - 940000 with a 2000 ms round trip gives now +
     * 58000. A negative remainder clamps to now, and a null payload gives 0; both make active()
     * false.
     */
    private void deadline(JSONObject payload, long localStart) {
        long now = SystemClock.elapsedRealtime();
        requestDeadline = payload != null
                ? now + Math.max(0L, payload.optLong("validUntil") - payload.optLong("serverTime") - (now - localStart))
                : 0L;
    }

    /**
     * "watch" polls via "mine" but keeps any shown QR. "mine" without a driver session falls back
     * to "drivers". Outside the loaded view the session token is attached, and 401/403 ends the
     * session. Every state change after the network call waits for the generation check.
     */
    void execute(String action, JSONObject payload) throws Exception {
        final long localStart = SystemClock.elapsedRealtime();
        final String owner = identity();
        // Computed once before any network call; every later branch uses this snapshot.
        final boolean loaded = data.has("drivers") && data.has("vehicles");
        String route = action; final boolean watch = "watch".equals(action);
        if (watch) route = "mine";
        // Any action other than watch removes the shown QR before its call, so a stale code does
        // not stay visible while the new reply is pending.
        final long generation; synchronized (this) { generation = lease.begin(owner); if (!watch) clearQr(); }
        if ("mine".equals(route) && !client.driverLogin.active()) route = "drivers";
        // Without loaded lists and without a driver session, vehicle, request and counter drafts
        // left from an earlier driver are dropped. The exceptions are list, configure, approve and
        // pinStart.
        if (!loaded && !"list".equals(route) && !"configure".equals(route) && !"approve".equals(route) && !"pinStart".equals(route) && !client.driverLogin.active()) {
            vehicle = null; request = null; vehicleCode = ""; kmDraft = ""; hoursDraft = ""; pumpHoursDraft = "";
        }
        // Works on a copy so the caller's payload is untouched. driverPin is taken out so it stays
        // out of the retry snapshot, and it is added back further down.
        JSONObject sent = payload == null ? new JSONObject() : new JSONObject(payload.toString());
        Object driverPin = sent.remove("driverPin");
        // The retry snapshot holds no PIN, kind, requestKey or session token. A replay re-adds
        // kind, requestKey and token on its own pass.
        JSONObject retry = new JSONObject(sent.toString());
        if ("drivers".equals(route) || "login".equals(route) || "list".equals(route)
                || "mine".equals(route) || "resolve".equals(route) || "request".equals(route)
                || "configure".equals(route)) sent.put("kind", kind);
        // The body is saved with an id before sending. Resending the same body, such as in a
        // replay after a lost reply, reuses that id as requestKey; any other body gets a new UUID.
        // commit is synchronous, and its failure stops the call before anything is sent.
        if ("request".equals(route)) {
            String draftKey = retryKey();
            String body = sent.toString();
            JSONObject stored = new JSONObject(client.prefs.getString(draftKey, "") .isEmpty() ? "{}" : client.prefs.getString(draftKey, ""));
            String id = body.equals(stored.optString("body")) ? stored.optString("id") : UUID.randomUUID().toString();
            if (id.isEmpty()) id = UUID.randomUUID().toString();
            if (!client.prefs.edit()
                    .putString(draftKey, new JSONObject().put("body", body).put("id", id).toString())
                    .commit()) {
                throw new IOException("Talep telefona hazırlanamadı.");
            }
            sent.put("requestKey", id);
        }
        // Login, drivers and pinSetup get no token because they run before or outside a driver
        // session.
        if (!loaded && client.driverLogin.active() && !Arrays.asList("login", "drivers", "pinSetup").contains(route)) {
            sent.put("driverSession", client.driverLogin.token());
        }
        if (driverPin != null) sent.put("driverPin", driverPin);
        // Logging in or out drops any queued request retry before the call.
        if ("logout".equals(route) || "login".equals(route)) {
            synchronized (this) { pendingRetry = null; pendingOwner = ""; }
        }
        JSONObject response;
        try {
            // While watching a known request, first ask whether the fill has finished. A 404 falls
            // through to the normal refresh. Other server replies reach the outer handler, where
            // 401 or 403 ends the driver session. The request is read once, as clear() may run
            // on another thread meanwhile.
            JSONObject watched = request;
            if (watch && watched != null) {
                try {
                    if (client.driverLogin.active()
                            && client.terminalRequest("pump/completion", new JSONObject()
                                    .put("id", watched.optString("id"))
                                    .put("driverSession", client.driverLogin.token())).optBoolean("completed")) {
                        // If the fill has finished, close the driver session and return to product selection.
                        synchronized (this) {
                            if (!lease.current(generation, identity())) throw new IOException("Şoför oturumu değişti.");
                            client.driverLogin.clear(); clear(); returnToProducts = true;
                            message = "QR doğrulandı. Yeni işlem için Akaryakıt veya AdBlue seçin.";
                        }
                        return;
                    }
                } catch (ReaderClient.ServerReply reply) {
                    if (reply.status != 404) throw reply;
                }
            }
            response = client.terminalRequest("pump/" + route, sent);
        } catch (ReaderClient.ServerReply caught) {
            // On any other route outside the loaded view, 401 or 403 ends the driver session,
            // resets the model and returns to product selection, provided the generation is still
            // current.
            if (!loaded && !"login".equals(route) && !"pinSetup".equals(route) && (caught.status == 401 || caught.status == 403)) {
                synchronized (this) {
                    if (!lease.current(generation, identity())) throw new IOException("Şoför oturumu değişti.");
                    client.driverLogin.clear(); clear(); returnToProducts = true;
                    message = "Şoför oturumu kapandı. Ürün seçip kendi adınızla yeniden giriş yapın.";
                }
                return;
            }
            // Any server answer, even an error, drops the queued retry before rethrowing.
            synchronized (this) { pendingRetry = null; }
            throw caught;
        } catch (IOException failure) {
            // Only a "request" that failed on a non-TLS IOException, with the same driver still
            // logged in, is queued. It returns normally with a waiting message, and the saved
            // draft id stays in prefs so the replay reuses the same requestKey.
            if (!"request".equals(route) || failure instanceof SSLException || !client.driverLogin.active()
                    || !owner.equals(identity())) throw failure;
            synchronized (this) {
                pendingRetry = retry;
                pendingOwner = owner;
                nextRetryAt = SystemClock.elapsedRealtime() + 8000L;
                message = "Ana bilgisayar yanıtı bekleniyor. Bağlantı gelince aynı talep yeniden kontrol edilecek; dolum izni verilmedi.";
            }
            return;
        } finally {
            // Strips the session token and secret fields on every exit path. sent is still read
            // afterwards for "code" in the resolve branch.
            sent.remove("driverSession"); sent.remove("driverPin"); sent.remove("newPin"); sent.remove("setupCode");
        }
        // Routes that change list contents fetch a fresh list, and cancel does so only in the
        // loaded view. These calls run before the generation check, so their failures propagate
        // and no state is changed.
        JSONObject list = null;
        if ("configure".equals(route) || "approve".equals(route) || "pinStart".equals(route)
                || "pinSet".equals(route)
                || ("cancel".equals(route) && loaded)) {
            list = client.terminalRequest("pump/list", new JSONObject().put("kind", kind));
        }
        if ("pinSetup".equals(route)) list = client.terminalRequest("pump/drivers", new JSONObject().put("kind", kind));
        synchronized (this) {
            // A reply for an older generation or identity is discarded rather than shown for the
            // wrong session or screen.
            if (!lease.current(generation, identity())) {
                throw new IOException("Oturum veya ekran değişti. Güncel durumu getirerek talebinizi kontrol edin.");
            }
            message = "Bilgiler güncellendi.";
            if ("login".equals(route)) {
                client.driverLogin.set(response, localStart);
                data = new JSONObject().put("driver", response.optJSONObject("driver"));
                vehicle = response.optJSONObject("vehicle");
                request = null; vehicleCode = ""; kmDraft = ""; hoursDraft = ""; pumpHoursDraft = ""; kindDraft = "";
                message = vehicle == null
                        ? "Şoför doğrulandı. Başlangıç plakasını yöneticiniz tanımlayabilir veya yetkili aracın etiketini okutabilirsiniz."
                        : "Şoför doğrulandı. Tanımlı plakanın güncel sayaçlarını girin.";
            } else if ("logout".equals(route)) {
                client.driverLogin.clear(); clear(); returnToProducts = true;
                message = "Şoför oturumu kapandı. Yeni işlem için ürün seçin.";
            } else if ("drivers".equals(route) || "list".equals(route)) {
                data = response;
            } else if ("mine".equals(route)) {
                data = response;
                JSONArray rows = response.optJSONArray("requests");
                // The first row becomes the current request. If there is none, active() is false,
                // so the status check short-circuits and the QR is cleared.
                request = rows != null && rows.length() > 0 ? rows.optJSONObject(0) : null;
                deadline(request, localStart);
                if (!active() || !"approved".equals(request.optString("status"))) clearQr();
            } else if ("resolve".equals(route)) {
                vehicle = response; vehicleCode = sent.optString("code"); request = null;
                kmDraft = ""; hoursDraft = ""; pumpHoursDraft = ""; kindDraft = "";
                message = "Araç doğrulandı. Güncel kilometre veya motor saatini girin.";
            } else if ("pinStart".equals(route)) {
                data = list;
                pinSetupNotice = response;
                message = "Kurulum kodunu yalnız seçilen şoföre verin. Kod 10 dakika geçerli.";
            } else if ("pinSet".equals(route)) {
                data = list; message = "Kişisel şoför parolası kaydedildi. Önceki oturumlar ve QR kodları iptal edildi.";
            } else if ("pinSetup".equals(route)) {
                data = list; message = "Kişisel parola belirlendi. Adınızı seçip giriş yapın.";
            } else if ("configure".equals(route)) {
                data = list; message = "Dolum QR yetkileri kaydedildi. Bu çalışma alanındaki önceki bekleyen onaylar ve QR kodları iptal edildi.";
            } else {
                request = response;
                deadline(request, localStart);
                if ("request".equals(route)) {
                    pendingRetry = null; pendingOwner = "";
                    // Removing the saved draft means the next request body gets a fresh id.
                    client.prefs.edit().remove(retryKey()).apply();
                    vehicle = null; kmDraft = ""; hoursDraft = ""; pumpHoursDraft = ""; kindDraft = "";
                    message = "Yönetici onayı bekleniyor. Henüz dolum izni verilmedi.";
                }
                if ("mint".equals(route)) {
                    // If lease.show refuses the expiry, qr stays empty (it was cleared when the
                    // call began) and the user is told to create a new code.
                    if (!lease.show(generation, identity(), response.optLong("expiresAt"), response.optLong("serverTime"), localStart, SystemClock.elapsedRealtime())) {
                        throw new IOException("QR süresi doldu. Yeniden oluşturun.");
                    }
                    qr = response.optString("qr");
                    message = "Tek kullanımlık QR hazır. Önceki QR artık geçersiz.";
                }
                // Applies the list fetched above for approve, or for cancel in the loaded view.
                if (list != null) data = list;
                if ("approve".equals(route)) {
                    limitDrafts.remove(response.optString("id"));
                    limitEnabled.remove(response.optString("id"));
                    message = "Dolum onaylandı. Şoför bu çalışma alanından QR oluşturabilir.";
                }
                if ("cancel".equals(route)) {
                    limitDrafts.remove(response.optString("id"));
                    message = "Talep ve ona bağlı QR kodları iptal edildi.";
                }
            }
        }
    }
}
