// STAND-IN for the desktop's fuel and AdBlue pumps routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.vellebex.reader.stubs.StandInDesktop.Call;
import com.vellebex.reader.stubs.StandInDesktop.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drivers with per-kind grants and personal PINs (salted hashes), driver sessions and the refuelling
 * request: pending -> approved -> one-time QR -> filled at the pump (test_used), or revoked.
 */
public final class StandInPumps {
    private static final List<String> KINDS = List.of("fuel", "adblue");
    private static final long SESSION_MS = 15 * 60_000, REQUEST_MS = 30 * 60_000, QR_MS = 120_000;
    private static final long SETUP_MS = 10 * 60_000, LOCK_MS = 10 * 60_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A refusal a route answers with; thrown from the checks, turned into a Reply by post(). */
    private static final class Refused extends Exception {
        final Reply reply;
        Refused(int status, String message) { super(message); reply = Reply.error(status, message); }
    }

    private record Session(String employeeId, String kind, long expiresAt) {}

    private record Setup(String hash, long expiresAt, int tries) {}

    private static final class Request {
        final String id = UUID.randomUUID().toString(), requestKey, employeeId, kind, vehicleId;
        final Object km, hours, pumpHours;
        String status = "pending", qrToken = "";
        Object maxLitres = JSONObject.NULL, actualLitres = JSONObject.NULL;
        long validUntil, qrExpiresAt;

        Request(String requestKey, String employeeId, String kind, String vehicleId, Object km, Object hours, Object pumpHours) {
            this.requestKey = requestKey; this.employeeId = employeeId; this.kind = kind; this.vehicleId = vehicleId;
            this.km = km; this.hours = hours; this.pumpHours = pumpHours;
        }

        boolean active(long now) { return ("pending".equals(status) || "approved".equals(status)) && now < validUntil; }
    }

    private final StandInDesktop desktop;
    private final Map<String, JSONObject> grants = new HashMap<>();      // employeeId -> grant
    private final Map<String, String> pins = new HashMap<>();            // employeeId -> salt:hash
    private final Map<String, Setup> setups = new HashMap<>();           // employeeId -> setup code
    private final Map<String, long[]> failures = new HashMap<>();        // employeeId -> {count, lockedUntil}
    private final Map<String, Session> sessions = new HashMap<>();       // token -> session
    private final List<Request> requests = new ArrayList<>();            // oldest first

    StandInPumps(StandInDesktop desktop) {
        this.desktop = desktop;
        JSONArray drivers = desktop.array("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.optJSONObject(i);
            JSONArray kinds = driver.optJSONArray("kinds"), vehicles = driver.optJSONArray("vehicleIds");
            JSONObject byKind = new JSONObject(), defaults = new JSONObject();
            try {
                for (int k = 0; kinds != null && k < kinds.length(); k++) {
                    byKind.put(kinds.getString(k), vehicles == null ? new JSONArray() : new JSONArray(vehicles.toString()));
                    if (!driver.optString("defaultVehicleId").isEmpty()) defaults.put(kinds.getString(k), driver.getString("defaultVehicleId"));
                }
                grants.put(driver.getString("employeeId"), grant(byKind, defaults, 1));
            } catch (JSONException e) {
                throw new IllegalStateException("drivers: " + e.getMessage());
            }
        }
        post("drivers", this::drivers);
        post("login", this::login);
        post("logout", this::logout);
        post("mine", this::mine);
        post("resolve", this::resolve);
        post("request", this::request);
        post("mint", this::mint);
        post("completion", this::completion);
        post("cancel", this::cancel);
        post("list", this::list);
        post("approve", this::approve);
        post("configure", this::configure);
        post("pinSet", this::pinSet);
        post("pinStart", this::pinStart);
        post("pinSetup", this::pinSetup);
    }

    private void post(String name, StandInDesktop.Route route) {
        desktop.route("POST", "/terminal/pump/" + name, call -> {
            try { return route.handle(call); } catch (Refused refused) { return refused.reply; }
        });
    }

