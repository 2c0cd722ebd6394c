package com.vellebex.reader;

import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draft state lives in the form JSON, stored under "terminalForm". Document fields use keys
 * starting with "doc", which clearDocument removes together.
 */
public final class TerminalViewModel extends AndroidViewModel {
    final ReaderClient client;
    final ReaderSession session;
    JSONObject bootstrap;
    JSONObject quote;
    JSONObject form;
    boolean connectionScreen = false;
    boolean pendingScreen = false;
    boolean activityScreen = false;
    volatile boolean invoiceCameraLanding;
    private volatile boolean launchInvoiceCamera;
    private volatile boolean documentPaperRequested = false;
    volatile String photoInvoiceIssue = "";

    void openDocument(boolean invoice) {
        // Nothing starts while a session is busy or an operation is pending.
        if (session.state().busy || hasPending() || legacyPending()) return;
        session.start("Evrak çalışma alanı açılıyor…", () -> {
            requireReady();
            loadBootstrap();
            if (!canScanDocument()) {
                throw new IOException("Evrak tarama yalnızca güncel ana terminalde kullanılabilir.");
            }
            if (invoice && !mayOpenInvoice()) {
                throw new IOException("Fatura için yetkili ana terminale bağlanın.");
            }
            retireCurrentScan();
            clearMaterial();
            put("mode", "document");
            pendingScreen = false;
            activityScreen = false;
            connectionScreen = false;
            invoiceCameraLanding = invoice;
            // The camera opens only when there is no photo invoice draft to review. An existing
            // draft is shown instead.
            launchInvoiceCamera = invoice && !photoInvoiceDraft();
            return ready(invoice && photoInvoiceDraft()
                    ? "Fatura taslağını kontrol edebilirsiniz."
                    : "Fotoğraf çekin veya fotoğraf / PDF seçin. Okunan bilgiler kayıt öncesinde kontrol edilir.");
        });
    }

    /**
     * This is a one-shot flag: reading it also clears it.
     */
    boolean takeDocumentPaperRequest() {
        boolean requested = documentPaperRequested;
        documentPaperRequested = false;
        return requested;
    }

    String documentReadingStatus() {
        String provider = "cloud".equals(form.optString("docReadProvider"))
                ? "Gelişmiş okuma" : "Telefon içi okuma";
        String message = provider + " · El yazısı, tarih ve miktarlar asıl evrakla doğrulanmalıdır.";
        // Empty OCR text replaces the whole provider message.
        if (form.optString("docText").trim().isEmpty()) {
            return "Yazı okunamadı. Evrak görüntüsü korundu; daha net fotoğraf seçin veya gelişmiş okumayı kullanın.";
        }
        if (!cloudDocumentReady()) {
            message += "\nGelişmiş el yazısı okuma kullanıma hazır değil. Ayarlar: Ana OBLAFEN → Yönetim → Evrak okuma.";
        }
        if ("yes".equals(form.optString("docNeedsParse"))) {
            message += "\nOkunan metin hazır; alanlar yeniden eşleştirilmeli.";
        }
        return message + "\nBu ekranın açılması yazıların doğru okunduğu anlamına gelmez. Henüz kayıt yapılmadı.";
    }

    boolean photoInvoiceDraft() {
        return isInvoiceDraft() && "yes".equals(form.optString("docPhotoCapture"))
                && !form.optString("docFingerprint").isEmpty();
    }

    void readDocument(Uri uri) {
        readDocument(uri, 0, false, false);
    }

    void readCameraDocument(Uri uri, boolean invoiceCapture) {
        readDocument(uri, 0, true, invoiceCapture);
    }

