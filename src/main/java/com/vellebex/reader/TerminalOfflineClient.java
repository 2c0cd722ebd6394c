/*
 * Keeps terminal stock intents in an encrypted offline queue and moves each one through a prepare
 * and submit exchange with the server. The constructor ties the queue to the company, node and
 * epoch in the tenant's offline context and to this device, and names the queue file after a
 * SHA-256 hash of that binding. capture checks an intent and appends it. prepare either records a
 * saved receipt or stores a review quote, and confirm approves the entry and then submits it.
 * synchronizeOne handles at most one auto-approved entry per call, and validate checks every
 * server reply against the intent id and a request id derived from the binding.
 */
package com.vellebex.reader;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class TerminalOfflineClient {
    private final ReaderClient client;
    private final JSONObject context;
    private final String deviceId;
    private final OfflineIntentQueue queue;

    TerminalOfflineClient(Context context, ReaderClient client, JSONObject tenant) throws Exception {
        this.client = client;
        // Parsing the serialized text gives an independent copy, so later edits to the tenant
        // object do not change the context sent with intents.
        this.context = new JSONObject(tenant.getJSONObject("offlineContext").toString());
        StringBuilder binding = new StringBuilder();
        // UUID.fromString throws on a malformed value, so a bad context stops construction.
        // Re-serializing the UUID gives the canonical form used in the binding text.
        for (String name : new String[]{"companyId", "nodeId", "epoch"}) {
            binding.append(UUID.fromString(this.context.getString(name))).append('/');
        }
        // A missing or malformed stored device id makes UUID.fromString throw, so no queue is
        // opened without a valid device.
        deviceId = UUID.fromString(client.prefs.getString("deviceId", "")).toString();
        binding.append(deviceId);
        // Each binding gets its own file, so another company, node, epoch or device never reads
        // this queue. The name is 17 + 64 + 4 = 85 characters, which fits the store's
        // 100-character name rule.
        queue = new OfflineIntentQueue(new TerminalOfflineStore(context,
                "terminal-offline-" + bindingHash(binding.toString()) + ".enc"), binding.toString());
    }

    private static String bindingHash(String binding) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(binding.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff makes the byte unsigned, so %02x always prints two digits; for
        // example, byte -1 becomes "ff" and not a sign-extended value.
        for (byte byteValue : digest) hex.append(String.format(Locale.ROOT, "%02x", byteValue & 0xff));
        return hex.toString();
    }

    List<OfflineIntentQueue.Entry> entries() {
        return queue.snapshot();
    }

    int pendingCount() {
        return queue.pendingCount();
    }

    void cancel(String id) throws Exception {
        queue.cancel(id);
    }

    void clearSaved() throws Exception {
        queue.clearSaved();
    }

    String capture(JSONObject data) throws Exception {
        return capture(data, new JSONObject(), UUID.randomUUID().toString());
    }

    String capture(JSONObject data, JSONObject display, String id) throws Exception {
        return capture(data, display, id, false);
    }

    String capture(JSONObject data, JSONObject display, String id, boolean autoApproved) throws Exception {
        // Offline capture is refused while an online terminal request still has its outcome stored
        // in prefs.
        if (client.prefs.contains("terminalPending")) {
            throw new IOException("Önce önceki çevrimiçi işlemin sonucunu kontrol edin.");
        }
        if (!Arrays.asList("employee", "vehicle").contains(data.optString("mode"))) {
            throw new IOException("Kuyruk için personel teslimi veya araç çıkışı seçin.");
        }
        // Only these keys are accepted, and any other key in data rejects the whole intent.
        Set<String> names = new HashSet<>(Arrays.asList("mode", "productId", "locationId", "vehicleId", "employeeId", "qty", "note", "date", "scanId",
                "workOrderId", "resumeWorkOrderId", "employeeOrderId", "employeeFlowId", "supplyKind", "km", "hours", "periodicLubrication"));
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            if (!names.contains(keys.next())) throw new IOException("Kuyruk işleminde desteklenmeyen alan var.");
        }
        PeriodicLubrication.validate(data);
        // supplyKind is allowed only for vehicle mode, and only with the value fuel or adblue.
        if (data.has("supplyKind") && (!"vehicle".equals(data.optString("mode"))
                || !Arrays.asList("fuel", "adblue").contains(data.optString("supplyKind")))) {
            throw new IOException("Yakıt veya AdBlue için araç çıkışı seçin.");
        }
        // Capture is idempotent by id. A repeat with the same serialized data and display and the
        // same flag returns the id without adding anything, while the same id with different
        // content is rejected.
        for (OfflineIntentQueue.Entry entry : queue.snapshot()) {
            if (entry.id.equals(id)) {
                JSONObject stored = new JSONObject(entry.payload);
                if (!stored.getJSONObject("data").toString().equals(data.toString())
                        || !stored.getJSONObject("display").toString().equals(display.toString())
                        || stored.optBoolean("autoApproved") != autoApproved) {
                    throw new IOException("Bu taslak zaten kaydedilmiş. Kuyruk listesindeki kaydı kontrol edin.");
                }
                return id;
            }
        }
        JSONObject payload = new JSONObject().put("id", id).put("context", context).put("createdAt", Instant.now().toString())
                .put("data", data).put("display", display).put("autoApproved", autoApproved);
        queue.add(id, payload.toString());
        return id;
    }

    JSONObject prepare(String id) throws Exception {
        OfflineIntentQueue.Entry entry = queue.get(id);
        // A saved entry returns its stored receipt without a network call, and an entry already
        // submitting resumes the submit step instead of preparing again.
        if (entry.phase.equals("saved")) return new JSONObject(entry.receipt);
        if (entry.phase.equals("submitting")) return submitApproved(id);
        JSONObject intent = new JSONObject(entry.payload);
        // display and autoApproved are local-only fields, so they are stripped before the intent
        // is sent.
        intent.remove("display");
        intent.remove("autoApproved");
        JSONObject response = client.terminalRequest("offline/prepare", intent);
        validate(response, id);
        if (response.getString("state").equals("saved")) {
            queue.received(id, response.toString());
        } else if (response.getString("state").equals("review")) {
            queue.review(id, response.getString("quoteId"));
        } else throw new IOException("Kuyruk yanıtı doğrulanamadı.");
        return response;
    }

    JSONObject confirm(String id) throws Exception {
        // approve runs first because submitApproved refuses any entry that is not in the
        // submitting phase.
        queue.approve(id);
        return submitApproved(id);
    }

    /**
     * Returns true when one entry was acted on (saved, held or confirmed) and false when stopped
     * or when no entry qualifies. Saved, blocked and non-auto-approved entries are skipped.
     */
    boolean synchronizeOne(BooleanSupplier shouldContinue) throws Exception {
        if (!shouldContinue.getAsBoolean()) return false;
        for (OfflineIntentQueue.Entry entry : queue.snapshot()) {
            JSONObject intent = new JSONObject(entry.payload);
            if (entry.phase.equals("saved") || entry.phase.equals("blocked") || !intent.optBoolean("autoApproved")) continue;
            try {
                JSONObject response = prepare(entry.id);
                if ("saved".equals(response.optString("state"))) return true;
                if (!shouldContinue.getAsBoolean()) return false;
                // An auto-approved intent is confirmed only if the server summary still matches
                // what the user saw; otherwise the entry is held with a message.
                if (!matches(intent, response.optJSONObject("summary"))) {
                    queue.hold(entry.id, "Malzeme, birim, alıcı veya miktar değişti. Güncel kontrolü açın.");
                    return true;
                }
                confirm(entry.id);
                return true;
            } catch (ReaderClient.ServerReply exception) {
                // Auth and lock replies (401, 403, 423) always propagate.
                if (Arrays.asList(401, 403, 423).contains(exception.status)) throw exception;
                // Server errors, non-error statuses, 408 timeouts, 429 rate limits and entries
                // already mid-submit also propagate instead of being held. Only other 4xx replies
                // hold the entry.
                if (exception.status < 400 || exception.status >= 500 || exception.status == 408
                        || exception.status == 429 || queue.get(entry.id).phase.equals("submitting")) throw exception;
                queue.hold(entry.id, ReaderClient.explain(exception));
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers are compared with Double.compare, so a qty of 2 in data matches 2.0 in the summary.
     * The recipient is checked against employeeName in employee mode and against plate otherwise.
     */
    private static boolean matches(JSONObject intent, JSONObject summary) {
        if (!PeriodicLubrication.sameWorkflow(intent.optJSONObject("data"), summary)) return false;
        if (intent.optJSONObject("data") != null && intent.optJSONObject("data").has("supplyKind")
                && !intent.optJSONObject("data").optString("supplyKind").equals(summary.optString("supplyKind"))) return false;
        JSONObject data = intent.optJSONObject("data");
        JSONObject display = intent.optJSONObject("display");
        if (data == null || display == null) return false;
        // If km or hours was captured, the summary must carry the same non-null value.
        for (String name : new String[]{"km", "hours"}) {
            if (data.has(name) && (!summary.has(name) || summary.isNull(name)
                    || Double.compare(data.optDouble(name), summary.optDouble(name)) != 0)) return false;
        }
        if (display.has("workSectionId") && (!display.optString("workSectionId")
                .equals(summary.optString("workSectionId"))
                || !display.optString("workSectionName").equals(summary.optString("workSectionName")))) return false;
        return data.optString("mode").equals(summary.optString("mode"))
                && Double.compare(data.optDouble("qty"), summary.optDouble("qty")) == 0
                && display.optString("productName", display.optString("product"))
                .equals(summary.optString("productName"))
                && display.optString("unit").equals(summary.optString("unit"))
                && display.optString("recipient").equals(summary.optString("employee".equals(data.optString("mode"))
                ? "employeeName" : "plate"))
                && display.optString("location").equals(summary.optString("locationName"));
    }

    private JSONObject submitApproved(String id) throws Exception {
        OfflineIntentQueue.Entry entry = queue.get(id);
        if (!entry.phase.equals("submitting")) throw new IOException("Önce güncel işlemi onaylayın.");
        try {
            JSONObject response = client.terminalRequest("offline/submit", new JSONObject()
                    .put("id", id).put("context", context).put("quoteId", entry.quoteId).put("approve", true));
            validate(response, id);
            if (!response.getString("state").equals("saved")) throw new IOException("Kayıt sonucu doğrulanamadı.");
            queue.received(id, response.toString());
            return response;
        } catch (ReaderClient.ServerReply exception) {
            // A reply flagged notSaved is recorded on the entry before it is rethrown, so the
            // queue reflects that nothing was stored.
            if (exception.notSaved) queue.notSaved(id);
            throw exception;
        }
    }

    private void validate(JSONObject response, String id) throws Exception {
        // A reply for a different id is rejected. A saved reply must also carry an ok receipt
        // whose requestId equals the one derived locally for this id.
        if (!id.equals(response.optString("id"))) throw new IOException("Kuyruk işlem kimliği doğrulanamadı.");
        if (response.optString("state").equals("saved")) {
            JSONObject receipt = response.optJSONObject("receipt");
            if (receipt == null || !receipt.optBoolean("ok") || !receipt.optString("requestId").equals(requestId(id)))
                throw new IOException("Kuyruk kayıt sonucu doğrulanamadı.");
        }
    }

    private String requestId(String id) throws Exception {
        // The JSON text is built by hand so that key order and spacing stay fixed. Any change to
        // it alters the hash, and every saved receipt would then fail validate.
        String mandate = "{\"context\":{\"companyId\":" + JSONObject.quote(context.getString("companyId"))
                + ",\"epoch\":" + JSONObject.quote(context.getString("epoch"))
                + ",\"nodeId\":" + JSONObject.quote(context.getString("nodeId"))
                + "},\"device\":" + JSONObject.quote(deviceId) + ",\"id\":" + JSONObject.quote(id) + "}";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(mandate.getBytes(StandardCharsets.UTF_8));
        // The result is "offline-" plus 64 hex digits, 72 characters in all.
        StringBuilder hex = new StringBuilder("offline-");
        for (byte byteValue : digest) hex.append(String.format(Locale.ROOT, "%02x", byteValue & 0xff));
        return hex.toString();
    }
}
