package com.vellebex.reader;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View model for the terminal screens. It holds the current form, the last bootstrap response, the
 * selected material, the pending quote and search results, and it runs network steps through the
 * session.
 */
public final class TerminalViewModel extends AndroidViewModel {
    final ReaderClient client;
    final ReaderSession session;
    JSONObject bootstrap, form, selected, quote;
    volatile JSONObject sectionData;
    String sectionQuery = "", sectionVehicle = "";
    int sectionOffset = 0;
    /**
     * Guards sectionVehicle, sectionQuery, sectionOffset and sectionData so they are replaced
     * together.
     */
    private final Object sectionLock = new Object();
    JSONArray results = new JSONArray();
    boolean connectionScreen = false;
    boolean moreResults = false, pendingScreen = false;
    private volatile boolean liveActive = false;
    /**
     * Reset to -1 whenever the mode, lane or employee order context changes.
     */
    private long liveRevision = -1L;
    final MutableLiveData<String> connectionState = new MutableLiveData<>("checking");
    final TerminalQueueModel offline;
    private RefreshFence refreshFence;
    private volatile boolean nextVehicleScan = false;
    private volatile boolean launchInvoiceCamera = false;

    /**
     * Refused while a task is running or a record is pending, so the cancellation fields cannot be
     * cleared under a running request.
     */
    void leaveEmployeeCancellation() {
        if (session.state().busy || hasPending() || legacyPending()) return;
        quote = null;
        put("employeeCancel", "");
        put("cancelEmployeeId", "");
        put("cancelOrderId", "");
        put("cancelReason", "");
        session.message("Teslim işlemlerine döndünüz.");
    }

    /**
     * The ids, reason and token are read here, before the task starts, so the request uses the
     * values from the moment of the tap.
     */
    void previewEmployeeCancel() {
        if (session.state().busy || hasPending() || legacyPending() || !employeeCancellation()) return;
        if (selected != null || !form.optString("scanId").isEmpty()) {
            session.message("Önce seçili malzemeyi onaylayın veya kaldırın."); return;
        }
        String employeeId = form.optString("cancelEmployeeId"), orderId = form.optString("cancelOrderId"),
                reason = form.optString("cancelReason").trim(), token = form.optString("resetToken");
        // The reason is trimmed first and must be 1 to 300 characters; a reason of only spaces is
        // rejected.
        if (employeeId.isEmpty() || orderId.isEmpty() || reason.isEmpty() || reason.length() > 300) {
            session.message("Personeli, iş emrini ve iptal nedenini yazın."); return;
        }
        session.start("İade edilecek miktarlar kontrol ediliyor…", () -> {
            requireReady();
            quote = client.terminalRequest("preview", new JSONObject()
                    .put("mode", "employeeCancel").put("employeeId", employeeId)
                    .put("employeeOrderId", orderId).put("reason", reason).put("resetToken", token));
            return ready("İş emrini ve iade listesini kontrol edin. Onayınıza kadar stok değişmez.");
        });
    }

    void previewEmployeeClose() {
        // The permission check comes before the busy check, so a terminal without the right always
        // gets this message, even while busy.
        if (depotTerminal() || bootstrap == null || !bootstrap.optBoolean("canCloseEmployeeOrder")) {
            session.message("İş emrini yönetici ana uygulamadan kapatır."); return;
        }
        if (session.state().busy || hasPending() || legacyPending() || !employeeQuick()) return;
        if (selected != null || quote != null || !form.optString("qty").isEmpty() || !form.optString("scanId").isEmpty()) {
            session.message("Önce seçili malzemeyi onaylayın veya Bu okutmayı kaldır düğmesini kullanın."); return;
        }
        JSONObject order = employeeJob();
        if (order == null) { session.message("Kapatmadan önce iş emrine malzeme ekleyin."); return; }
        String employeeId = form.optString("employeeId"), orderId = order.optString("id"), token = form.optString("resetToken");
        session.start("İş emrindeki teslimler kontrol ediliyor…", () -> {
            requireReady();
            quote = client.terminalRequest("preview", new JSONObject()
                    .put("mode", "employeeClose").put("employeeId", employeeId)
                    .put("employeeOrderId", orderId).put("employeeFlowId", form.optString("employeeFlowId"))
                    .put("resetToken", token));
            return ready("Teslim listesini kontrol edip İş emrini kapat düğmesine dokunun.");
        });
    }