    // ---------------------------------------------------------------- host (the desktop and the pump)

    /**
     * The administrator approves a pending request at the desktop, as pump/approve does (maxLitres
     * null: no litre limit). requestId may be the first 8 or more characters of the id.
     */
    public JSONObject approve(String requestId, Double maxLitres) throws JSONException {
        synchronized (desktop) {
            long now = System.currentTimeMillis();
            Request request = shown(requestId);
            if (!"pending".equals(request.status) || !request.active(now)) throw new IllegalStateException("Talep artık onay beklemiyor.");
            request.status = "approved";
            request.maxLitres = maxLitres == null ? JSONObject.NULL : maxLitres;
            request.validUntil = now + REQUEST_MS;
            return row(request, now);
        }
    }

    /**
     * A driver sends a refuelling request from another phone, as pump/request does (hours null when
     * the vehicle has no engine hours); his earlier open request of the kind is revoked.
     */
    public JSONObject driverRequest(String employeeId, String kind, String vehicleId, long km, Long hours) throws JSONException {
        synchronized (desktop) {
            if (!granted(employeeId, kind)) throw new IllegalArgumentException("Bu ürün için şoför yetkisi yok: " + employeeId);
            try { allowedVehicle(employeeId, kind, vehicleId); }
            catch (Refused refused) { throw new IllegalArgumentException(refused.getMessage()); }
            long now = System.currentTimeMillis();
            revoke(employeeId, kind);
            Request request = new Request(UUID.randomUUID().toString(), employeeId, kind, vehicleId, km,
                    hours == null ? JSONObject.NULL : hours, JSONObject.NULL);
            request.validUntil = now + REQUEST_MS;
            requests.add(request);
            return row(request, now);
        }
    }

    /**
     * The pump reads the one-time QR the driver's phone shows and dispenses litres for the request
     * (the number the phone shows). A QR that is not the request's current one or has run out, or
     * litres above the approved limit, are refused; the fill is recorded and completion reports it.
     */
    public JSONObject fill(String requestId, String qr, double litres) throws JSONException {
        synchronized (desktop) {
            long now = System.currentTimeMillis();
            Request request = shown(requestId);
            if (!"approved".equals(request.status) || !request.active(now) || request.qrToken.isEmpty()
                    || !qr.equals("vellebex-pump:v1:" + request.qrToken) || now >= request.qrExpiresAt) {
                throw new IllegalStateException("QR geçersiz veya süresi dolmuş. Şoför yeni QR oluşturmalı.");
            }
            if (!(litres > 0)) throw new IllegalArgumentException("Dolum litresi 0'dan büyük olmalı.");
            if (request.maxLitres instanceof Number && litres > ((Number) request.maxLitres).doubleValue()) {
                throw new IllegalArgumentException("Onaylı litre sınırı aşılamaz: azami " + JSONObject.numberToString((Number) request.maxLitres) + " litre.");
            }
            request.status = "test_used";
            request.qrToken = "";
            request.actualLitres = litres;
            return row(request, now);
        }
    }

    /** The request whose id starts with requestId (8 or more characters, as the phone shows it). */
    private Request shown(String requestId) {
        Request request = null;
        for (Request candidate : requests) {
            if (requestId.length() >= 8 && candidate.id.startsWith(requestId)) {
                if (request != null) throw new IllegalArgumentException("Talep numarası birden çok talebe uyuyor: " + requestId);
                request = candidate;
            }
        }
        if (request == null) throw new IllegalArgumentException("Talep bulunamadı: " + requestId);
        return request;
    }

    /** Every request as the admin list shows it, newest first. */
    public JSONArray requests() throws JSONException {
        synchronized (desktop) { return rows(null, null, Integer.MAX_VALUE); }
    }

    /** The administrator issues a one-time PIN setup code for a driver (the desktop side of pinStart). */
    public String startPinSetup(String employeeId) throws Exception {
        synchronized (desktop) {
            try { return startSetup(employeeId); }
            catch (Refused refused) { throw new IllegalArgumentException(refused.getMessage()); }
        }
    }

