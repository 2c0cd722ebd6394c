/*
 * Keeps a per-pairing offline catalog and a queue of stock issue intents on the phone, and drives
 * the draft form, review and confirmation around them. open() loads the stored envelope for the
 * current device and identity, refresh() fetches a new catalog from the server and saves it with
 * wall-clock, elapsed-time and boot-count stamps, and ready() checks that lease before any choice
 * list or capture is offered. A draft is filled through begin() or beginMode(), narrowed by
 * choices(), products() and locations(), and turned into a queued intent by capture(). prepare()
 * and confirm() then check and commit a queued entry online. The identity string and a generation
 * counter are captured before each slow call and rechecked with same() afterwards, so results that
 * arrive after invalidate() or a re-pairing are discarded.
 */
package com.vellebex.reader;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session state is split between volatile fields that the background cycle and the screen both
 * read, and plain draft fields that resetDraft() and selectMode() clear together.
 */
final class TerminalQueueModel {
    private final Context app;
    private final ReaderClient client;
    private final TerminalOfflineStore store;
    /**
     * Only invalidate() increments this, so any operation holding an older value fails in same()
     * once its network or storage call returns.
     */
    private final AtomicLong generation = new AtomicLong();

    private volatile JSONObject catalog;
    /**
     * Wraps the catalog with owner, ttl, wall, elapsed, boot and blocked keys; this is the exact
     * object written to the store.
     */
    private volatile JSONObject envelope;
    private volatile TerminalOfflineClient queue;
    /**
     * Persisted as the envelope's "blocked" key; only refresh() clears it, or open() when the
     * identity has changed.
     */
    private volatile boolean blocked = false;
    /**
     * Set when a queue capture or an invalidation write fails; it makes ready() and visible()
     * false and makes open() rebuild the queue.
     */
    private volatile boolean storageFailed = false;
    /**
     * Becomes true after the first successful refresh, so a catalog without vehicleMeterVersion 1
     * triggers at most one extra refresh per model instance.
     */
    private volatile boolean vehicleMeterCatalogRequested = false;
    /**
     * Holds the queue.prepare() result for selectedId; the two are always set and cleared
     * together.
     */
    volatile JSONObject review;
    volatile String selectedId = "";
    volatile String message = "Bağlıyken hazırlayın; kesintide işlemleri telefona kaydedin.";

    String vehicleGroup = "fleet";
    String meterKm = "";
    String meterHours = "";

    String mode = "vehicle";
    String recipient = "";
    String product = "";
    String location = "";
    String qty = "";
    String note = "";
    String query = "";
    boolean composing = false;
    /**
     * Identity that the loaded queue and catalog belong to; empty until open() runs.
     */
    private String owner = "";
    /**
     * Capture id reused from a resumed request so re-saving the same intent keeps its id; empty
     * means capture() generates one.
     */
    private String draftId = "";
    /**
     * Copy of the request that started the draft, plus productId and recipient; capture() forwards
     * work order and scan ids from it only while mode and recipient are unchanged.
     */
    private JSONObject origin = new JSONObject();

    TerminalQueueModel(Context app, ReaderClient client) {
        this.app = app;
        this.client = client;
        store = new TerminalOfflineStore(app, "terminal-offline-catalog.enc");
    }

    /**
     * A change in either the device id or the stored identity counts as a re-pairing; with no
     * identity stored the value is, for example, "dev1|".
     */
    private String identity() { return client.prefs.getString("deviceId", "") + "|" + client.prefs.getString("identity", ""); }

    /**
     * Returns -1 when the setting is unavailable; it is saved next to elapsedRealtime, which
     * restarts from zero at each boot.
     */
    private int boot() { return Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }

    private void same(String expectedIdentity, long expectedGeneration) throws IOException {
        if (!expectedIdentity.equals(identity()) || expectedGeneration != generation.get()) {
            throw new IOException("Yetki veya eşleşme değişti. Kuyruğu yeniden açın.");
        }
    }