    private void readDocument(Uri uri, int rotation, boolean cameraCapture, boolean invoiceCapture) {
        if (uri == null || session.state().busy || hasPending() || legacyPending()) return;
        if (!canScanDocument()) {
            session.message("Evrak tarama yalnızca ana terminalde kullanılabilir.");
            return;
        }
        quote = null;
        session.start("Evrak telefonda okunuyor…", () -> {
            requireReady();
            loadBootstrap();
            if (!canScanDocument()) {
                throw new IOException("Evrak tarama yetkisi değişti.");
            }
            DocumentOcr.Result result = DocumentOcr.read(getApplication(), uri, rotation);
            String normalizedPdfText = DocumentLayout.norm(result.rawText);
            boolean invoicePdf = !result.pdfCells.isEmpty() && normalizedPdfText.contains("fatura")
                    && (normalizedPdfText.contains("kdv") || normalizedPdfText.contains("birim fiyat")
                        || normalizedPdfText.contains("fatura no"));
            String parseText = result.text;
            String invoicePdfWarning = "";
            // The column-aware server text is used only for a PDF that looks like an invoice and a
            // host with layout version 1 or later. Any failure falls back to the raw OCR text and
            // appends a warning to the read details.
            if (invoicePdf && bootstrap.optInt("invoicePdfLayoutVersion") >= 1) {
                try {
                    parseText = invoicePdfText(result);
                } catch (Exception error) {
                    invoicePdfWarning = " PDF sütunları tam eşleşmedi. Kalemleri kontrol edin.";
                    parseText = result.rawText;
                }
            }
            // Permission is rechecked after the slow OCR but before the draft is touched, so a
            // refusal leaves the form unchanged.
            if (invoiceCapture && !mayOpenInvoice()) {
                throw new IOException("Fatura görüntüleme yetkisi gerekli.");
            }
            clearInvoiceDraft();
            // Re-reading the same file, for example after a rotation, keeps the chosen year and
            // document kind. A different file starts again from the detected kind.
            boolean sameDocument = result.fingerprint.equals(form.optString("docFingerprint"));
            if (!sameDocument) {
                put("docYear", "");
                put("docKind", invoicePdf ? "externalInvoice" : "auto");
            }
            photoInvoiceIssue = "";
            if (invoiceCapture) {
                put("docKind", "externalInvoice");
            }
            put("docPhotoCapture", cameraCapture ? "yes" : "");
            put("docSourceUri", uri.toString());
            String[] resetKeys = {
                    "docParsed", "docGroups", "docGroupIndex", "docUnassigned",
                    "docWarnings", "docGroupReviewed", "docEndDate", "docKm",
                    "docHours", "docTime", "docAssignedTo", "docRows", "docVehicleId",
                    "docNo", "docDate", "docDescription", "docSearch", "docReviewed"
            };
            for (String key : resetKeys) put(key, "");
            documentPaperRequested = false;
            put("docReadProvider", "device");
            put("docCloudRequestId", "");
            put("docCloudInputHash", "");
            put("docCloudRetry", "");
            put("docLocalOriginalText", result.rawText);
            put("docOriginalText", result.rawText);
            put("docPreviewId", result.previewId);
            put("docPreviewPages", String.valueOf(result.pages));
            put("docReadDetails", result.details + invoicePdfWarning);
            put("docRotation", String.valueOf(result.rotation));
            put("docText", parseText);
            put("docFingerprint", result.fingerprint);
            put("docTitle", "Evraktan araç iş emri");
            put("docDevice", client.prefs.getString("deviceId", ""));
            put("mode", "document");
            // The new preview id is saved before the prune call, which keeps only that id.
            persist();
            DocumentPreviews.prune(getApplication().getCacheDir(), result.previewId);
            String prefix = parseText.trim().isEmpty()
                    ? "Fotoğraftan yazı okunamadı."
                    : autoFillDocument();
            // A camera invoice capture always ends as a parsed external-invoice draft, even when
            // field matching failed. This lets the preview open for manual entry.
            if (invoiceCapture && !"yes".equals(form.optString("docParsed"))) {
                put("docKind", "externalInvoice");
                put("docParsed", "yes");
                put("docNeedsParse", "");
                persist();
                return ready(prefix + " Eksik alanları önizlemede tamamlayın.");
            }
            return ready(prefix);
        });
    }