    // ---------------------------------------------------------------- driver routes

    private Reply drivers(Call call) throws Exception {
        String kind = kind(call);
        JSONArray drivers = new JSONArray();
        JSONArray employees = desktop.array("employees");
        for (int i = 0; i < employees.length(); i++) {
            JSONObject employee = employees.getJSONObject(i);
            if (granted(employee.getString("id"), kind)) drivers.put(driver(employee, false));
        }
        // No "vehicles" here: the phone takes a reply with drivers and vehicles for the admin view.
        return Reply.ok(new JSONObject().put("drivers", drivers));
    }

    private Reply login(Call call) throws Exception {
        String kind = kind(call), employeeId = call.body.optString("employeeId");
        JSONObject employee = StandInDesktop.find(desktop.array("employees"), employeeId);
        if (employee == null || !granted(employeeId, kind)) throw new Refused(403, "Bu ürün için şoför yetkiniz yok.");
        long now = System.currentTimeMillis();
        long[] failed = failures.computeIfAbsent(employeeId, id -> new long[2]);
        if (failed[1] > now) throw new Refused(429, "Çok sayıda hatalı deneme. 10 dakika sonra yeniden deneyin.");
        if (!pins.containsKey(employeeId)) throw new Refused(409, "Kişisel parola henüz belirlenmedi. Yöneticinizden kurulum kodu isteyin.");
        String pin = call.body.optString("driverPin");
        if (!pin.matches("[0-9]{6}") || !matches(pins.get(employeeId), pin)) {
            if (++failed[0] >= 5) { failed[0] = 0; failed[1] = now + LOCK_MS; }
            throw new Refused(401, "Şoför parolası hatalı.");
        }
        failed[0] = 0;
        String token = randomHex(32);
        sessions.put(token, new Session(employeeId, kind, now + SESSION_MS));
        return Reply.ok(new JSONObject().put("sessionToken", token).put("expiresAt", now + SESSION_MS).put("serverTime", now)
                .put("driver", new JSONObject().put("name", employee.optString("fullName")).put("personnelNo", employee.optString("personnelNo")))
                .put("vehicle", startVehicle(employeeId, kind)));
    }

    /** Ends the session and revokes the driver's open requests and QR codes for its kind. */
    private Reply logout(Call call) throws Exception {
        Session session = session(call, null);
        sessions.remove(call.body.optString("driverSession"));
        revoke(session.employeeId(), session.kind());
        return Reply.ok(new JSONObject().put("ok", true));
    }

    private Reply mine(Call call) throws Exception {
        Session session = session(call, kind(call));
        return Reply.ok(new JSONObject().put("requests", rows(session.employeeId(), session.kind(), 10)));
    }

    private Reply resolve(Call call) throws Exception {
        Session session = session(call, kind(call));
        JSONObject vehicle = labelled(call.body.optString("code"));
        allowedVehicle(session.employeeId(), session.kind(), vehicle.getString("id"));
        return Reply.ok(vehicleInfo(vehicle));
    }