    /**
     * On depot terminals an incoming order replaces any job for the same vehicle; elsewhere it
     * replaces only the job with the same id. The new order is always appended last.
     */
    private void updateVehicleJob(JSONObject result) throws Exception {
        if (bootstrap == null || !result.has("workOrder")) return;
        JSONObject order = result.getJSONObject("workOrder");
        JSONArray old = bootstrap.optJSONArray("jobs"), next = new JSONArray();
        if (old != null) for (int i = 0; i < old.length(); i++) {
            JSONObject job = old.getJSONObject(i);
            if (!(depotTerminal() ? order.optString("vehicleId").equals(job.optString("vehicleId"))
                    : order.optString("id").equals(job.optString("id")))) next.put(job);
        }
        next.put(order);
        bootstrap.put("jobs", next);
        // The form is pointed at the updated order only in vehicle mode and only for the vehicle
        // already on the form.
        if (!depotTerminal() && "vehicle".equals(mode()) && order.optString("vehicleId").equals(form.optString("vehicleId")))
            form.put("workOrderId", order.getString("id")).put("resumeWorkOrderId", order.getString("id"));
    }

    private void updateEmployeeJob(JSONObject result) throws Exception {
        if (bootstrap == null || !result.has("employeeOrder")) return;
        JSONArray old = bootstrap.optJSONArray("employeeJobs"), next = new JSONArray();
        if (old != null) for (int i = 0; i < old.length(); i++) {
            // The old entry is matched by the result's employeeOrderId, not by the id inside
            // employeeOrder.
            if (!result.optString("employeeOrderId").equals(old.getJSONObject(i).optString("id")))
                next.put(old.getJSONObject(i));
        }
        next.put(result.getJSONObject("employeeOrder"));
        bootstrap.put("employeeJobs", next);
    }

    private ReaderSession.State finishEmployeeClose(JSONObject draft, JSONObject result) throws Exception {
        JSONObject oldForm = form, s = result.getJSONObject("summary");
        // The new form keeps only the mode, reset token and location.
        form = new JSONObject().put("mode", "employee").put("resetToken", oldForm.optString("resetToken"))
                .put("locationId", oldForm.optString("locationId"));
        // If clearPending fails, the previous form is restored before rethrowing, so the user's
        // entries survive the failed step.
        try { clearPending(draft, result); } catch (Exception ex) { form = oldForm; throw ex; }
        if (bootstrap != null) {
            JSONArray old = bootstrap.optJSONArray("employeeJobs"), jobs = new JSONArray();
            if (old != null) for (int i = 0; i < old.length(); i++)
                if (!result.optString("employeeOrderId").equals(old.getJSONObject(i).optString("id")))
                    jobs.put(old.getJSONObject(i));
            bootstrap.put("employeeJobs", jobs);
        }
        // A job is removed from the cancelable list only when the server reports it was cancelled.
        if (bootstrap != null && result.optBoolean("employeeOrderCancelled")) {
            JSONArray old = bootstrap.optJSONArray("employeeCancelableJobs"), jobs = new JSONArray();
            if (old != null) for (int i = 0; i < old.length(); i++)
                if (!result.optString("employeeOrderId").equals(old.getJSONObject(i).optString("id")))
                    jobs.put(old.getJSONObject(i));
            bootstrap.put("employeeCancelableJobs", jobs);
        }
        quote = null; selected = null; results = new JSONArray(); moreResults = false; pendingScreen = false; liveRevision = -1;
        if (result.optBoolean("employeeOrderCancelled"))
            return ready(s.optString("employeeOrderNumber") + " iptal edildi. "
                    + s.optInt("lineCount") + " teslim satırının kalan miktarları çıktıkları depolara iade edildi. "
                    + "Sıradaki personeli seçebilirsiniz."
                    + (result.has("warning") ? "\n" + result.getString("warning") : ""));
        return ready(s.optString("employeeOrderNumber") + " yönetici onayına gönderildi. "
                + s.optString("employeeName") + " teslimleri kaydedildi. Sıradaki personeli seçebilirsiniz."
                + (result.has("warning") ? "\n" + result.getString("warning") : ""));
    }

    /**
     * The server discard runs before the local id is cleared, so a failed request leaves scanId
     * set for another attempt.
     */
    private void retireCurrentScan() throws Exception {
        String id = form.optString("scanId");
        if (!id.isEmpty()) { client.terminalRequest("discard-scan", new JSONObject().put("id", id)); put("scanId", ""); }
    }