    /**
     * Returns early when a queue is already loaded for the same owner and storage has not failed;
     * otherwise an identity change first drops all in-memory catalog, queue and draft state.
     */
    void open() throws Exception {
        review = null;
        selectedId = "";
        if (queue != null && !storageFailed && owner.equals(identity())) return;
        if (!owner.equals(identity())) {
            queue = null;
            catalog = null;
            envelope = null;
            blocked = false;
            storageFailed = false;
            resetDraft();
        }
        String id = identity(); owner = id;
        // Re-checked after the read so an invalidation or re-pairing during the read aborts the
        // load.
        long expectedGeneration = generation.get(); byte[] bytes = store.read(); same(id, expectedGeneration);
        if (bytes == null) { message = "İlk bağlantıda yetkili liste otomatik hazırlanır."; return; }
        JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // An envelope saved for another pairing is left on disk untouched and nothing is loaded
        // from it.
        if (!id.equals(object.optString("owner"))) {
            message = "Bu eşleşme için liste bağlantı sağlandığında otomatik hazırlanır. Önceki eşleşmenin kayıtları korunuyor.";
            return;
        }
        envelope = object;
        catalog = object.getJSONObject("catalog");
        // An in-memory block stays in force even when the stored flag is still false.
        blocked = blocked || object.optBoolean("blocked");
        queue = new TerminalOfflineClient(app, client, new JSONObject().put("offlineContext", catalog.getJSONObject("context")));
        storageFailed = false;
        message = blocked
            ? "Yetkiler değişti. Bekleyenler korunuyor; bilgisayara bağlanıp yeniden hazırlayın."
            : "Telefondaki bekleyen işlemler açıldı. Henüz stoktan düşülmemiş kayıtları inceleyebilirsiniz.";
    }

    private void saveEnvelope(JSONObject value) throws Exception {
        // The envelope field is assigned only after the write succeeds, so memory never reports an
        // envelope that failed to be stored.
        store.write(value.toString().getBytes(StandardCharsets.UTF_8)); envelope = value;
    }

    void refresh() throws Exception { refresh(false); }

    /**
     * preserveReview is true only from automaticCycle, where it keeps an open review and draft in
     * place instead of reopening and clearing them.
     */
    private void refresh(boolean preserveReview) throws Exception {
        noOnlinePending();
        if (!preserveReview || queue == null || storageFailed || !owner.equals(identity())) open();
        String id = identity(); long expectedGeneration = generation.get();
        JSONObject next = client.terminalRequest("offline/catalog", new JSONObject()); same(id, expectedGeneration);
        // The payload must declare format 1 and carry this phone's device id, or nothing is saved.
        if (next.optInt("format") != 1 || !client.prefs.getString("deviceId", "").equals(next.optString("deviceId"))) throw new IOException("Hazırlama bilgisi bu telefona ait değil.");
        // The lease length comes from the server's own timestamps; issuedAt 08:00 and expiresAt
        // 16:00 give 28,800,000 ms, exactly the 8-hour cap, which passes, while one second more is
        // rejected.
        long ttl = Instant.parse(next.getString("expiresAt")).toEpochMilli() - Instant.parse(next.getString("issuedAt")).toEpochMilli();
        if (ttl <= 0 || ttl > 8 * 60 * 60 * 1000L) throw new IOException("Bağlantısız kullanım süresi doğrulanamadı.");
        TerminalOfflineClient nextQueue = new TerminalOfflineClient(app, client, new JSONObject().put("offlineContext", next.getJSONObject("context")));
        // Local wall time, elapsed realtime and boot count are stored so ready() can later judge
        // the lease against both clocks.
        JSONObject nextEnvelope = new JSONObject().put("owner", id).put("catalog", next).put("ttl", ttl)
            .put("wall", System.currentTimeMillis()).put("elapsed", SystemClock.elapsedRealtime()).put("boot", boot())
            .put("blocked", false);
        // Synchronized with invalidate(), so an invalidation cannot slip between the final
        // identity check and the save.
        synchronized (this) {
            same(id, expectedGeneration); saveEnvelope(nextEnvelope); catalog = next; queue = nextQueue;
            owner = id; blocked = false; storageFailed = false;
            if (!preserveReview) { review = null; selectedId = ""; resetDraft(); }
        }
        vehicleMeterCatalogRequested = true;
        message = "Hazır. Yetkili seçimler bu telefon açık kaldığı sürece en fazla 8 saat kullanılabilir. Stok yeniden bağlanınca kontrol edilir.";
    }

    void suspend() { review = null; selectedId = ""; }

