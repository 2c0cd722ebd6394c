// STAND-IN for the desktop's GUARD help, updates, the PIN reset and the reader mode routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

import com.vellebex.reader.stubs.StandInDesktop.Call;
import com.vellebex.reader.stubs.StandInDesktop.Reply;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GUARD notifications, help and reviewed notes; the update offer and its package; the
 * administrator's app PIN reset; the legacy reader mode (current work order and its scans).
 */
public final class StandInGuard {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PACKAGE = "com.vellebex.reader";

    /** A GUARD finding; read state is kept per paired device. */
    private record Alert(String id, String token, String title, Set<String> readBy) {}

    private final StandInDesktop desktop;
    private final List<Alert> alerts = new ArrayList<>();
    private final Map<String, JSONObject> questions = new LinkedHashMap<>(); // incidentId -> question
    private int alertCount = 0;
    private boolean updateNewer = false, updateHashWrong = false, updateOtherKey = false;
    private boolean resetPending = false;
    private int resetGeneration = 0;
    private String resetId = "";
    private String jobId = "", contextId = "";
    private final Map<String, JSONArray> scans = new HashMap<>();           // work order id -> scans
    private final Map<String, JSONObject> scanReplies = new HashMap<>();    // eventId -> reply

    StandInGuard(StandInDesktop desktop) {
        this.desktop = desktop;
        JSONArray seeded = desktop.array("guardAlerts");
        for (int i = 0; i < seeded.length(); i++) addAlert(seeded.optJSONObject(i).optString("title"));
        JSONArray jobs = desktop.array("jobs");
        if (jobs.length() > 0) selectJob(jobs.optJSONObject(0).optString("id"));

        desktop.route("GET", "/terminal/guard/status", this::status);
        desktop.route("POST", "/terminal/guard/notifications/read", this::read);
        desktop.route("POST", "/terminal/guard/help", this::help);
        desktop.route("GET", "/terminal/guard/knowledge", call -> Reply.ok(new JSONObject().put("notes", notes())));
        desktop.route("GET", "/terminal/update", call -> Reply.ok(update()));
        desktop.route("GET", "/terminal/update.apk", call -> Reply.file(packageBytes()));
        desktop.route("GET", "/terminal/pin/status", this::pinStatus);
        desktop.route("POST", "/terminal/pin/complete", this::pinComplete);
        desktop.pingPart((call, ping) -> resetPending
                ? Reply.error(423, "Uygulama PIN'i yönetici tarafından sıfırlandı. Telefonda yeni PIN belirleyin.") : null);
        desktop.route("GET", "/context", this::context);
        desktop.route("POST", "/scan", this::scan);
    }

    // ---------------------------------------------------------------- host (the desktop's side)

    /** Raises a new GUARD finding for the terminals; returns its id. */
    public String raiseAlert(String title) {
        synchronized (desktop) { return addAlert(title); }
    }

    /** The questions the terminals sent for review, by incidentId. */
    public JSONArray guardQuestions() throws JSONException {
        synchronized (desktop) { return new JSONArray(questions.values().toString()); }
    }

    /** Offers version 142 (true) or only the installed 141 (false, the default). */
    public void offerNewerUpdate(boolean newer) {
        synchronized (desktop) { updateNewer = newer; }
    }

    /** Offers the package signed by another key than the installed app's (to try the phone's signer check). */
    public void otherKeyUpdate(boolean other) {
        synchronized (desktop) { updateOtherKey = other; }
    }

    /** Advertises a sha256 that does not match the served bytes (to try the phone's hash check). */
    public void wrongUpdateHash(boolean wrong) {
        synchronized (desktop) { updateHashWrong = wrong; }
    }

    /** The administrator's "PIN sıfırla": ping answers 423 until the phone completes this reset. */
    public String requestPinReset() {
        synchronized (desktop) {
            resetGeneration++;
            resetId = UUID.randomUUID().toString();
            resetPending = true;
            return resetId;
        }
    }

    /** Selects the desktop's current work order for reader mode (null: none); earlier contexts end. */
    public void selectJob(String id) {
        synchronized (desktop) {
            if (id != null && StandInDesktop.find(desktop.array("jobs"), id) == null) throw new IllegalArgumentException("İş emri bulunamadı: " + id);
            jobId = id == null ? "" : id;
            contextId = id == null ? "" : UUID.randomUUID().toString();
        }
    }