    private void discardThen(Runnable clear, String message) {
        if (session.state().busy || hasPending() || legacyPending()) return;
        // With no scan to discard, the clear runs at once without a network task.
        if (form.optString("scanId").isEmpty()) { clearMaterial(); clear.run(); session.message(message); return; }
        session.start("Bekleyen okutma temizleniyor…", () -> {
            requireReady(); retireCurrentScan(); clearMaterial(); clear.run(); return ready(message);
        });
    }

    void discardEmployeeMaterial() {
        discardThen(() -> {}, "Seçili malzeme kaldırıldı. Aynı iş emrine başka malzeme ekleyebilirsiniz.");
    }

    void clearEmployeeSelection() {
        discardThen(() -> {
            put("employeeQuick", ""); put("employeeId", ""); put("employeeOrderId", "");
            put("employeeFlowId", ""); put("garmentType", ""); put("garmentSize", "");
        }, "Sıradaki personeli seçebilirsiniz.");
    }

    void changedSelection(String key, String value) {
        if (session.state().busy || hasPending()) return;
        // A location change clears the material only when a clothing preset location is set and
        // the value actually differs.
        if (key.equals("locationId") && !value.equals(form.optString(key))
                && !form.optString("clothingPresetLocation").isEmpty()) clearMaterial();
        nextVehicleScan = false;
        put(key, value); quote = null;
        if (key.equals("locationId")) {
            put("lastSizeTemplate", "");
            // The quantity is kept while creating() is true.
            selected = null; results = new JSONArray(); if (!creating()) put("qty", "");
        } if (key.equals("employeeId")) {
            // A non-empty employee gets "__new__" by default; an empty employee clears the order.
            put("employeeOrderId", value.isEmpty() ? "" : "__new__");
            // On depot terminals the newest open job of this employee is reused.
            if (depotTerminal()) {
                JSONArray jobs = bootstrap.optJSONArray("employeeJobs");
                // The list is scanned from the end because the update methods append replaced jobs
                // last.
                if (jobs != null) for (int i = jobs.length() - 1; i >= 0; i--) {
                    JSONObject job = jobs.optJSONObject(i);
                    if (job != null && value.equals(job.optString("employeeId"))) {
                        put("employeeOrderId", job.optString("id")); break;
                    }
                }
            }
            put("employeeFlowId", ""); clearMaterial();
            put("garmentType", ""); put("garmentSize", "");
        } if (key.equals("employeeOrderId")) put("employeeFlowId", "");
        if (key.equals("workOrderId")) put("resumeWorkOrderId", "");
        if (key.equals("vehicleId")) {
            put("workOrderId", ""); put("resumeWorkOrderId", "");
            put("meterVehicleId", value); put("meterKm", ""); put("meterHours", "");
        }
    }

    private void persist() {
        // commit() writes synchronously; its result is not checked here.
        client.prefs.edit().putString("terminalForm", form.toString()).commit();
    }

    /**
     * Checks run in this order: pairing, pending record, then legacy barcode send. The first
     * failure becomes the task's error.
     */
    private void requireReady() throws IOException {
        if (!paired()) throw new IOException("Bağlantı bölümünden bilgisayarla QR eşleştirmesi yapın.");
        if (hasPending()) throw new IOException("Önce bekleyen kaydın sonucunu kontrol edin.");
        if (legacyPending()) throw new IOException("Önce Bağlantı bölümündeki eski barkod gönderimini tamamlayın.");
    }

    void refreshExternalDraftContext() throws Exception { requireReady(); loadBootstrap(); }

    private void loadBootstrap() throws Exception {
        bootstrap = client.terminalRequest("bootstrap", null);
        observeQueue(bootstrap);
        // The reset token is handed to the fence on every bootstrap load.
        refreshFence.observe(bootstrap.optString("resetToken"));
        // Driver terminals and personnel profiles are exempt from the per-scan removal capability.
        if (!driverTerminal() && !personnelProfile()
                && !bootstrap.optBoolean("canRemoveScan")) throw new IOException(
                "Tek tek kaldırma için önce bilgisayara Vellebex 0.4.0 güncellemesini kurun.");
        // A missing terminalVersion reads as 0 and is rejected like any value other than 1.
        if (bootstrap.optInt("terminalVersion") != 1)
            throw new IOException("Bilgisayardaki el terminali güncellemesi gerekli.");
    }

    JSONArray sourceLocations() {
        if (bootstrap == null) return new JSONArray();
        JSONArray a = bootstrap.optJSONArray("employee".equals(mode()) ? "employeeLocations" : "locations");
        return a == null ? new JSONArray() : a;
    }

