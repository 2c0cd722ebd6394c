package com.vellebex.reader;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TerminalViewModel extends AndroidViewModel {
    final ReaderClient client;
    final ReaderSession session;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService guardWorker = Executors.newSingleThreadExecutor();
    JSONObject bootstrap;
    JSONObject form;
    JSONArray results = new JSONArray();
    boolean moreResults = false;
    JSONObject selected;
    JSONObject quote;
    private final ExecutorService stockWorker = Executors.newSingleThreadExecutor();
    private boolean pollBusy = false;
    private long liveRevision = -1;
    private final ExecutorService heartbeatWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService updateWorker = Executors.newSingleThreadExecutor();
    private volatile boolean nextVehicleScan = false;
    volatile JSONObject historyOrder;
    private String historyOrderOwner = "";
    long employeeMaterialRevision = 0;
    private RefreshFence refreshFence;
    volatile String photoInvoiceIssue = "";
    volatile String invoiceRecordId = "";
    volatile String invoiceDevice = "";
    volatile JSONObject savedInvoice;

    /**
     * Returns true only when the form was cleared. An empty token means there is nothing to apply,
     * and every failure returns false.
     */
    private boolean applyRemoteReset() {
        if (refreshFence == null || session == null) return false;
        String token = refreshFence.pending(session.state().busy || pollBusy || hasPending() || legacyPending());
        if (token.isEmpty()) return false;
        boolean clear = refreshFence.needsClear(token);
        try {
            // Edits a copy; the live form changes only after the new form is stored.
            JSONObject next = new JSONObject(form.toString());
            if (clear) {
                for (String key : new String[]{"newScanKey", "scanId", "query", "qty",
                    "note","newProduct", "candidateBarcode", "barcodePriceProduct", "barcodePriceEdit",
                        "barcodeUnitPrice", "barcodeVatMode", "barcodeVatRate", "barcodeVatRateChoice",
                        "assignedBarcode", "newBarcode", "newName", "newUnitChoice", "newUnit",
                        "newStructureGroup", "newCategory", "newUnitPrice", "newItemKind",
                        "newSizeType", "newSize", "newGarmentType", "sizeVariant", "lastSizeTemplate",
                        "clothingPresetLocation", "shoeQuickEntry", "shoeDetails", "ppeQuickEntry",
                        "ppeDetails", "manualBarcodeEntry", "stockInPreset", "stockInSearch",
                        "stockInPriceProduct", "stockInUnitPrice", "updateCardPrice",
                        "stockInVatMode", "stockInVatRate", "stockInVatRateChoice",
                        "newVatMode", "newVatRate", "newVatRateChoice"}) {
                    next.put(key, "");
                }
            }
            next.put("resetToken", token);
            // Storage is written first; if it fails, the in-memory state and the fence stay
            // untouched, so the same token comes back next time.
            if (!client.prefs.edit().putString("terminalForm", next.toString()).commit()) return false;
            form = next;
            // Acknowledged only after the form carrying the token is stored.
            refreshFence.acknowledge(token);
            if (clear) {
                quote = null;
                selected = null;
                results = new JSONArray();
                moreResults = false;
                liveRevision = -1;
            }
            return clear;
        } catch (Exception interrupted) {
            return false;
        }
    }

    void edit() {
        // Dropping the quote means submit does nothing until a new check produces one.
        if (session.state().busy) return;
        quote = null;
        session.message("Bilgileri düzenleyip yeniden kontrol edebilirsiniz.");
    }

    void confirmPhotoInvoice() {
        if (session.state().busy) return;
        if (hasPending()) {
            session.message("Önceki aktarımın sonucunu kontrol edin.");
            return;
        }
        if (photoInvoiceDraft() && mayOpenInvoice()) {
            String draft = form.toString();
            photoInvoiceIssue = "";
            session.start("Fatura kontrol ediliyor ve Hizmet / İşçilik\u2019e aktarılıyor…", () -> {
                try {
                    JSONObject prepared = invoicePreview(new JSONObject(draft));
                    // The form or access may have changed during the preview request, so the draft
                    // is compared again before anything is stored as pending.
                    if (!draft.equals(form.toString()) || !photoInvoiceDraft() || !mayOpenInvoice()) {
                        throw new IOException("Taslak veya erişim değişti. Bilgileri kontrol edip yeniden onaylayın.");
                    }
                    storePending(prepared, null);
                    return sendPending();
                } catch (Exception interrupted) {
                    // Records the issue for display, then rethrows so the session still sees the
                    // failure.
                    photoInvoiceIssue = ReaderClient.explain(interrupted);
                    throw interrupted;
                }
            });
            return;
        }
        session.message("Yetkili ana terminalde fatura önizlemesini açın.");
    }

    void submitInvoice(String quoteId) {
        if (session.state().busy) return;
        if (hasPending()) {
            session.message("Faturanın gönderim sonucu bekleniyor. Sonucu kontrol edin.");
            return;
        }
        JSONObject current = quote;
        // Sends only the quote whose id the confirmation screen showed.
        if (current == null || !quoteId.equals(current.optString("quoteId"))) {
            session.message("Onay ekranı değişti. Fatura önizlemesini yeniden açın.");
            return;
        }
        submit();
    }

    void submit() {
        // Returns silently while busy, with no quote, or with a request pending.
        if (session.state().busy || quote == null || hasPending()) return;
        try {
            storePending(quote, null);
            retry();
        } catch (Exception interrupted) {
            session.message(ReaderClient.explain(interrupted));
        }
    }

    /**
     * Creates a fresh requestId on every call, so a retry must go through sendPending and never
     * call this again for the same operation. Throws if the write fails, so nothing is sent
     * unstored.
     */
    private void storePending(JSONObject prepared, JSONObject quick) throws Exception {
        // Works on a copy so removing sourceText does not alter the caller's quote.
        JSONObject summary = new JSONObject(prepared.getJSONObject("summary").toString());
        if ("externalInvoice".equals(summary.optString("mode"))) {
            summary.remove("sourceText");
        }
        JSONObject pendingValue = new JSONObject()
                .put("requestId", UUID.randomUUID().toString())
                .put("quoteId", prepared.getString("quoteId"))
                .put("summary", summary);
        // The context is built from the original summary, which still includes sourceText.
        JSONObject context = PreviousOrderSummary.draft(prepared.optJSONObject("summary"), bootstrap, form);
        if (context != null) pendingValue.put("previousOrderContext", context);
        JSONObject template = StockSizeTemplate.capture(form, selected);
        if (template != null) pendingValue.put("nextSizeTemplate", template);
        if (quick != null) {
            pendingValue.put("employee".equals(quick.optString("mode")) ? "quickEmployee" : "quickVehicle", quick);
        }
        if (!client.prefs.edit().putString("terminalPending", pendingValue.toString()).commit()) {
            throw new IOException("İşlem telefona kaydedilemedi. Kayıt gönderilmedi.");
        }
    }

    void retry() { session.start("Kayıt sonucu bilgisayardan doğrulanıyor…", this::sendPending); }

    /**
     * Reads the request back from storage rather than memory, so a retry after a restart sends the
     * same requestId and quoteId and the server can answer for the original attempt instead of
     * recording it twice.
     */
    private ReaderSession.State sendPending() throws Exception {
        JSONObject pendingValue = new JSONObject(client.prefs.getString("terminalPending", "{}"));
        if (!pendingValue.has("requestId")) throw new IOException("Bekleyen kayıt yok.");
        // Rewrites the stored value before any network call; if the phone cannot write, nothing is
        // sent.
        if (!client.prefs.edit().putString("terminalPending", pendingValue.toString()).commit()) {
            throw new IOException("İşlem telefona kaydedilemedi. Kayıt gönderilmedi; telefon depolamasını kontrol edin.");
        }
        JSONObject response;
        try {
            response = client.terminalRequest("movement", new JSONObject()
                .put("requestId", pendingValue.getString("requestId"))
                .put("quoteId", pendingValue.getString("quoteId")));
        } catch (ReaderClient.ServerReply rejected) {
            // Only a rejection marked notSaved clears the pending entry. Any other failure keeps
            // it, so "retry" can still ask whether the same request was saved.
            if (!rejected.notSaved) throw rejected;
            clearPending(pendingValue, null);
            quote = null;
            JSONObject summary = pendingValue.optJSONObject("summary");
            boolean staleInvoice = "QUOTE_EXPIRED".equals(rejected.reason)
                    || "QUOTE_CHANGED".equals(rejected.reason);
            // Only a stale external-invoice quote, while an invoice draft is still open, is
            // recovered; every other not-saved rejection is reported as not saved.
            if (summary == null || !"externalInvoice".equals(summary.optString("mode"))
                    || !isInvoiceDraft() || !staleInvoice) {
                throw new IOException("Kayıt yapılmadı. " + rejected.getMessage());
            }
            if (photoInvoiceDraft()) {
                photoInvoiceIssue = "Aktarım yapılmadı. Güncel bilgileri kontrol edip tekrar onaylayın.";
                return ready(photoInvoiceIssue);
            }
            // Rebuilds the preview from the current form so the user can confirm again.
            quote = invoicePreview(new JSONObject(form.toString()));
            return ready("Fatura kaydedilmedi. Önizleme yenilendi. Bilgileri kontrol edip yeniden onaylayın.");
        }
        // The echoed requestId must match the stored one; otherwise the reply is treated as
        // unverified and the pending entry stays.
        if (!response.optBoolean("ok") || !pendingValue.getString("requestId").equals(response.optString("requestId"))) {
            throw new IOException("Kayıt sonucu doğrulanamadı. Aynı işlemin sonucunu yeniden kontrol edin.");
        }
        if (response.optBoolean("externalInvoiceSaved") && response.optJSONObject("summary") != null) {
            response.optJSONObject("summary").remove("sourceText");
        }
        boolean invoiceSaved = response.optBoolean("externalInvoiceSaved");
        boolean jobSaved = response.optBoolean("documentOrderCreated")
                || response.optBoolean("orderSubmitted");
        boolean documentSaved = invoiceSaved || jobSaved;
        if (documentSaved) {
            // The form is reset before clearPending because clearPending stores the current form
            // with the receipt. On failure the in-memory form is put back, matching what stayed in
            // storage.
            JSONObject previousForm = new JSONObject(form.toString());
            // Keeps resetToken so the stored blank form still carries the last token seen.
            form = new JSONObject().put("resetToken", previousForm.optString("resetToken")).put("mode", "");
            try {
                clearPending(pendingValue, response);
            } catch (Exception interrupted) {
                form = previousForm;
                throw interrupted;
            }
            if (bootstrap != null && response.has("lastOrder")) {
                bootstrap.put("lastOrder", response.optJSONObject("lastOrder"));
            }
            quote = null;
            selected = null;
            results = new JSONArray();
            nextVehicleScan = false;
            liveRevision = -1;
            persist();
            if (invoiceSaved) {
                if (!mayOpenInvoice()) {
                    return ready("Fatura Hizmet / İşçilik listesine kaydedildi.");
                }
                invoiceRecordId = response.getString("recordId");
                invoiceDevice = client.prefs.getString("deviceId", "");
                savedInvoice = null;
                // A failed fetch does not undo the save; only the message changes.
                try {
                    fetchSavedInvoice(invoiceRecordId);
                } catch (Exception opening) {
                    return ready("Fatura kaydedildi. Kayıt ayrıntısını yeniden açabilirsiniz.");
                }
                return ready("Fatura Hizmet / İşçilik kaydından okundu.");
            }
            // orderCount defaults to 1 if the summary lacks it.
            return ready((response.optBoolean("documentOrderCreated")
                    ? (response.optBoolean("documentOrderOpen")
                    ? response.getJSONObject("summary").optInt("orderCount", 1)
                        + " iş emri Canlı iş emri bölümüne kaydedildi. Araca malzeme çıkışından seçip devam edebilir, tamamlayınca onaya gönderebilirsiniz."
                    : "İş emri yönetici onayına gönderildi.")
                    : "Merkez onayı bekleniyor. Sıradaki işleme devam edebilirsiniz.")
                    + (response.has("warning") ? "\n" + response.getString("warning") : ""));
        }
        if (response.optBoolean("orderLineUpdated")) {
            if (response.optJSONObject("reviewOrder") != null) {
                JSONObject reviewOrder = response.optJSONObject("reviewOrder");
                historyOrder = reviewOrder;
                historyOrderOwner = historyBinding();
            }
            // Copy taken before the in-place puts below, so a failed clearPending can restore it.
            JSONObject passiveForm = new JSONObject(form.toString());
            boolean workTerminal = "vehicle".equals(mode()) || "employee".equals(mode());
            if (!workTerminal) {
                form.put("mode", "orderReview");
            }
            form.put("reviewIssueId", "").put("reviewQty", "").put("reviewReason", "");
            if (workTerminal) {
                updateVehicleJob(response);
                updateEmployeeJob(response);
            }
            try {
                clearPending(pendingValue, response);
            } catch (Exception interrupted) {
                form = passiveForm;
                throw interrupted;
            }
            if (bootstrap != null && response.has("lastOrder")) {
                bootstrap.put("lastOrder", response.optJSONObject("lastOrder"));
            }
            quote = null;
            if (!workTerminal) {
                selected = null;
                results = new JSONArray();
            }
            nextVehicleScan = false;
            liveRevision = -1;
            persist();
            // optDouble gives NaN for a missing qty, which yields the "correction saved" message;
            // exactly 0 means the line was removed.
            return ready((response.getJSONObject("summary").optDouble("qty") == 0.0
                    ? "Malzeme kaldırıldı; miktarı çıktığı depoya geri eklendi." : "Düzeltme kaydedildi; stok güncellendi.")
                    + (response.has("warning") ? "\n" + response.getString("warning") : ""));
        }
        boolean employeeFinished = response.optBoolean("employeeOrderSubmitted")
                || response.optBoolean("employeeOrderClosed")
                || response.optBoolean("employeeOrderCancelled");
        if (employeeFinished) return finishEmployeeClose(pendingValue, response);
        // This copy serves both as the rollback value and, further down, as the form before the
        // save that the quick vehicle request is compared against.
        JSONObject previous = new JSONObject(form.toString());
        updateVehicleJob(response);
        if (response.has("employeeOrderId")) {
            form.put("employeeOrderId", response.getString("employeeOrderId"));
            updateEmployeeJob(response);
        }
        JSONObject nextTemplate = pendingValue.optJSONObject("nextSizeTemplate");
        // The size template carries over only after a stock-in ("in") save.
        form.put("lastSizeTemplate", nextTemplate != null && "in".equals(
                response.getJSONObject("summary").optString("mode")) ? nextTemplate : "");
        BarcodeCardInput.clear(form);
        form.put("scanId", "").put("qty", "").put("query", "").put("note", "").put("vehicleSource", "").put("newProduct", "")
            .put("candidateBarcode", "").put("stockInTire", "").put("clothingPresetLocation", "").put("stockInPriceProduct", "")
            .put("stockInUnitPrice", "").put("updateCardPrice", "").put("stockInVatMode", "")
            .put("stockInVatRate", "").put("stockInVatRateChoice", "").put("newVatMode", "")
            .put("newVatRate", "").put("newVatRateChoice", "");
        if (response.has("employeeOrderId")) form.put("garmentType", "").put("garmentSize", "");
        try {
            clearPending(pendingValue, response);
        } catch (Exception interrupted) {
            form = previous;
            throw interrupted;
        }
        JSONObject savedSummary = response.getJSONObject("summary");
        quote = null;
        selected = null;
        results = new JSONArray();
        form.put("scanId", "").put("qty", "").put("query", "").put("note", "").put("newProduct", "")
            .put("candidateBarcode", "");
        persist();
        // "out" mode does not stay selected after a save, so it is cleared and stored again.
        if ("out".equals(mode())) { put("mode", ""); persist(); }
        if (response.optBoolean("barcodeUpdated")) {
            put("assignedBarcode", "");
            return ready((savedSummary.optBoolean("priceUpdated")
                    ? "Barkod ve kart fiyatı kaydedildi: " : "Barkod kaydedildi: ")
                    + savedSummary.getString("productName") + " · " + savedSummary.getString("barcode")
                    + ". Stok ve geçmiş işlemler değişmedi. Sıradaki malzemeyi seçebilirsiniz."
                    + (response.has("warning") ? "\n" + response.getString("warning") : ""));
        }
        if (response.optBoolean("deleted")) {
            return ready(savedSummary.getString("productName")
                    + (response.optBoolean("archived")
                    ? " aktif listeden kaldırıldı; işlem geçmişi arşivde korundu." : " silindi."));
        }
        if ("employee".equals(savedSummary.optString("mode"))) {
            // Counter bumped so code watching employee materials can see a new line was added.
            employeeMaterialRevision++;
            return ready(savedSummary.getString("productName") + " iş emrine eklendi · "
                    + savedSummary.optString("employeeOrderNumber") + ". Sıradaki malzemeyi ekleyebilirsiniz."
                    + (response.has("warning") ? "\n" + response.getString("warning") : ""));
        }
        JSONObject quickRequest = pendingValue.optJSONObject("quickVehicle");
        // A key missing on both sides compares as "" equal to "", so it still counts as the same
        // job.
        boolean sameQuickJob = quickRequest != null && vehicleQuick();
        if (quickRequest != null) {
            for (String key : new String[]{"vehicleId", "workOrderId", "locationId"}) {
                sameQuickJob = sameQuickJob && quickRequest.optString(key).equals(previous.optString(key));
            }
        }
        // Automatic next scan only for a quick vehicle job that is unchanged, not in manual entry,
        // and has no warning.
        nextVehicleScan = sameQuickJob && !vehicleManual() && !response.has("warning");
        return ready((response.optBoolean("createdProduct")
                ? "Yeni malzeme kartı ve stok girişi kaydedildi: " : "Kaydedildi: ")
                + savedSummary.getString("productName")
                + " · " + savedSummary.get("qty") + " " + savedSummary.getString("unit")
                + ("vehicle".equals(savedSummary.optString("mode")) ? " · "
                + savedSummary.optString("jobNumber") : "")
                + (vehicleManual() ? ". Sıradaki malzemeyi elle arayıp ekleyebilirsiniz."
                : ". Sonraki malzemeyi okutabilirsiniz.")
                + (response.has("warning") ? "\n" + response.getString("warning") : ""));
    }

    void retryLegacy() { session.start("Eski barkod gönderimi kontrol ediliyor…", () -> { client.retryPending(); return ready(client.resultMessage); }); }
    JSONObject pendingSummary() {
        try { return new JSONObject(client.prefs.getString("terminalPending", "{}")).optJSONObject("summary"); }
        catch (Exception interrupted) { return null; }
    }

    /**
     * One editor removes the pending entry and stores the receipt, its device and scope, the
     * current form and the previous-order summary, so all of them change together or none do.
     */
    private void clearPending(JSONObject pendingValue, JSONObject receipt) throws IOException {
        SharedPreferences.Editor editor = client.prefs.edit().remove("terminalPending");
        if (receipt != null) {
            editor.putString("terminalLastReceipt", receipt.toString())
                    .putString("terminalReceiptDevice", client.prefs.getString("deviceId", ""))
                    .putString("terminalReceiptScope", previousOrderScope())
                    .putString("terminalForm", form.toString());
        }
        try {
            JSONObject previous = PreviousOrderSummary.capture(
                    receipt, pendingValue, bootstrap);
            String scope = previousOrderScope();
            // No previous-order summary is stored when the scope is empty.
            if (previous != null && !scope.isEmpty()) {
                editor.putString("terminalPreviousOrder", previous.put("scope", scope).toString());
            }
        } catch (JSONException saveFailed) {
            throw new IOException("İş emri özeti telefona kaydedilemedi. Sonucu kontrol edin.",
                    saveFailed);
        }
        // If the commit fails, the pending entry is written back as a best effort (its result is
        // ignored) and the caller gets an exception so it can restore its form.
        if (!editor.commit()) {
            client.prefs.edit().putString("terminalPending", pendingValue.toString()).commit();
            throw new IOException("Telefonda kayıt sonucu saklanamadı."
                    + " Sonucu kontrol et düğmesiyle aynı işlemi doğrulayın.");
        }
    }

    private String previousOrderScope() {
        return PreviousOrderSummary.scope(client.prefs.getString("deviceId", ""),
                client.prefs.getString("identity", ""), bootstrap);
    }

    JSONObject previousOrderSummary() {
        // Hidden while a request is still pending, since its outcome is unknown.
        if (bootstrap == null || !paired() || hasPending()) return null;
        try {
            JSONObject saved = new JSONObject(
                    client.prefs.getString("terminalPreviousOrder", "{}"));
            String scope = previousOrderScope();
            if (scope.isEmpty() || !scope.equals(saved.optString("scope"))
                    || saved.optString("number").isEmpty()) {
                return null;
            }
            return saved;
        } catch (Exception ignored) {
            return null;
        }
    }

    JSONObject lastVisibleReceipt() {
        String deviceId = client.prefs.getString("deviceId", "");
        // A receipt is shown only on the device id that stored it; an empty id never matches.
        if (bootstrap == null || !paired() || deviceId.isEmpty()
                || !deviceId.equals(client.prefs.getString("terminalReceiptDevice", ""))) {
            return null;
        }
        try {
            JSONObject value = new JSONObject(
                    client.prefs.getString("terminalLastReceipt", "{}"));
            JSONObject summary = value.optJSONObject("summary");
            if (!RecentOperation.visible(previousOrderScope(),
                    client.prefs.getString("terminalReceiptScope", ""), value) || summary == null) {
                return null;
            }
            // Invoice receipts stay hidden without invoice access.
            if (value.optBoolean("externalInvoiceSaved") && !mayOpenInvoice()) {
                return null;
            }
            // Terminals that are not depot terminals skip the mode, vehicle and location checks.
            if (!depotTerminal()) return value;
            if (!allowedMode(summary.optString("mode"))) return null;
            if ("vehicle".equals(summary.optString("mode"))) {
                JSONObject workOrder = value.optJSONObject("workOrder");
                // A vehicle receipt is shown only if its vehicle is still in the bootstrap list.
                if (workOrder == null || find(bootstrap.optJSONArray("vehicles"),
                        workOrder.optString("vehicleId")) == null) {
                    return null;
                }
            }
            if (find(bootstrap.optJSONArray("locations"),
                    summary.optString("locationId")) == null) {
                return null;
            }
            return value;
        } catch (Exception ignored) {
            return null;
        }
    }

    interface QueueTask { void run() throws Exception; }
    interface MaintenanceReply { void receive(JSONObject response, String material); }
    /**
     * Form-style UTF-8 encoding, so a space becomes "+".
     */
    private static String enc(String value) throws UnsupportedEncodingException { return URLEncoder.encode(value, "UTF-8"); }
    /**
     * A non-busy state carrying only a message.
     */
    private ReaderSession.State ready(String message) { return new ReaderSession.State(false, message, null); }

    /**
     * stopLive runs first. The stock worker is interrupted; the other workers finish tasks already
     * queued but take no new ones.
     */
    @Override protected void onCleared() {
        stopLive();
        stockWorker.shutdownNow();
        worker.shutdown();
        heartbeatWorker.shutdown();
        updateWorker.shutdown();
        guardWorker.shutdown();
    }
}