    private Reply request(Call call) throws Exception {
        Session session = session(call, kind(call));
        String key = call.body.optString("requestKey");
        if (!key.matches("[0-9a-f-]{36}")) throw new Refused(400, "Talep kimliği geçersiz.");
        long now = System.currentTimeMillis();
        for (Request known : requests) {
            if (!known.requestKey.equals(key)) continue;
            if (!known.employeeId.equals(session.employeeId())) throw new Refused(409, "Talep kimliği başka bir talebe ait.");
            return Reply.ok(row(known, now)); // a resend after a lost reply
        }
        JSONObject vehicle = call.body.optString("vehicleCode").isEmpty()
                ? StandInDesktop.find(desktop.array("vehicles"), call.body.optString("vehicleId"))
                : labelled(call.body.optString("vehicleCode"));
        if (vehicle == null) throw new Refused(409, "Araç bilgisayarda bulunamadı. Aracın etiketini okutun.");
        allowedVehicle(session.employeeId(), session.kind(), vehicle.getString("id"));
        JSONObject info = vehicleInfo(vehicle);
        Object km = meter(call.body, "km", true, "Kilometre");
        Object hours = meter(call.body, "hours", info.getBoolean("engineHoursRequired"), "Motor saati");
        Object pumpHours = meter(call.body, "pumpHours", info.getBoolean("pumpHoursAvailable"), "Pompa saati");
        revoke(session.employeeId(), session.kind()); // one open request per driver and kind
        Request request = new Request(key, session.employeeId(), session.kind(), vehicle.getString("id"), km, hours, pumpHours);
        request.validUntil = now + REQUEST_MS;
        requests.add(request);
        return Reply.ok(row(request, now));
    }