    /**
     * Returns true when anything changed: the queue was reopened, the catalog refreshed, or an
     * entry synced; it returns false early when inactive or when the policy grants neither write
     * permission, and a null policy skips both the permission and invalidation checks.
     */
    boolean automaticCycle(boolean sync, JSONObject policy, BooleanSupplier active) throws Exception {
        noOnlinePending();
        if (!active.getAsBoolean()) return false;
        JSONObject permissions = policy == null ? null : policy.optJSONObject("sectionPermissions");
        if (permissions != null && !permissions.optBoolean("writeVehicle") && !permissions.optBoolean("writeEmployee")) return false;
        boolean reopened = queue == null || !owner.equals(identity());
        if (reopened) open();
        // observe() is true only when it has just blocked the model, and writing the flag lets
        // open() restore the block after a restart.
        if (policy != null && observe(policy)) persistInvalidation();
        // Without sync only the reopen is reported.
        if (!sync || !active.getAsBoolean()) return reopened;
        // Re-prepare the catalog when it is expired, outdated or older than 30 minutes, unless the user is busy.
        boolean refreshed = false;
        if (!composing && review == null && (!ready()
            || PeriodicLubrication.available(policy) && !PeriodicLubrication.available(catalog)
            || catalog.optInt("automaticWorkflowVersion") != 1
            || !vehicleMeterCatalogRequested && catalog.optInt("vehicleMeterVersion") != 1
            || envelope != null && SystemClock.elapsedRealtime() - envelope.optLong("elapsed") > 30 * 60 * 1000L)) {
            refresh(true);
            refreshed = true;
        }
        // At most one queued entry is synchronized per cycle, and only while the user is neither
        // composing nor reviewing.
        if (!blocked && !storageFailed && queue != null && catalog.optInt("automaticWorkflowVersion") == 1
            && !composing && review == null && active.getAsBoolean()) {
            String id = identity(); long expectedGeneration = generation.get();
            // The supplier lets the queue stop mid-sync if the screen goes inactive, the model is
            // blocked, or the generation or identity moves.
            boolean synced = queue.synchronizeOne(() -> active.getAsBoolean() && !blocked
                && expectedGeneration == generation.get() && id.equals(identity()));
            if (synced) message = "İşlem kuyruğu güncellendi. Kaydedilen ve kontrol bekleyen işlemleri listeden izleyebilirsiniz.";
            return refreshed || synced;
        }
        return refreshed;
    }

    boolean invalidated() { return blocked; }

    /**
     * Clearing composing discards the open form; the draft values stay until resetDraft().
     */
    synchronized void invalidate() {
        generation.incrementAndGet(); blocked = true; review = null; selectedId = ""; composing = false;
        message = "Yetkiler değişti. Bekleyen kayıtlar korunuyor. Bilgisayara bağlanıp yeniden hazırlayın.";
    }

    /**
     * Writes a copy flagged blocked; when open() finds no envelope for this owner, nothing is
     * written.
     */
    void persistInvalidation() throws Exception {
        if (envelope == null) open();
        if (envelope != null) saveEnvelope(new JSONObject(envelope.toString()).put("blocked", true));
    }