    /** The reader scans stored on a work order. */
    public JSONArray scans(String workOrderId) throws JSONException {
        synchronized (desktop) { return new JSONArray(scans.getOrDefault(workOrderId, new JSONArray()).toString()); }
    }

    // ---------------------------------------------------------------- GUARD

    private String addAlert(String title) {
        String id = "bulgu-" + (++alertCount);
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        alerts.add(new Alert(id, hex(token), title, new HashSet<>()));
        return id;
    }

    private Reply status(Call call) throws Exception {
        JSONArray list = new JSONArray();
        for (Alert alert : alerts) {
            list.put(new JSONObject().put("id", alert.id()).put("token", alert.token()).put("title", alert.title())
                    .put("unread", !alert.readBy().contains(call.deviceId)));
        }
        return Reply.ok(new JSONObject().put("alerts", list)
                .put("notificationStorageAvailable", true).put("notificationReadSupported", true));
    }

    /** Marks findings read for this terminal; each item must carry the finding's current token. */
    private Reply read(Call call) throws Exception {
        JSONArray items = call.body.optJSONArray("items");
        if (items == null || items.length() < 1 || items.length() > 50) return Reply.error(400, "Okundu bilgisi biçimi geçersiz.");
        int read = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            for (Alert alert : alerts) {
                if (item != null && alert.id().equals(item.optString("id")) && MessageDigest.isEqual(
                        alert.token().getBytes(StandardCharsets.UTF_8), item.optString("token").getBytes(StandardCharsets.UTF_8))) {
                    alert.readBy().add(call.deviceId);
                    read++;
                }
            }
        }
        if (read == 0) return Reply.error(409, "Bildirim değişti veya kaldırıldı. Listeyi yenileyin.");
        return Reply.ok(new JSONObject().put("ok", true).put("read", read));
    }

    /**
     * Answers from the reviewed notes by keyword (as the phone scores its own notes); a question with
     * an incidentId is stored for the administrator's review.
     */
    private Reply help(Call call) throws Exception {
        String question = call.body.optString("question").trim(), incidentId = call.body.optString("incidentId");
        if (question.isEmpty() || question.length() > 1600) return Reply.error(400, "Soru boş veya çok uzun.");
        if (!incidentId.isEmpty() && !incidentId.matches("[a-f0-9-]{36}")) return Reply.error(400, "Soru kimliği geçersiz.");
        boolean recorded = false;
        if (!incidentId.isEmpty()) {
            questions.put(incidentId, new JSONObject().put("incidentId", incidentId).put("question", question)
                    .put("unresolved", call.body.optBoolean("unresolved")).put("deviceId", call.deviceId)
                    .put("at", System.currentTimeMillis()));
            recorded = true;
        }
        String normalized = normalize(question);
        if (normalized.matches("merhaba|selam|selamlar|gunaydin|iyi gunler|iyi aksamlar")) {
            return Reply.ok(new JSONObject().put("text", "Merhaba! El terminaliyle ilgili sorunuzu yazabilirsiniz.")
                    .put("mode", "conversation").put("learningRecorded", recorded));
        }
        String padded = " " + normalized + " ", best = "";
        int score = 0;
        JSONArray notes = notes();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            JSONArray terms = note.getJSONArray("terms");
            int candidate = 0;
            for (int j = 0; j < terms.length(); j++) {
                String term = normalize(terms.getString(j));
                if (!term.isEmpty() && padded.contains(" " + term + " ")) candidate += term.split(" ").length * term.split(" ").length;
            }
            if (candidate > score) { score = candidate; best = note.getString("answer"); }
        }
        if (score > 0) return Reply.ok(new JSONObject().put("text", best).put("mode", "reviewed-knowledge").put("learningRecorded", recorded));
        // No note here: an empty text leaves the phone's own answer on screen.
        return Reply.ok(new JSONObject().put("mode", "unanswered").put("learningRecorded", recorded)
                .put("text", recorded ? "Bu soru için bilgisayarda da incelenmiş not yok. Soru yönetici incelemesine kaydedildi." : ""));
    }

    /** The desktop's reviewed notes (guardNotes in the data set) as the phone stores them. */
    private JSONArray notes() throws JSONException {
        JSONArray notes = new JSONArray(), stored = desktop.array("guardNotes");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject note = stored.getJSONObject(i);
            notes.put(new JSONObject().put("status", "reviewed").put("terms", new JSONArray(note.getJSONArray("terms").toString()))
                    .put("answer", note.getString("answer")));
        }
        return notes;
    }

    /** The phone's own normalisation: Turkish lower case, marks removed, only a-z, 0-9 and single spaces. */
    private static String normalize(String text) {
        return Normalizer.normalize(text.toLowerCase(new Locale("tr", "TR")).replace('ı', 'i'), Normalizer.Form.NFD)
                .replaceAll("[\\p{M}]", "").replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    // ---------------------------------------------------------------- update

    private JSONObject update() throws Exception {
        byte[] bytes = packageBytes();
        String sha256 = StandInDesktop.sha256Hex(bytes);
        if (updateHashWrong) sha256 = StandInDesktop.sha256Hex(sha256.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("versionCode", updateNewer ? 142 : 141).put("versionName", updateNewer ? "0.4.130" : "0.4.129")
                .put("packageName", PACKAGE).put("bytes", bytes.length).put("sha256", sha256);
    }

    /** The offered package: one the build signed (target/update, see build/android-resources.sh). */
    private byte[] packageBytes() throws Exception {
        return Files.readAllBytes(Paths.get("target", "update", !updateNewer ? "installed-141.apk"
                : updateOtherKey ? "update-142-other-key.apk" : "update-142.apk"));
    }

    // ---------------------------------------------------------------- app PIN reset

    private Reply pinStatus(Call call) throws Exception {
        if (!resetPending) return Reply.ok(new JSONObject().put("pending", false));
        return Reply.ok(new JSONObject().put("pending", true).put("generation", resetGeneration).put("resetId", resetId));
    }

    /** The phone set its new PIN for this reset; a resend of the completed pair is acknowledged again. */
    private Reply pinComplete(Call call) throws Exception {
        if (resetId.isEmpty() || call.body.optInt("generation", -1) != resetGeneration || !resetId.equals(call.body.optString("resetId"))) {
            return Reply.error(409, "Bu PIN sıfırlama isteği bilgisayarda bulunamadı.");
        }
        resetPending = false;
        return Reply.ok(new JSONObject().put("ok", true));
    }

    // ---------------------------------------------------------------- reader mode

    private Reply context(Call call) throws Exception {
        JSONObject job = jobId.isEmpty() ? null : StandInDesktop.find(desktop.array("jobs"), jobId);
        if (job == null) return Reply.error(409, "Bilgisayarda seçili iş emri yok. İş emrini bilgisayarda açın.");
        JSONObject vehicle = StandInDesktop.find(desktop.array("vehicles"), job.optString("vehicleId"));
        return Reply.ok(new JSONObject().put("id", contextId).put("plate", vehicle == null ? "—" : vehicle.optString("plate"))
                .put("title", job.optString("number") + " · " + job.optString("title")));
    }

    /** Stores a scanned code on the current work order, once per eventId. */
    private Reply scan(Call call) throws Exception {
        String eventId = call.body.optString("eventId"), code = call.body.optString("code").trim();
        JSONObject done = scanReplies.get(eventId);
        if (done != null) return Reply.ok(new JSONObject(done.toString()));
        if (!eventId.matches("[0-9a-f-]{36}")) return Reply.error(400, "Okutma kimliği geçersiz.");
        if (code.isEmpty() || code.length() > 200) return Reply.error(400, "Barkod okunamadı.");
        if (contextId.isEmpty() || !contextId.equals(call.body.optString("contextId"))) {
            return Reply.error(409, "İş emri değişti. Bilgisayarda seçili iş emrini kontrol edip barkodu yeniden okutun.");
        }
        JSONObject scan = new JSONObject().put("id", UUID.randomUUID().toString()).put("eventId", eventId).put("code", code)
                .put("deviceId", call.deviceId).put("at", System.currentTimeMillis());
        scans.computeIfAbsent(jobId, id -> new JSONArray()).put(scan);
        JSONObject reply = new JSONObject().put("ok", true).put("id", scan.getString("id")).put("workOrderId", jobId);
        scanReplies.put(eventId, reply);
        return Reply.ok(new JSONObject(reply.toString()));
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