    /** A new one-time QR for an approved request; any earlier QR of the request stops working. */
    private Reply mint(Call call) throws Exception {
        Session session = session(call, null);
        Request request = owned(session, call.body.optString("id"));
        long now = System.currentTimeMillis();
        if (!"approved".equals(request.status) || !request.active(now)) throw new Refused(409, "Talep onaylı değil veya süresi doldu.");
        request.qrToken = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32));
        request.qrExpiresAt = Math.min(now + QR_MS, request.validUntil);
        return Reply.ok(row(request, now).put("qr", qrPng("vellebex-pump:v1:" + request.qrToken))
                .put("expiresAt", request.qrExpiresAt));
    }

    private Reply completion(Call call) throws Exception {
        Session session = session(call, null);
        Request request = find(call.body.optString("id"));
        if (request == null || !request.employeeId.equals(session.employeeId())) throw new Refused(404, "Talep bulunamadı.");
        return Reply.ok(new JSONObject().put("completed", "test_used".equals(request.status)));
    }

    /** The driver cancels his own request (with driverSession); the administrator rejects or cancels any. */
    private Reply cancel(Call call) throws Exception {
        Request request;
        if (call.body.has("driverSession")) {
            request = owned(session(call, null), call.body.optString("id"));
        } else {
            admin();
            request = find(call.body.optString("id"));
            if (request == null) throw new Refused(409, "Talep bulunamadı. Güncel durumu getirin.");
        }
        long now = System.currentTimeMillis();
        if (!request.active(now)) throw new Refused(409, "Bu talep artık iptal edilemez.");
        request.status = "revoked";
        request.qrToken = "";
        return Reply.ok(row(request, now));
    }

    // ---------------------------------------------------------------- admin routes

    private Reply list(Call call) throws Exception {
        admin();
        String kind = kind(call);
        JSONArray drivers = new JSONArray(), vehicles = new JSONArray();
        JSONArray employees = desktop.array("employees");
        for (int i = 0; i < employees.length(); i++) drivers.put(driver(employees.getJSONObject(i), true));
        JSONArray stored = desktop.array("vehicles");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject vehicle = stored.getJSONObject(i);
            if (vehicle.optBoolean("active", true)) vehicles.put(new JSONObject().put("id", vehicle.getString("id")).put("plate", vehicle.optString("plate")));
        }
        return Reply.ok(new JSONObject().put("requests", rows(null, kind, 50)).put("drivers", drivers).put("vehicles", vehicles));
    }

    private Reply approve(Call call) throws Exception {
        admin();
        Request request = find(call.body.optString("id"));
        long now = System.currentTimeMillis();
        if (request == null || !"pending".equals(request.status) || !request.active(now)) {
            throw new Refused(409, "Talep artık onay beklemiyor. Güncel durumu getirin.");
        }
        Object limit = call.body.opt("maxLitres");
        if (limit == null) limit = JSONObject.NULL;
        if (limit != JSONObject.NULL && !(limit instanceof Number && ((Number) limit).doubleValue() > 0 && ((Number) limit).doubleValue() <= 10000)) {
            throw new Refused(400, "Azami litre 0'dan büyük ve en çok 10000 olmalı.");
        }
        if (!("test-" + request.kind).equals(call.body.optString("pumpId"))) throw new Refused(409, "Bu ürün için tanımlı pompa yok.");
        if (!granted(request.employeeId, request.kind) || !vehicleIds(request.employeeId, request.kind).contains(request.vehicleId)) {
            throw new Refused(409, "Şoförün bu araç için dolum yetkisi kalmadı.");
        }
        request.status = "approved";
        request.maxLitres = limit;
        request.validUntil = now + REQUEST_MS;
        return Reply.ok(row(request, now));
    }

    /** Sets one driver's grant for one kind; the driver's open requests and QR codes of that kind are revoked. */
    private Reply configure(Call call) throws Exception {
        admin();
        String kind = kind(call), employeeId = call.body.optString("employeeId");
        if (StandInDesktop.find(desktop.array("employees"), employeeId) == null) throw new Refused(400, "Personel bulunamadı.");
        JSONObject current = grants.get(employeeId);
        if (call.body.optInt("expectedVersion", -1) != (current == null ? 0 : current.getInt("version"))) {
            throw new Refused(409, "Yetki başka bir ekranda değişti. Güncel durumu getirip yeniden düzenleyin.");
        }
        JSONArray sent = call.body.optJSONArray("vehicleIds");
        List<String> ids = new ArrayList<>();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            String id = sent.optString(i);
            if (StandInDesktop.find(desktop.array("vehicles"), id) == null) throw new Refused(400, "Araç bulunamadı: " + id);
            if (!ids.contains(id)) ids.add(id);
        }
        boolean enabled = call.body.optBoolean("enabled");
        String defaultId = call.body.optString("defaultVehicleId");
        if (enabled && ids.isEmpty()) throw new Refused(400, "En az bir araç seçin.");
        if (!defaultId.isEmpty() && !ids.contains(defaultId)) throw new Refused(400, "Başlangıç plakasını izin verilen araçlar arasından seçin.");
        JSONObject byKind = current == null ? new JSONObject() : new JSONObject(current.getJSONObject("vehiclesByKind").toString());
        JSONObject defaults = current == null ? new JSONObject() : new JSONObject(current.getJSONObject("defaultVehiclesByKind").toString());
        if (enabled) byKind.put(kind, new JSONArray(ids)); else byKind.remove(kind);
        if (enabled && !defaultId.isEmpty()) defaults.put(kind, defaultId); else defaults.remove(kind);
        JSONObject grant = grant(byKind, defaults, current == null ? 1 : current.getInt("version") + 1);
        grants.put(employeeId, grant);
        revoke(employeeId, kind);
        // pumpPermissionVersion stays: it versions this terminal's own pumpAccess, which a driver's
        // grant does not change (a bump would make every paired phone reload and drop its pump state).
        return Reply.ok(new JSONObject().put("ok", true).put("grant", grant));
    }

    /** The administrator sets a driver's personal PIN; earlier sessions and QR codes end. */
    private Reply pinSet(Call call) throws Exception {
        admin();
        String employeeId = call.body.optString("employeeId"), pin = call.body.optString("newPin");
        if (!grants.containsKey(employeeId) || !grants.get(employeeId).getBoolean("enabled")) throw new Refused(409, "Önce ilgili kişiye şoför ve araç yetkisi verin.");
        if (!pin.matches("[0-9]{6}")) throw new Refused(400, "Parola 6 rakam olmalı.");
        pins.put(employeeId, hash(pin));
        setups.remove(employeeId);
        failures.remove(employeeId);
        endSessions(employeeId);
        return Reply.ok(new JSONObject().put("ok", true));
    }

    private Reply pinStart(Call call) throws Exception {
        admin();
        String employeeId = call.body.optString("employeeId");
        String code = startSetup(employeeId);
        JSONObject employee = StandInDesktop.find(desktop.array("employees"), employeeId);
        return Reply.ok(new JSONObject().put("driverName", employee.optString("fullName")).put("setupCode", code));
    }

    /** The driver sets his own PIN with the administrator's one-time setup code. */
    private Reply pinSetup(Call call) throws Exception {
        String employeeId = call.body.optString("employeeId"), code = call.body.optString("setupCode");
        String pin = call.body.optString("newPin");
        if (!pin.matches("[0-9]{6}")) throw new Refused(400, "Kişisel PIN 6 rakam olmalı.");
        Setup setup = setups.get(employeeId);
        if (setup == null || setup.expiresAt() <= System.currentTimeMillis() || !code.matches("[0-9]{8}") || !matches(setup.hash(), code)) {
            if (setup != null) {
                if (setup.tries() + 1 >= 5) setups.remove(employeeId);
                else setups.put(employeeId, new Setup(setup.hash(), setup.expiresAt(), setup.tries() + 1));
            }
            throw new Refused(409, "Kurulum kodu geçersiz veya süresi dolmuş. Yöneticinizden yeni kod isteyin.");
        }
        setups.remove(employeeId);
        pins.put(employeeId, hash(pin));
        failures.remove(employeeId);
        return Reply.ok(new JSONObject().put("ok", true));
    }

    // ---------------------------------------------------------------- checks and views

    private void admin() throws Refused {
        if (!"admin".equals(desktop.profile())) throw new Refused(403, "Bu işlem yalnız dolum yöneticisi terminalinden yapılabilir.");
    }

    private static String kind(Call call) throws Refused {
        String kind = call.body.optString("kind");
        if (!KINDS.contains(kind)) throw new Refused(400, "Dolum türü geçersiz.");
        return kind;
    }

    /** The driver session of the call; 401 when it is unknown or expired, 403 when the grant is gone. */
    private Session session(Call call, String kind) throws Exception {
        String token = call.body.optString("driverSession");
        Session session = sessions.get(token);
        if (session == null || session.expiresAt() <= System.currentTimeMillis()) {
            sessions.remove(token);
            throw new Refused(401, "Şoför oturumu sona erdi. Yeniden giriş yapın.");
        }
        if (kind != null && !kind.equals(session.kind())) throw new Refused(403, "Şoför oturumu bu dolum türü için açılmadı.");
        if (!granted(session.employeeId(), session.kind())) {
            sessions.remove(token);
            throw new Refused(403, "Şoför yetkiniz kaldırıldı.");
        }
        return session;
    }

    private Request owned(Session session, String id) throws Refused {
        Request request = find(id);
        if (request == null || !request.employeeId.equals(session.employeeId()) || !request.kind.equals(session.kind())) {
            throw new Refused(409, "Talep bulunamadı. Güncel durumu getirin.");
        }
        return request;
    }

    private Request find(String id) {
        for (Request request : requests) if (request.id.equals(id)) return request;
        return null;
    }

    private boolean granted(String employeeId, String kind) {
        JSONObject grant = grants.get(employeeId);
        JSONArray kinds = grant == null ? null : grant.optJSONArray("kinds");
        for (int i = 0; grant != null && grant.optBoolean("enabled") && i < kinds.length(); i++) {
            if (kind.equals(kinds.optString(i))) return true;
        }
        return false;
    }

    private List<String> vehicleIds(String employeeId, String kind) {
        List<String> ids = new ArrayList<>();
        JSONObject grant = grants.get(employeeId);
        JSONArray allowed = grant == null ? null : grant.optJSONObject("vehiclesByKind").optJSONArray(kind);
        for (int i = 0; allowed != null && i < allowed.length(); i++) ids.add(allowed.optString(i));
        return ids;
    }

    private void allowedVehicle(String employeeId, String kind, String vehicleId) throws Refused {
        JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), vehicleId);
        if (vehicle == null || !vehicle.optBoolean("active", true) || !vehicleIds(employeeId, kind).contains(vehicleId)) {
            throw new Refused(409, "Bu araç için dolum yetkiniz yok. Yöneticinize bildirin.");
        }
    }

    /** The vehicle whose TANKORA label carries code (pumpLabels in the data set). */
    private JSONObject labelled(String code) throws Refused {
        String text = code.trim();
        if (!text.matches("TANKORA-[A-Z0-9]{8}")) throw new Refused(400, "Bu bir TANKORA araç etiketi değil. Aracın üzerindeki TANKORA etiketini okutun.");
        JSONArray labels = desktop.array("pumpLabels");
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.optJSONObject(i);
            if (!text.equals(label.optString("code"))) continue;
            JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), label.optString("vehicleId"));
            if (vehicle != null) return vehicle;
        }
        throw new Refused(409, "Bu TANKORA etiketi bilgisayarda hiçbir araca tanımlı değil.");
    }

    private static JSONObject vehicleInfo(JSONObject vehicle) throws JSONException {
        JSONObject meters = vehicle.optJSONObject("meterRequirements");
        return new JSONObject().put("vehicleId", vehicle.getString("id")).put("plate", vehicle.optString("plate"))
                .put("engineHoursRequired", meters != null && meters.optBoolean("hours"))
                .put("pumpHoursAvailable", vehicle.optBoolean("pumpHoursAvailable"));
    }

    /** The start vehicle at login: the kind's default, or the only allowed vehicle; else null. */
    private Object startVehicle(String employeeId, String kind) throws JSONException {
        List<String> ids = vehicleIds(employeeId, kind);
        String id = grants.get(employeeId).getJSONObject("defaultVehiclesByKind").optString(kind);
        if (!ids.contains(id)) id = ids.size() == 1 ? ids.get(0) : "";
        JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), id);
        return vehicle == null || !vehicle.optBoolean("active", true) ? JSONObject.NULL : vehicleInfo(vehicle);
    }

    /** A meter reading: a number from 0 to 10 000 000, required when asked, else null. */
    private static Object meter(JSONObject body, String key, boolean required, String label) throws Refused {
        Object value = body.opt(key);
        if (value instanceof Number && ((Number) value).doubleValue() >= 0 && ((Number) value).doubleValue() <= 10_000_000) {
            return required ? value : JSONObject.NULL;
        }
        if (required) throw new Refused(400, label + " girilmeli ve geçerli bir sayı olmalı.");
        return JSONObject.NULL;
    }

    private static JSONObject grant(JSONObject byKind, JSONObject defaults, int version) throws JSONException {
        JSONArray kinds = new JSONArray(), all = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (String kind : KINDS) {
            JSONArray ids = byKind.optJSONArray(kind);
            if (ids == null) continue;
            kinds.put(kind);
            for (int i = 0; i < ids.length(); i++) if (!seen.contains(ids.getString(i))) { seen.add(ids.getString(i)); all.put(ids.getString(i)); }
        }
        return new JSONObject().put("enabled", kinds.length() > 0).put("kinds", kinds).put("vehicleIds", all)
                .put("vehiclesByKind", byKind).put("defaultVehiclesByKind", defaults).put("version", version);
    }

    /** An employee as the pickers read it; the admin list adds the grant. */
    private JSONObject driver(JSONObject employee, boolean withGrant) throws JSONException {
        String id = employee.getString("id");
        JSONObject driver = new JSONObject().put("employeeId", id).put("name", employee.optString("fullName"))
                .put("personnelNo", employee.optString("personnelNo"))
                .put("driverPin", new JSONObject().put("configured", pins.containsKey(id)));
        if (withGrant && grants.containsKey(id)) driver.put("grant", new JSONObject(grants.get(id).toString()));
        return driver;
    }

    private JSONArray rows(String employeeId, String kind, int limit) throws JSONException {
        JSONArray rows = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = requests.size() - 1; i >= 0 && rows.length() < limit; i--) {
            Request request = requests.get(i);
            if ((employeeId == null || employeeId.equals(request.employeeId)) && (kind == null || kind.equals(request.kind))) {
                rows.put(row(request, now));
            }
        }
        return rows;
    }

    private JSONObject row(Request request, long now) throws JSONException {
        JSONObject employee = StandInDesktop.find(desktop.array("employees"), request.employeeId);
        JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), request.vehicleId);
        boolean open = "pending".equals(request.status) || "approved".equals(request.status);
        JSONObject row = new JSONObject().put("id", request.id).put("status", request.status)
                .put("expired", open && now >= request.validUntil).put("kind", request.kind)
                .put("plate", vehicle == null ? "" : vehicle.optString("plate"))
                .put("driverName", employee == null ? "" : employee.optString("fullName"))
                .put("personnelNo", employee == null ? "" : employee.optString("personnelNo"))
                .put("km", request.km).put("hours", request.hours).put("pumpHours", request.pumpHours)
                .put("maxLitres", request.maxLitres).put("validUntil", request.validUntil).put("serverTime", now)
                .put("actualLitres", request.actualLitres).put("measurementSource", "test_used".equals(request.status) ? "pump" : "")
                .put("physicalDispense", "test_used".equals(request.status));
        return row;
    }

    /** Revokes the driver's open requests (and their QR codes) of a kind. */
    private void revoke(String employeeId, String kind) {
        long now = System.currentTimeMillis();
        for (Request request : requests) {
            if (request.employeeId.equals(employeeId) && request.kind.equals(kind) && request.active(now)) {
                request.status = "revoked";
                request.qrToken = "";
            }
        }
    }

    /** Ends every session of a driver and revokes his open requests of every kind. */
    private void endSessions(String employeeId) {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().employeeId().equals(employeeId)) it.remove();
        }
        for (String kind : KINDS) revoke(employeeId, kind);
    }

    /** A new 8-digit setup code (10 minutes, 5 tries); the driver's current PIN stops working until it is used. */
    private String startSetup(String employeeId) throws Exception {
        JSONObject employee = StandInDesktop.find(desktop.array("employees"), employeeId);
        if (employee == null || !grants.containsKey(employeeId) || !grants.get(employeeId).getBoolean("enabled")) {
            throw new Refused(409, "Önce ilgili kişiye şoför ve araç yetkisi verin.");
        }
        String code = String.format("%08d", RANDOM.nextInt(100_000_000));
        setups.put(employeeId, new Setup(hash(code), System.currentTimeMillis() + SETUP_MS, 0));
        pins.remove(employeeId);
        failures.remove(employeeId);
        endSessions(employeeId);
        return code;
    }

    // ---------------------------------------------------------------- secrets and the QR image

    /** A salted PBKDF2 hash, "salt:hash" in hex; the plain value is never kept. */
    private static String hash(String secret) throws Exception {
        byte[] salt = randomBytes(16);
        return hex(salt) + ":" + hex(pbkdf2(secret, salt));
    }

    private static boolean matches(String stored, String secret) throws Exception {
        String[] parts = stored.split(":");
        return MessageDigest.isEqual(unhex(parts[1]), pbkdf2(secret, unhex(parts[0])));
    }

    private static byte[] pbkdf2(String secret, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, 20_000, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    /** A PNG of the QR code for text, base64 (the phone decodes it as plain base64 or a data URI). */
    private static String qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 2));
        int scale = 8;
        BufferedImage image = new BufferedImage(matrix.getWidth() * scale, matrix.getHeight() * scale, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", png)) throw new IllegalStateException("PNG yazılamadı.");
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static byte[] randomBytes(int count) {
        byte[] value = new byte[count];
        RANDOM.nextBytes(value);
        return value;
    }

    private static String randomHex(int bytes) { return hex(randomBytes(bytes)); }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    private static byte[] unhex(String text) {
        byte[] value = new byte[text.length() / 2];
        for (int i = 0; i < value.length; i++) value[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return value;
    }
}