    boolean observe(JSONObject policy) {
        if (catalog == null || policy == null || blocked) return false;
        // Different defaults make a policyVersion missing on both sides count as a change: -1
        // against -2 invalidates.
        if (policy.optInt("policyVersion", -1) != catalog.optInt("policyVersion", -2)
            || (policy.has("offlineContext") && !sameContext(policy.optJSONObject("offlineContext"), catalog.optJSONObject("context")))) {
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Compares companyId, nodeId and epoch as strings; a key missing on both sides compares as
     * equal empty strings.
     */
    private boolean sameContext(JSONObject first, JSONObject second) {
        if (first == null || second == null) return false;
        for (String key : new String[]{"companyId", "nodeId", "epoch"}) if (!first.optString(key).equals(second.optString(key))) return false;
        return true;
    }

    boolean ready() {
        // The envelope is read once so a concurrent refresh cannot mix stamps from two envelopes
        // in one check.
        JSONObject snapshot = envelope;
        return !blocked && !storageFailed && catalog != null && queue != null && owner.equals(identity()) && snapshot != null
            && OfflineLease.valid(snapshot.optLong("ttl"), snapshot.optLong("wall"), snapshot.optLong("elapsed"), snapshot.optInt("boot", -1),
                System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot());
    }

    boolean visible() { return !blocked && !storageFailed && owner.equals(identity()); }

    /**
     * Calls open(), which also closes any open review.
     */
    boolean hasPending() throws Exception { open(); return queue != null && queue.pendingCount() > 0; }

    /**
     * Returns an empty list while blocked, after a storage failure, or for another pairing.
     */
    List<OfflineIntentQueue.Entry> entries() { return visible() && queue != null ? queue.entries() : Collections.emptyList(); }

    JSONObject catalogue() { return ready() ? catalog : null; }

    String preparedAt() { return catalog == null ? "" : catalog.optString("issuedAt"); }

    boolean truncated() { return catalog != null && catalog.optBoolean("truncated"); }

    /**
     * Yields "draft", "review:" plus the selected id, or "list", in that order of priority.
     */
    String viewKey() { return composing ? "draft" : !selectedId.isEmpty() ? "review:" + selectedId : "list"; }

    void begin() {
        if (!ready()) { message = "Seçimler hazır değil veya süre doldu. Bilgisayara bağlanıp yeniden hazırlayın."; return; }
        resetDraft(); composing = true; JSONArray modes = catalog.optJSONArray("modes");
        // Starts in the catalog's first listed mode, or "vehicle" when the catalog lists none.
        mode = modes != null && modes.length() > 0 ? modes.optString(0) : "vehicle";
    }

    void resetDraft() {
        meterKm = ""; meterHours = ""; vehicleGroup = "fleet";
        composing = false; draftId = ""; recipient = ""; product = ""; location = ""; qty = ""; note = ""; query = ""; origin = new JSONObject();
    }

    boolean allowedMode(String selected) {
        // Goes through catalogue(), so an expired or blocked lease allows no mode at all.
        JSONArray modes = catalogue() == null ? null : catalog.optJSONArray("modes");
        for (int index = 0; modes != null && index < modes.length(); index++) if (selected.equals(modes.optString(index))) return true;
        return false;
    }

    boolean capturedSource(String source) {
        // An empty source id never matches a queued entry.
        for (OfflineIntentQueue.Entry entry : entries()) if (!source.isEmpty() && source.equals(entry.id)) return true;
        return false;
    }

    /**
     * Opens a draft in the selected mode and, when the request is for that mode, pre-fills it from
     * the request and product; throws before changing anything if the mode is not in the catalog.
     */
    void beginMode(String selected, JSONObject request, JSONObject product) throws Exception {
        if (!allowedMode(selected)) {
            throw new IOException("Bu işlem için bağlantısız yetkili liste hazır değil. Bağlantı sağlandığında otomatik hazırlanır.");
        }
        begin(); selectMode(selected); if (request == null || !selected.equals(request.optString("mode"))) return;
        recipient = request.optString(selected.equals("vehicle") ? "vehicleId" : "employeeId");
        // Meter readings are copied only when the request's meter vehicle is the chosen recipient.
        if (recipient.equals(request.optString("meterVehicleId"))) {
            meterKm = request.optString("meterKm");
            meterHours = request.optString("meterHours");
        }
        vehicleGroup = VehicleGroups.group(find(choices("recipients"), recipient));
        this.product = product == null ? "" : product.optString("id");
        qty = request.optString("qty"); note = request.optString("note");
        // Source location falls back from vehicleSource to locationId to the product's
        // sourceLocationId.
        location = request.optString("vehicleSource", request.optString("locationId"));
        if (location.isEmpty() && product != null) location = product.optString("sourceLocationId");
        origin = new JSONObject(request.toString()).put("productId", this.product).put("recipient", recipient);
        // Periodic lubrication drafts need catalog support, and the throw leaves the partly filled
        // draft in place.
        if (periodicLubrication() && (catalog.optInt("periodicLubricationVersion") != 1
            || !catalog.optBoolean("canPeriodicLubrication"))) {
            throw new IOException("Periyodik yağlama için güncel yetkili liste gerekli.");
        }
        // A location the product does not allow is replaced by the only allowed one when exactly
        // one exists, otherwise cleared.
        if (find(locations(), location) == null) { JSONArray values = locations(); location = values.length() == 1 ? values.optJSONObject(0).optString("id") : ""; }
        draftId = request.optString("offlineCaptureId");
    }

    boolean periodicLubrication() {
        return "vehicle".equals(mode) && origin.optBoolean("periodicLubrication");
    }

    boolean periodicProduct(JSONObject product) {
        return !periodicLubrication() || PeriodicLubrication.product(catalog, product);
    }

    /**
     * Only vehicle drafts carry a supply kind; an empty result means products are not filtered by
     * kind.
     */
    String supplyKind() {
        return "vehicle".equals(mode) ? origin.optString("supplyKind") : "";
    }

    void selectMode(String selected) {
        meterKm = ""; meterHours = ""; origin = new JSONObject(); vehicleGroup = "fleet";
        mode = selected; recipient = ""; product = ""; location = ""; query = "";
    }

    /**
     * Returns an empty array when not ready; "recipients" maps to vehicles or employees by mode,
     * and other keys can return null when the catalog lacks them.
     */
    JSONArray choices(String key) {
        if (!ready()) return new JSONArray();
        if (key.equals("recipients")) return catalog.optJSONArray(mode.equals("employee") ? "employees" : "vehicles");
        return catalog.optJSONArray(key);
    }

    JSONArray products(String search) {
        JSONArray values = new JSONArray(); if (!ready()) return values;
        // Lowercases with the Turkish locale so dotted and dotless i match as typed.
        String needle = search.toLowerCase(new Locale("tr", "TR")); JSONArray source = catalog.optJSONArray("products");
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject product = source.optJSONObject(index);
            JSONObject choices = product == null ? null : product.optJSONObject("choices");
            // A product must offer the current mode, match the supply kind when one is set, and
            // pass the periodic lubrication filter.
            if (product != null && (supplyKind().isEmpty() || supplyKind().equals(product.optString("supplyKind"))) && choices != null && choices.has(mode) && periodicProduct(product)) {
                String haystack = (product.optString("name") + " " + product.optString("barcode") + " " + product.optString("size")).toLowerCase(new Locale("tr", "TR"));
                if (needle.isEmpty() || haystack.contains(needle)) values.put(product);
                // Stops after 60 matching products.
                if (values.length() >= 60) break;
            }
        }
        return values;
    }

    /**
     * Lists catalog locations, in catalog order, that the selected product allows for the current
     * mode, narrowed further for periodic lubrication; empty when no product is selected.
     */
    JSONArray locations() {
        JSONArray values = new JSONArray(); JSONObject product = find(choices("products"), this.product); if (product == null) return values;
        JSONArray allowed = product.optJSONObject("choices").optJSONArray(mode); JSONArray source = choices("locations");
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            for (int cursor = 0; allowed != null && cursor < allowed.length(); cursor++) {
                if (item.optString("id").equals(allowed.optString(cursor))
                    && (!periodicLubrication() || PeriodicLubrication.location(catalog, item.optString("id"))))
                    values.put(item);
            }
        }
        return values;
    }