    private String invoicePdfText(DocumentOcr.Result result) throws Exception {
        StringBuilder text = new StringBuilder();
        int page = 0;
        for (List<DocumentLayout.Cell> source : result.pdfCells) {
            // A page with more than 4200 cells, or more than 18000 characters of combined text,
            // throws. The caller then falls back to the raw text.
            if (source.size() > 4200) throw new IOException("PDF sayfası çok yoğun.");
            JSONArray cells = new JSONArray();
            for (DocumentLayout.Cell cell : source) {
                // Empty and zero-sized cells are dropped. Centre coordinates are turned into the
                // top-left corner, e.g. x 0.5 with width 0.2 gives 0.4.
                if (!cell.text.trim().isEmpty() && cell.w > 0.0 && cell.h > 0.0) {
                    cells.put(new JSONArray()
                            .put(cell.text).put(cell.x - cell.w / 2.0)
                            .put(cell.y - cell.h / 2.0).put(cell.w).put(cell.h));
                }
            }
            JSONObject response = client.terminalRequest("document-parse", new JSONObject()
                    .put("format", "invoicePdfPage")
                    .put("cells", cells));
            page++;
            // Pages from the second one on get a separator such as "--- SAYFA 2 ---".
            if (page > 1) text.append("\n--- SAYFA ").append(page).append(" ---\n");
            text.append(response.getString("text"));
            if (text.length() > 18_000) throw new IOException("PDF metni çok uzun.");
        }
        return text.toString();
    }

    boolean cloudDocumentReady() {
        JSONObject config = bootstrap.optJSONObject("documentOcr");
        return canScanDocument() && config != null && config.optBoolean("ready");
    }

    void readCloudDocument(boolean forceNewRequest) {
        if (session.state().busy || hasPending() || legacyPending() || !canScanDocument()) return;
        session.start("El yazısı Google Cloud Vision ile okunuyor…", () -> {
            requireReady();
            loadBootstrap();
            if (!cloudDocumentReady()) {
                throw new IOException("Ana uygulamada Yönetim → Evrak okuma ayarlarını tamamlayın.");
            }
            String sourceUri = form.optString("docSourceUri");
            if (sourceUri.isEmpty()) throw new IOException("Önce evrak fotoğrafı veya PDF seçin.");
            DocumentCloudInput.Result input = DocumentCloudInput.prepare(
                    getApplication(), Uri.parse(sourceUri), form.optInt("docRotation", 0));
            if (!input.fingerprint.equals(form.optString("docFingerprint"))) {
                throw new IOException("Kaynak dosya değişti. Evrakı yeniden seçin.");
            }
            String requestId = form.optString("docCloudRequestId");
            // A new request id is issued when forced or when the prepared input no longer matches.
            if (forceNewRequest || requestId.isEmpty()
                    || !input.hash.equals(form.optString("docCloudInputHash"))) {
                requestId = UUID.randomUUID().toString();
                form.put("docCloudRequestId", requestId);
                form.put("docCloudInputHash", input.hash);
            }
            form.put("docCloudRetry", "");
            // The request id must be on disk before the request is sent. A later call with the
            // same input hash then reuses it instead of minting a new one. If the commit fails,
            // nothing is sent.
            if (!client.prefs.edit().putString("terminalForm", form.toString()).commit()) {
                throw new IOException("Okuma kimliği cihazda saklanamadı. Evrak gönderilmedi; cihaz depolamasını kontrol edin.");
            }
            JSONObject response;
            try {
                response = client.terminalRequest("document-read", new JSONObject()
                        .put("requestId", requestId)
                        .put("fingerprint", input.fingerprint)
                        .put("pages", input.pages)
                        .put("consent", true));
            } catch (ReaderClient.ServerReply error) {
                // Only 409 and 502 mark the draft as retryable. The error is rethrown either way,
                // so the session still reports the failure.
                if (error.status == 409 || error.status == 502) {
                    put("docCloudRetry", "yes");
                    persist();
                }
                throw error;
            }
            String text = response.optString("text");
            // The reply must echo this request id and fingerprint and carry 1 to 18000 characters
            // of text. Otherwise it throws before any field is reset, so the current draft stays
            // as it was.
            if (!input.fingerprint.equals(response.optString("fingerprint"))
                    || !requestId.equals(response.optString("requestId"))
                    || text.trim().isEmpty() || text.length() > 18_000) {
                throw new IOException("Okuma yanıtı doğrulanamadı. Mevcut taslağınız korundu.");
            }
            // The parsed fields are cleared only after the reply passed validation, so a rejected
            // reply leaves them intact.
            String[] resetKeys = {
                    "docParsed", "docGroups", "docGroupIndex", "docUnassigned",
                    "docWarnings", "docGroupReviewed", "docEndDate", "docKm",
                    "docHours", "docTime", "docAssignedTo", "docRows", "docVehicleId",
                    "docNo", "docDate", "docDescription", "docSearch", "docReviewed"
            };
            for (String key : resetKeys) put(key, "");
            clearInvoiceDraft();
            quote = null;
            put("docReadProvider", "cloud");
            put("docOriginalText", text);
            put("docText", text);
            put("docReadDetails", response.optString("details"));
            put("docTitle", "Evraktan araç iş emri");
            persist();
            return ready(autoFillDocument());
        });
    }