    /**
     * Keeps the current location if it is still listed, or picks the only one, or clears it. For
     * example, with locations [A] and current "", it picks A and returns true; with [A, B] and
     * current C, it becomes "". Material is cleared before any change.
     */
    private boolean selectEmployeeLocation() throws Exception {
        if (!"employee".equals(mode())) return false;
        JSONArray locations = sourceLocations();
        String current = form.optString("locationId"), wanted = find(locations, current) != null ? current
                : locations.length() == 1 ? locations.getJSONObject(0).getString("id") : "";
        if (current.equals(wanted)) return false;
        clearMaterial();
        form.put("locationId", wanted);
        persist();
        return true;
    }

    String supplyKind() {
        return form.optString("supplyKind");
    }

    String supplyTitle() {
        return "fuel".equals(supplyKind()) ? "Yakıt" : "adblue".equals(supplyKind()) ? "AdBlue" : "Malzeme";
    }

    boolean supplyAvailable() {
        // Requires the supply workflow version advertised online or in the offline catalogue.
        if (bootstrap != null) return !depotTerminal() && allowedMode("vehicle")
                && bootstrap.optInt("supplyWorkflowVersion") == 1;
        return offline.ready() && offline.catalogue().optInt("supplyWorkflowVersion") == 1;
    }

    boolean matchingSupplyOrder(JSONObject order) {
        return order != null
                && supplyKind().equals(order.optString("supplyKind"))
                // Periodic lubrication orders only match the periodic lubrication flow.
                && periodicLubrication() == order.optBoolean("periodicLubrication")
                && (!periodicLubrication() || order.optBoolean("automaticForDevice"))
                && (depotTerminal() || periodicLubrication()
                    || !"lubrication".equals(order.optString("orderCategory")));
    }

    void chooseSupply(String kind) {
        // Only fuel and AdBlue are accepted here.
        if (!supplyAvailable() || !Arrays.asList("fuel", "adblue").contains(kind)
                || session.state().busy || hasPending() || legacyPending()) return;
        if (!"offline".equals(connectionState.getValue()) && bootstrap != null) {
            choose("vehicle", kind);
            return;
        }
        // Offline path: the form is set up locally, and periodicLubrication is removed rather than
        // set to false.
        put("mode", "vehicle");
        form.remove("periodicLubrication");
        put("supplyKind", kind);
        put("vehicleId", "");
        put("workOrderId", "");
        put("resumeWorkOrderId", "");
        selected = null;
        beginOffline("vehicle");
    }

    boolean personnelProfile() { return bootstrap != null && bootstrap.optJSONObject("personnelTasks") != null; }
    void personnelTask(String lane) { personnelTask(lane, false); }

    void personnelPeriodic() { personnelTask("periodic", true); }

    private void personnelTask(String lane, boolean periodic) {
        // The periodic flag is honoured only for the "periodic" lane.
        if (periodic && !"periodic".equals(lane)) return;
        // Tyre and material oil lanes share the material permission.
        if (session.state().busy || !personnelProfile() || !bootstrap.optJSONObject("personnelTasks")
                .optBoolean(!"tyre".equals(lane) && !"materialOil".equals(lane) ? lane : "material")) return;
        // If the offline queue cannot be read, the lane is left unchanged instead of assuming it
        // is empty.
        try { if (offline.hasPending()) {
            session.message("Önce bekleyen çevrimdışı işlemleri doğrulayın."); return;
        } } catch (Exception ex) {
            session.message("Kuyruk doğrulanamadı. İşlem bölümü değiştirilmedi."); return;
        }
        if (hasPending() || legacyPending() || quote != null
                || !mode().isEmpty() || !form.optString("scanId").isEmpty()) {
            session.message("Önce açık işlemi bitirin veya işlem ekranından vazgeçin."); return;
        }
        // The lane is changed only after it is stored, so a failed write leaves the current lane
        // in place.
        if (!client.prefs.edit().putString("personnelLane", lane).commit()) {
            session.message("İşlem bölümü telefona kaydedilemedi."); return;
        }
        clearSection(); selected = null; results = new JSONArray(); liveRevision = -1;
        // Live updates are restarted so they follow the new lane.
        if (liveActive) { stopLive(); startLive(); }
        // The maintenance lane loads the maintenance section board directly.
        if ("maintenance".equals(lane)) {
            session.start("Bakım kartları yükleniyor…", () -> {
                requireReady(); loadBootstrap();
                if (!sectionAllowed("maintenance")) throw new IOException("Bakım kartı yetkisi kapalı.");
                JSONObject data = client.terminalRequest("section?section=maintenance", null);
                // All section fields are reset together under the lock, so readers never see new
                // data with an old query or offset.
                synchronized (sectionLock) { sectionVehicle = ""; sectionQuery = "";
                    sectionOffset = 0; sectionData = data; }
                return ready("Güncel bakım kartları yüklendi.");
            });
        } else choose("clothing".equals(lane) ? "employee" : "vehicle", "", periodic);
    }