    /**
     * Returns the first element whose id matches, or null for a null array or no match.
     */
    static JSONObject find(JSONArray values, String id) {
        for (int index = 0; values != null && index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index);
            if (item != null && item.optString("id").equals(id)) return item;
        }
        return null;
    }

    void capture() throws Exception { capture(false); }
    void captureApproved() throws Exception { capture(true); }

    /**
     * Validates the draft against the current catalog, builds the request body and display labels,
     * and stores them in the queue; approve marks the entry for automatic sending and needs
     * automaticWorkflowVersion 1.
     */
    private void capture(boolean approve) throws Exception {
        noOnlinePending();
        if (!ready()) throw new IOException("Hazırlama süresi doldu veya yetkiler değişti. Yeniden bağlanın.");
        if (approve && catalog.optInt("automaticWorkflowVersion") != 1) throw new IOException("Otomatik gönderim için ana bilgisayar güncellemesi gerekli. Taslak korunuyor.");
        // Each selection is re-resolved against the catalog, so ids that are no longer allowed
        // fail here.
        JSONObject material = find(productsById(), product), target = find(choices("recipients"), recipient), source = find(locations(), location);
        if (material == null || target == null || source == null) throw new IOException("Yetkili alıcı, malzeme ve çıkış deposunu seçin.");
        if (!supplyKind().isEmpty() && !supplyKind().equals(material.optString("supplyKind"))) throw new IOException("Seçili işleme uygun Yakıt / AdBlue malzemesi seçin.");
        // A decimal comma is accepted: "2,5" becomes 2.5.
        double quantity; try { quantity = Double.parseDouble(qty.trim().replace(',', '.')); } catch (Exception ignored) { throw new IOException("Geçerli miktar yazın."); }
        // Quantity must be finite and in (0, 1,000,000]; for example 0 or 1,000,001 both fail, as
        // does a note of 301 characters.
        if (!Double.isFinite(quantity) || quantity <= 0 || quantity > 1_000_000 || note.length() > 300) throw new IOException("Miktarı ve en fazla 300 karakterlik notu kontrol edin.");
        JSONObject body = new JSONObject().put("mode", mode).put("productId", product).put("locationId", location)
            .put(mode.equals("employee") ? "employeeId" : "vehicleId", recipient).put("qty", quantity).put("note", note).put("date", LocalDate.now().toString());
        if (periodicLubrication()) {
            if (catalog.optInt("periodicLubricationVersion") != 1 || !catalog.optBoolean("canPeriodicLubrication")
                || !periodicProduct(material)) throw new IOException("Periyodik yağlama seçimini yeniden kontrol edin.");
            body.put("periodicLubrication", true);
        }
        if (!supplyKind().isEmpty()) body.put("supplyKind", supplyKind());
        // A serialized copy is used so marking the meter requirement optional does not change the
        // recipient object inside the catalog.
        JSONObject meterRecipient = periodicLubrication() ? new JSONObject(target.toString()) : target;
        if (periodicLubrication()) {
            JSONObject requirement = meterRecipient.optJSONObject("meterRequirements");
            if (requirement != null) requirement.put("optional", true);
        }
        JSONObject meterFields = OfflineVehicleMeters.values(catalog, mode, meterRecipient, material,
            supplyKind(), meterKm, meterHours);
        for (String name : new String[]{"km", "hours"}) {
            if (meterFields.has(name)) body.put(name, meterFields.get(name));
        }
        // Work order ids are forwarded only when mode and recipient still match the request that
        // started the draft; the "__new__" and "__auto__" values are never sent.
        if (mode.equals(origin.optString("mode")) && recipient.equals(origin.optString("recipient"))) {
            for (String field : mode.equals("vehicle") ? new String[]{"workOrderId", "resumeWorkOrderId"} : new String[]{"employeeOrderId", "employeeFlowId"}) {
                String value = origin.optString(field); if (!value.isEmpty() && !value.equals("__new__") && !value.equals("__auto__")) body.put(field, value);
            }
            // The scan id also requires the product to be unchanged.
            if (product.equals(origin.optString("productId")) && !origin.optString("scanId").isEmpty()) body.put("scanId", origin.optString("scanId"));
        }
        JSONObject displayState = new JSONObject().put("product", material.optString("name") + (material.optString("size").isEmpty() ? "" : " · " + material.optString("size")))
            .put("productName", material.optString("name"))
            .put("recipient", target.optString("name")).put("location", source.optString("name")).put("unit", material.optString("unit"));
        // The work section is the route whose locationId matches the chosen location, with the
        // last match winning; fuel and AdBlue drafts fall back to a section with an empty id.
        if (mode.equals("vehicle") && target.has("workSectionRoutes")) {
            JSONArray sections = target.optJSONArray("workSectionRoutes"); JSONObject selected = null;
            for (int index = 0; sections != null && index < sections.length(); index++) {
                JSONObject item = sections.optJSONObject(index);
                if (item != null && location.equals(item.optString("locationId"))) selected = item;
            }
            if (selected == null && !supplyKind().isEmpty()) {
                selected = new JSONObject().put("sectionId", "")
                    .put("sectionName", supplyKind().equals("fuel") ? "Yakıt" : "AdBlue");
            }
            if (selected == null) throw new IOException("Bu plaka ve depo bir iş emri bölümüne bağlı değil. Yönetici bölüm eşleştirmesini kontrol etmelidir.");
            displayState.put("workSectionId", selected.optString("sectionId"))
                .put("workSectionName", selected.optString("sectionName"));
        }
        // A new id is generated only when none came from the resumed request.
        if (draftId.isEmpty()) draftId = UUID.randomUUID().toString();
        try { queue.capture(body, displayState, draftId, approve); }
        catch (Exception failure) { storageFailed = true; throw failure; }
        // The draft is cleared only after a successful capture.
        resetDraft(); message = approve
            ? "İşlem telefona güvenle alındı. Bağlantı olduğunda kontrol edilip otomatik gönderilecek."
            : "Telefona kaydedildi. Stok değişmedi. Bağlantı gelince güncel kontrolü açıp onaylayın.";
    }

    /**
     * Unlike products(), applies no search, supply kind or periodic filters or 60-item cap, so any
     * product valid for the mode resolves; capture() checks those rules separately.
     */
    private JSONArray productsById() {
        JSONArray values = new JSONArray(); JSONArray source = choices("products");
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject product = source.optJSONObject(index);
            JSONObject choices = product == null ? null : product.optJSONObject("choices");
            if (choices != null && choices.has(mode)) values.put(product);
        }
        return values;
    }

    /**
     * Checks one queued entry online; an entry already recorded on the server only updates the
     * message, otherwise the result becomes the open review.
     */
    void prepare(String id) throws Exception {
        noOnlinePending(); review = null; selectedId = "";
        if (blocked || queue == null) throw new IOException("Önce bilgisayara bağlanıp yetkileri yeniden hazırlayın.");
        String currentIdentity = identity(); long expectedGeneration = generation.get();
        JSONObject result = queue.prepare(id); same(currentIdentity, expectedGeneration);
        if ("saved".equals(result.optString("state"))) {
            message = "Kayıt bilgisayarda doğrulandı. Stok ikinci kez düşülmedi.";
            return;
        }
        // Rechecked under the lock so a review is never shown for a session invalidated during the
        // request.
        synchronized (this) { same(currentIdentity, expectedGeneration); review = result; selectedId = id; composing = false; }
        message = "Güncel kontrol tamamlandı. Miktarı, alıcıyı ve kayıt tarihini inceleyip onaylayın.";
    }

    void confirm(String id, String quoteId) throws Exception {
        noOnlinePending(); JSONObject copy = review;
        // The quote id must match the one in the open review, so a confirm from a stale screen is
        // refused.
        if (blocked || copy == null || !id.equals(selectedId) || !quoteId.equals(copy.optString("quoteId"))) throw new IOException("Önizleme kapandı veya değişti. Yeniden kontrol edin.");
        // The review is cleared before queue.confirm(), so a failed confirm needs a new prepare().
        review = null; selectedId = ""; queue.confirm(id); message = "Malzeme bilgisayara kaydedildi. İş emri devam ediyor; bitirdiğinizde İş emirlerim alanından onaya gönderin.";
    }

    void cancel(String id) throws Exception {
        // Cancel only removes the local entry, and it is refused while blocked or before a queue
        // is loaded.
        if (queue == null || blocked) throw new IOException("Önce yetkinizi yeniden doğrulayın.");
        queue.cancel(id); review = null; selectedId = ""; message = "Yalnız telefondaki gönderilmemiş işlem kaldırıldı. Stok değişmedi.";
    }

    void clearSaved() throws Exception {
        // Does nothing when no queue is loaded.
        if (queue == null) return;
        queue.clearSaved(); message = "Doğrulananlar telefon listesinden temizlendi. Bilgisayardaki kayıtlar korundu.";
    }

    private void noOnlinePending() throws IOException {
        // Either stored key means an earlier online operation has an unknown result, so offline
        // work waits until it is resolved.
        if (client.prefs.contains("terminalPending") || client.prefs.contains("pending")) throw new IOException("Önce önceki çevrimiçi işlemin sonucunu kontrol edin.");
    }

    void failure(Exception failure) {
        review = null; selectedId = "";
        // Statuses 401, 403 and 423 block the model and persist the block; if that write fails,
        // storageFailed hides the queue as well.
        if (failure instanceof ReaderClient.ServerReply && Arrays.asList(401, 403, 423).contains(((ReaderClient.ServerReply) failure).status)) {
            invalidate(); try { persistInvalidation(); } catch (Exception ignored) { storageFailed = true; }
        }
        message = ReaderClient.explain(failure) + " Bekleyen kayıtlar korunuyor.";
    }
}