    void refreshDocument(boolean rotate) {
        if (session.state().busy || hasPending() || legacyPending()) return;
        String sourceUri = form.optString("docSourceUri");
        if (sourceUri.isEmpty()) {
            session.message("Yeniden okumak için fotoğrafı veya PDF'yi tekrar seçin.");
            return;
        }
        // Each rotate step adds 90 degrees modulo 360: 0, 90, 180, 270, then back to 0. Without
        // rotate, the file is re-read at its current angle.
        int nextRotation = rotate
                ? (form.optInt("docRotation", 0) + 90) % 360
                : form.optInt("docRotation", 0);
        // The capture flags are carried over so a re-read photo invoice stays in invoice mode.
        readDocument(Uri.parse(sourceUri), nextRotation,
                "yes".equals(form.optString("docPhotoCapture")), photoInvoiceDraft());
    }

    boolean clearDocument() {
        if (session.state().busy || hasPending() || legacyPending()) return false;
        try {
            String oldForm = form.toString();
            JSONObject next = new JSONObject(oldForm);
            List<String> documentKeys = new ArrayList<>();
            Iterator<String> keys = next.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("doc")) documentKeys.add(key);
            }
            // Keys are collected first and removed afterwards, so the object is not changed while
            // its key iterator is in use. Every key starting with "doc" goes, including invoice
            // fields.
            for (String key : documentKeys) next.remove(key);
            // The in-memory form is replaced only after the stripped copy is committed. On failure
            // the stored draft and the current form stay as they were.
            if (!DocumentResetCommit.commitOrRestore(
                    updated -> client.prefs.edit().putString("terminalForm", updated).commit(),
                    oldForm, next.toString())) {
                session.message("Evrak temizlenemedi. Taslağınız korundu; cihazın depolama alanını kontrol edin.");
                return false;
            }
            form = next;
            documentPaperRequested = false;
            quote = null;
            // The fields are already reset and committed, so a cache error is ignored.
            try {
                DocumentPreviews.prune(getApplication().getCacheDir(), "");
            } catch (Exception ignored) {
                // Önizleme önbelleği temizlenemese de evrak alanları sıfırlandı.
            }
            session.message("Yeni evrak için fotoğraf çekin veya dosya seçin.");
            return true;
        } catch (Exception error) {
            session.message("Evrak temizlenemedi. Taslağınız korundu.");
            return false;
        }
    }

    void parseDocument() {
        if (session.state().busy || hasPending() || !canScanDocument()) return;
        session.start("Plaka ve tarih grupları eşleştiriliyor…", () -> {
            requireReady();
            loadBootstrap();
            if (bootstrap.optInt("documentFormatVersion") < 4) {
                throw new IOException("Evrak düzenlerini okumak için ana bilgisayarı güncelleyin.");
            }
            int documents = fillDocumentFields();
            return ready(isInvoiceDraft()
                    ? documents + " fatura kalemi okundu. Asıl faturayla kontrol edin."
                    : documents + " iş emri taslağı hazırlandı. Eksik ve yanlış okunan alanları kağıt üzerinde düzeltin. Henüz kayıt yapılmadı.");
        });
    }

    /**
     * A failed field match does not fail the read. The text is kept and docNeedsParse is set, so
     * the status tells the user to match the fields again.
     */
    private String autoFillDocument() {
        try {
            int documents = fillDocumentFields();
            return isInvoiceDraft()
                    ? documents + " fatura kalemi okundu. Eksik alanları tamamlayın."
                    : documents + " iş emri taslağı hazırlandı. Eksik ve yanlış okunan alanları kağıt üzerinde düzeltin. Henüz kayıt yapılmadı.";
        } catch (Exception error) {
            put("docNeedsParse", "yes");
            persist();
            return "Evrak okundu; alanlar doldurulamadı. Okunan metin korundu. "
                    + ReaderClient.explain(error);
        }
    }

    private int fillDocumentFields() throws Exception {
        if (!canScanDocument()
                || bootstrap.optInt("documentFormatVersion") < 4) {
            throw new IOException("Ana terminal bağlantısını ve bilgisayar güncellemesini kontrol edin.");
        }
        JSONObject response = client.terminalRequest("document-parse", new JSONObject()
                .put("text", form.optString("docText"))
                .put("formatVersion", bootstrap.optInt("externalInvoiceVersion") == 1 ? 5 : 4)
                .put("documentKind", form.optString("docKind", "auto"))
                .put("documentYear", form.optString("docYear")));
        if ("externalInvoice".equals(response.optString("documentKind"))) {
            JSONObject invoice = response.getJSONObject("invoice");
            if (invoice.optBoolean("reportDetected")) {
                throw new IOException("Bu belge birden fazla fatura içeren bir rapor olabilir. Tek bir faturayı seçip tekrar okutun.");
            }
            // When an invoice draft that is already parsed is parsed again, the fields the user
            // may have edited are copied here. They are reapplied after the server values, so
            // manual edits win. docInvoiceSourceCurrency is not copied and always comes from the
            // reply.
            JSONObject preservedFields = new JSONObject();
            if (isInvoiceDraft() && "yes".equals(form.optString("docParsed"))) {
                for (String key : new String[] {
                        "docInvoiceSupplier", "docInvoiceBuyer", "docNo",
                        "docDate", "docVehicleId", "docInvoiceTotal",
                        "docInvoiceCurrency", "docInvoiceLines"
                }) {
                    if (form.has(key)) {
                        preservedFields.put(key, form.opt(key));
                    }
                }
                for (String[] field : INVOICE_DOCUMENT_FIELDS) {
                    if (form.has(field[1])) {
                        preservedFields.put(field[1], form.opt(field[1]));
                    }
                }
            }
            put("docKind", "externalInvoice");
            // A JSON null is mapped to an empty string rather than the text "null" that optString
            // would give.
            put("docInvoiceSupplier", invoice.isNull("supplier")
                    ? "" : invoice.optString("supplier"));
            put("docInvoiceBuyer", invoice.isNull("buyer")
                    ? "" : invoice.optString("buyer"));
            put("docNo", invoice.isNull("documentNo")
                    ? "" : invoice.optString("documentNo"));
            put("docDate", invoice.isNull("date")
                    ? "" : invoice.optString("date"));
            put("docVehicleId", invoice.isNull("vehicleId")
                    ? "" : invoice.optString("vehicleId"));
            put("docInvoiceTotal", invoice.isNull("total")
                    ? "" : invoice.optString("total"));
            put("docInvoiceCurrency", invoice.isNull("currency")
                    ? "" : invoice.optString("currency", ""));
            put("docInvoiceSourceCurrency", invoice.isNull("currency")
                    ? "" : invoice.optString("currency", ""));
            for (String[] field : INVOICE_DOCUMENT_FIELDS) {
                put(field[1], invoice.isNull(field[0])
                        ? "" : invoice.optString(field[0], ""));
            }
            JSONArray reviewItems = invoice.optJSONArray("reviewIssues");
            StringBuilder reviewText = new StringBuilder();
            // At most 20 review issues are kept, each cut to 300 characters.
            for (int index = 0; reviewItems != null
                    && index < reviewItems.length() && index < 20; index++) {
                JSONObject item = reviewItems.optJSONObject(index);
                if (item == null) continue;
                String message = item.optString("message", "").trim();
                if (message.isEmpty()) continue;
                if (reviewText.length() > 0) reviewText.append('\n');
                reviewText.append(message.substring(0, Math.min(300, message.length())));
            }
            put("docInvoiceIssues", reviewText.toString());
            // A reply without an "unread" or "lines" array throws here, before any invoice field
            // that follows is written.
            JSONArray unreadFields = invoice.getJSONArray("unread");
            StringBuilder unread = new StringBuilder();
            for (int index = 0; index < unreadFields.length(); index++) {
                if (index > 0) unread.append('\n');
                unread.append(unreadFields.optString(index));
            }
            JSONArray invoiceLines = invoice.getJSONArray("lines");
            JSONArray invoiceEvidence = invoice.optJSONArray("lineEvidence");
            // Evidence from the parallel lineEvidence array is matched by index. It is attached
            // only to lines that have none of their own.
            for (int index = 0; index < invoiceLines.length(); index++) {
                JSONObject line = invoiceLines.optJSONObject(index);
                if (line == null) continue;
                if (!line.isNull("lineEvidence") || invoiceEvidence == null) continue;
                JSONObject evidence = invoiceEvidence.optJSONObject(index);
                if (evidence != null) line.put("lineEvidence", evidence);
            }
            put("docInvoiceLines", invoiceLines.toString());
            // The first parsed lines are recorded once and survive later re-parses until the doc
            // keys are cleared.
            if (!form.has("docInvoiceInitialLines")) {
                put("docInvoiceInitialLines", invoiceLines.toString());
            }
            put("docInvoiceUnread", unread.toString());
            Iterator<String> preservedKeys = preservedFields.keys();
            while (preservedKeys.hasNext()) {
                String key = preservedKeys.next();
                put(key, preservedFields.isNull(key)
                        ? "" : preservedFields.optString(key, ""));
            }
            put("docGroups", "[]");
            put("docGroupIndex", "-1");
            put("docParsed", "yes");
            put("docNeedsParse", "");
            documentPaperRequested = false;
            persist();
            return invoice.getJSONArray("lines").length();
        }
        JSONArray groups = response.optJSONArray("groups");
        // A non-invoice reply needs at least one plate/date group. Otherwise nothing is written.
        if (groups == null || groups.length() == 0) {
            throw new IOException("Plaka ve tarih grupları okunamadı.");
        }
        put("docVehicleId", response.optString("vehicleId"));
        put("docNo", response.optString("documentNo"));
        put("docGroups", groups.toString());
        put("docGroupIndex", "-1");
        put("docUnassigned", response.optJSONArray("unassigned") == null
                ? "" : response.getJSONArray("unassigned").join("\n"));
        put("docWarnings", response.optJSONArray("warnings") == null
                ? "" : response.getJSONArray("warnings").join("\n"));
        put("docParsed", "yes");
        put("docNeedsParse", "");
        put("docReviewed", "");
        loadDocumentGroup(0);
        persist();
        // This is set only after a successful work-order parse. It is consumed once by
        // takeDocumentPaperRequest.
        documentPaperRequested = true;
        return groups.length();
    }

}