    void choose(String selectedMode) { choose(selectedMode, ""); }
    private void choose(String selectedMode, String selectedSupply) {
        choose(selectedMode, selectedSupply, false);
    }
    private void choose(String selectedMode, String selectedSupply,
                        boolean selectedPeriodic) {
        if (session.state().busy) return;
        session.start("Depolar ve açık iş emirleri yükleniyor…", () -> {
            requireReady();
            // A change of mode, supply kind or periodic flag discards the open scan before the new
            // bootstrap is loaded.
            if (!selectedMode.equals(mode())
                    || !selectedSupply.equals(supplyKind())
                    || selectedPeriodic != periodicLubrication()) retireCurrentScan();
            loadBootstrap();
            if (!allowedMode(selectedMode)) throw new IOException("Bu işlem için personel terminalinin yetkisi yok.");
            if ("employee".equals(selectedMode) && !bootstrap.optBoolean("canEmployeeIssue"))
                throw new IOException("Personel teslimi için bilgisayara 0.3.6 güncellemesini kurun.");
            if ("barcode".equals(selectedMode) && !bootstrap.optBoolean("canAssignBarcode"))
                throw new IOException("Barkod tanımlamak için bilgisayardaki 0.3.1 güncellemesini kurun.");
            if (!selectedMode.equals(mode())
                    || !selectedSupply.equals(supplyKind())
                    || selectedPeriodic != periodicLubrication()) {
                // The fresh form keeps only the reset token and the new mode.
                form = new JSONObject().put("resetToken", form.optString("resetToken")).put("mode", selectedMode);
                if ("in".equals(selectedMode)) put("stockInStage", "depot");
                selected = null; quote = null; results = new JSONArray();
            }
            if (selectedPeriodic && !canPeriodicLubrication())
                throw new IOException("Periyodik yağlama için ana OBLAFEN güncellemesi gerekli.");
            // Both values are written every time, so later comparisons with supplyKind() and
            // periodicLubrication() match this choice.
            form.put("supplyKind", selectedSupply).put("periodicLubrication", selectedPeriodic);
            JSONArray locations = bootstrap.getJSONArray("locations");
            // A depot terminal drops a saved location that the bootstrap no longer lists.
            if (depotTerminal() && find(locations, form.optString("locationId")) == null) {
                clearMaterial(); form.put("locationId", "");
            }
            if ("employee".equals(selectedMode)) selectEmployeeLocation();
            else if ("barcode".equals(selectedMode))
                form.put("locationId", "");
            else if (form.optString("locationId").isEmpty() && locations.length() == 1)
                form.put("locationId", locations.getJSONObject(0).getString("id"));
            // The form is persisted only after every check above has passed.
            pendingScreen = false; connectionScreen = false; liveRevision = -1; persist();
            return ready(selectedPeriodic
                    ? "Periyodik yağlama: aracı ve Madeni Yağlar malzemesini seçin. Araç iş emrinden ayrı kaydedilir."
                    : "employee".equals(selectedMode)
                    ? sourceLocations().length() == 0
                    ? "Giysi deposu bulunamadı. Bilgisayarda Personel Giysi ve Koruyucu Elbiseler deposunu kontrol edin."
                    : form.optString("locationId").isEmpty()
                    ? "Giysi deposunun çıkış rafını seçin."
                    : "Giysi deposu seçildi. Personeli seçip malzemeyi okutun."
                    : "barcode".equals(selectedMode)
                    ? "Barkod tanımlanacak mevcut malzemeyi adıyla bulun; ardından yeni barkodu okutun."
                    : automaticSource()
                    ? "Aracı seçin, malzemeyi okutun. Çıkış deposu malzemeden otomatik bulunur."
                    : "Depoyu seçin, malzemeyi okutun veya adıyla bulun.");
        });
    }

    boolean canScanDocument() {
        return bootstrap != null && !depotTerminal()
                && bootstrap.optBoolean("canScanDocument");
    }

    void openDocument() { openDocument(false); }

    /**
     * Read-and-clear, so each request opens the invoice camera once.
     */
    boolean takeInvoiceCameraRequest() {
        boolean requested = launchInvoiceCamera; launchInvoiceCamera = false;
        return requested;
    }
}
