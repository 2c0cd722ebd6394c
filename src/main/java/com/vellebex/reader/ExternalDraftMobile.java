/*
 * Runs the phone-side workflow for external paperwork drafts. It brings a picked file, a recovered
 * camera capture or a previous document into ExternalDraftStore, reads and parses it through
 * ExternalDraftBridge, and then offers edit, re-read, send, archive and resolve actions from a
 * list. Slow steps run on named background threads and report back through runOnUiThread, and
 * dialogs appear only while the visible supplier returns true. Most entry points refuse to start
 * while the session is busy. They also compare a binding with ExternalDraftBridge.binding(model)
 * again before saving or showing results, so a change of user or connection stops the work. After
 * the first save, store writes go through saveDraftIfUnchanged or queueIfUnchanged, with the
 * payload last read passed as the expected current value.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** User actions for encrypted phone-owned external paperwork drafts. */
final class ExternalDraftMobile {
    /**
     * Pairs a stored request id with its status for the list dialog. list() adds these in the same
     * order as the labels, so the tapped item index selects the matching Summary directly, without
     * reading the row again.
     */
    private static final class Summary {
        final String id;
        final ExternalDraftStore.Status status;
        Summary(String id, ExternalDraftStore.Status status) { this.id = id; this.status = status; }
    }

    private final Activity activity;
    private final TerminalViewModel model;
    /**
     * Checked on the UI thread before any dialog or editor opens. When it returns false, results
     * of background work are dropped without being shown.
     */
    private final java.util.function.BooleanSupplier visible;

    ExternalDraftMobile(Activity activity, TerminalViewModel model, java.util.function.BooleanSupplier visible) {
        this.activity = activity; this.model = model; this.visible = visible;
    }

    /**
     * Imports a picked document. It refuses while busy, marks the pending selection as being read,
     * and then, on a background thread, reads the bytes and passes them to start with no capture.
     * If start throws, the error dialog tells the user the file selection is kept.
     */
    void file(Uri uri, String kind, ExternalDraftStore.Binding binding) {
        if (model.session.state().busy) {
            show("Evrak bekliyor", "Önce devam eden işlemi tamamlayın; dosya seçimi korunuyor.");
            return;
        }
        // This runs before the thread starts. If it throws, the method returns and no reading
        // thread is created.
        try { ExternalDraftFilePending.startReading(activity); }
        catch (Exception error) { show("Evrak açılamadı", safe(error)); return; }
        new Thread(() -> {
            boolean stored = false;
            try {
                start(ExternalDraftBridge.readSource(activity, uri), kind, binding, null);
                stored = true;
            } catch (Exception error) {
                show("Evrak açılamadı", safe(error) + " Dosya seçimi korunuyor; gerekirse seçim ekranından yeniden başlayın.");
            } finally { if (!stored) ExternalDraftFilePending.finishReading(); }
            if (!stored) return;
            try { ExternalDraftFilePending.finishAndClear(activity); }
            catch (Exception cleanup) { show("Dosya seçimi durumu", safe(cleanup)); }
        }, "external-draft-file").start();
    }

    /**
     * Builds a new draft from a previous document's JSON. The previous record must carry the same
     * docDevice as binding.deviceId. Its source photo is read again from docSourceUri and must
     * still match docFingerprint. Any earlier OCR text, and for invoices the earlier edits, are
     * carried into the new draft.
     */
    void fromPrevious(JSONObject previous, String kind, ExternalDraftStore.Binding binding) {
        if (model.session.state().busy) { show("İşlem bekliyor", "Önce devam eden işlemi tamamlayın."); return; }
        try {
            if (!binding.deviceId.equals(previous.optString("docDevice")))
                throw new Exception("Önceki evrak başka bir terminal eşleşmesine ait.");
            // begin and startReading bracket the whole transfer. If startReading fails, clear
            // undoes begin before the error dialog appears, and no thread is started.
            ExternalDraftFilePending.begin(activity);
            try { ExternalDraftFilePending.startReading(activity); }
            catch (Exception error) { ExternalDraftFilePending.clear(activity); throw error; }
        } catch (Exception error) { show("Aktarım başlatılamadı", safe(error)); return; }
        new Thread(() -> {
            boolean saved = false;
            try {
                // The binding is checked before the source read and again after it. Reading a file
                // can take a while, and the user or connection may change during that time.
                if (!binding.matches(ExternalDraftBridge.binding(model)))
                    throw new Exception("Kullanıcı veya merkez bağlantısı değişti.");
                String sourceUri = previous.optString("docSourceUri");
                String sourceHash = previous.optString("docFingerprint");
                String previousText = previous.optString("docText");
                if (sourceUri.isEmpty())
                    throw new Exception("Eski fotoğrafın kaynağı bulunamadı. Fotoğrafı yeniden seçin.");
                byte[] bytes = ExternalDraftBridge.readSource(activity, Uri.parse(sourceUri));
                // Stops the transfer when the file now at the old URI is not the photo that was
                // read before, for example because it was replaced. Nothing has been saved at this
                // point.
                if (!ExternalDraftBridge.matchesFingerprint(bytes, sourceHash))
                    throw new Exception("Fotoğraf önceki okuma ile eşleşmiyor. Evrakı yeniden okutun.");
                if (!binding.matches(ExternalDraftBridge.binding(model)))
                    throw new Exception("Kullanıcı veya merkez bağlantısı değişti.");
                JSONObject draft = ExternalDraftBridge.initial(binding, bytes, kind);
                // Earlier OCR text goes into local-only keys of the new draft. Text that is empty
                // or only whitespace counts as absent, so a fresh read happens later.
                if (!previousText.trim().isEmpty())
                    draft.put("_localOcrText", previousText);
                String previousOriginal = previous.optString("docOriginalText");
                if (!previousOriginal.trim().isEmpty())
                    draft.put("_localOriginalOcrText", previousOriginal);
                // Invoice edits are merged before the first save so the stored draft already holds
                // them. The merge runs again after parsing, because parseStored returns a new
                // object.
                if ("invoice".equals(kind))
                    LegacyInvoiceTransfer.mergeInvoiceEdits(draft, previous);
                String requestId = draft.getString("requestId");
                ExternalDraftStore store = ExternalDraftBridge.store(activity);
                store.saveDraft(binding, requestId, draft.toString().getBytes(StandardCharsets.UTF_8));
                ExternalDraftStore.Record row = store.get(binding, requestId);
                // Reads the saved row back and compares its source sha256 with the previous
                // fingerprint. This confirms that the persisted payload describes the same photo,
                // not just that a write call returned.
                if (row == null || !sourceHash.equals(new JSONObject(new String(row.payload, StandardCharsets.UTF_8))
                        .getJSONObject("source").optString("sha256")))
                    throw new Exception("Şifreli belge doğrulanamadı.");
                // From here on the draft exists in the store. The finally block therefore calls
                // finishAndClear, while failures before this point only call finishReading and
                // keep the pending state.
                saved = true;
                String note = ""; JSONObject parsed = draft;
                // Reading and parsing here are best effort. Any failure becomes a note, and the
                // user still gets the saved draft with the choice to open it, read it again or
                // close.
                try {
                    // A fresh readStored happens only when no previous text was carried over.
                    // Otherwise the copied text is parsed directly.
                    if (previousText.trim().isEmpty()) {
                        JSONObject stored = ExternalDraftBridge.readStored(model, draft);
                        store.saveDraftIfUnchanged(binding, requestId, row.payload,
                                stored.toString().getBytes(StandardCharsets.UTF_8));
                        // row is read again so that the next saveDraftIfUnchanged compares against
                        // the payload just written, not the first one.
                        draft = stored; row = store.get(binding, requestId);
                    }
                    // The context is refreshed before parseStored here, as it is in start and
                    // parse.
                    model.refreshExternalDraftContext();
                    parsed = ExternalDraftBridge.parseStored(model, draft);
                    if ("invoice".equals(kind))
                        LegacyInvoiceTransfer.mergeInvoiceEdits(parsed, previous);
                    store.saveDraftIfUnchanged(binding, requestId, row.payload,
                            parsed.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception parseError) {
                    note = "Belge ve okunan yazı şifreli taslakta korundu. Alanların otomatik doldurulması " +
                            "tamamlanamadı. " + safe(parseError);
                    // On failure the draft falls back to the last version that was read or saved,
                    // which is what the warning dialog opens.
                    parsed = draft;
                }
                // Final copies for the UI lambda. An empty warning opens the editor at once, and a
                // non-empty one shows the choice dialog, whose re-read button calls parse for the
                // same requestId.
                JSONObject opened = parsed; String warning = note;
                activity.runOnUiThread(() -> { if (visible.getAsBoolean()) {
                    if (warning.isEmpty()) edit(opened);
                    else new AlertDialog.Builder(activity).setTitle("Evrak alanları doldurulamadı")
                        .setMessage(warning + "\n\nTaslağı elle tamamlayabilir veya daha sonra yeniden okuyabilirsiniz.")
                        .setPositiveButton("Taslağı aç", (d, w) -> edit(opened))
                        .setNeutralButton("Yeniden oku", (d, w) -> parse(requestId))
                        .setNegativeButton("Kapat", null).show();
                }});
            } catch (Exception error) {
                show("Evrak aktarılamadı", safe(error) + " Önceki fotoğraf ve bilgiler korunuyor.");
            } finally {
                // Uses the same rule as file(): finishAndClear only once the draft is saved,
                // otherwise finishReading so the pending transfer can be retried.
                if (saved) {
                    try { ExternalDraftFilePending.finishAndClear(activity); }
                    catch (Exception cleanup) { show("İşlem durumu", safe(cleanup)); }
                } else ExternalDraftFilePending.finishReading();
            }
        }, "external-draft-transfer").start();
    }

    /**
     * Resumes a camera capture recorded by ExternalDraftCapture. The capture's own binding must
     * match the current one, and the photo file must exist and be non-empty. Its bytes are then
     * read through a FileProvider URI with the authority package name plus ".documents". Passing
     * the capture to start reuses its requestId, and the capture is marked complete only after the
     * stored source has been verified.
     */
    void recoverPhoto() {
        if (model.session.state().busy) {
            show("İşlem bekliyor", "Önce devam eden işlemi tamamlayın; fotoğraf korunuyor.");
            return;
        }
        new Thread(() -> {
            try {
                JSONObject capture = ExternalDraftCapture.read(activity);
                ExternalDraftStore.Binding captureBinding = ExternalDraftCapture.binding(capture);
                if (!captureBinding.matches(ExternalDraftBridge.binding(model)))
                    throw new Exception("Çekim başka merkez veya cihaza ait; fotoğraf korundu.");
                File file = ExternalDraftCapture.file(activity, capture);
                // A missing or zero-length file means the camera has not written the photo yet.
                // The message points the user to cancel from the recovery screen if the capture
                // was abandoned.
                if (!file.isFile() || file.length() == 0)
                    throw new Exception("Fotoğraf henüz oluşmadı. Çekim iptal edildiyse kurtarma ekranından iptal edin.");
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".documents", file);
                byte[] recoveredBytes = ExternalDraftBridge.readSource(activity, uri);
                start(recoveredBytes, capture.getString("kind"), captureBinding, capture);
            } catch (Exception error) {
                show("Fotoğraf kurtarılamadı", safe(error) + " Fotoğraf bu cihazda korunuyor.");
            }
        }, "external-draft-camera").start();
    }

    /**
     * Returns the exception's message, or a fixed Turkish text when the message is null, so
     * dialogs never show the word null.
     */
    private String safe(Exception error) {
        return error.getMessage() == null
                ? "İşlem tamamlanamadı; mevcut kayıtlar korundu."
                : error.getMessage();
    }

    /**
     * Saves the bytes as a draft and then tries to read and parse it. It runs on the caller's
     * background thread and throws on a binding mismatch or a failed verification, leaving the
     * caller to report the error. If a row already exists under the requestId, nothing new is
     * saved. The row is treated as restored: the capture is completed, a toast explains this, and
     * the draft list opens instead of a new read.
     */
    private void start(byte[] bytes, String kind, ExternalDraftStore.Binding binding,
                       JSONObject capture) throws Exception {
        // A null binding is rejected together with a mismatched one. Nothing is written in either
        // case.
        if (binding == null || !binding.matches(ExternalDraftBridge.binding(model)))
            throw new Exception("Merkez veya terminal değişti. Kaynak kaydedilmedi; tekrar seçin.");
        JSONObject local = ExternalDraftBridge.initial(binding, bytes, kind);
        // A capture keeps its own requestId. When the same capture is retried, for example after
        // the app restarts, store.get finds the earlier row and restored becomes true.
        if (capture != null) local.put("requestId", capture.getString("requestId"));
        ExternalDraftStore store = ExternalDraftBridge.store(activity);
        String requestId = local.getString("requestId");
        ExternalDraftStore.Record existing = store.get(binding, requestId);
        boolean restored = existing != null;
        if (existing == null) {
            store.saveDraft(binding, requestId, local.toString().getBytes(StandardCharsets.UTF_8));
            existing = store.get(binding, requestId);
        }
        // Covers saveDraft returning without error while the read-back still finds no row.
        if (existing == null) throw new Exception("Şifreli kaynak doğrulanamadı.");
        JSONObject persisted = new JSONObject(new String(existing.payload, StandardCharsets.UTF_8));
        // Compares the hash of the new bytes with the stored source hash. For a restored row this
        // rejects a capture file that changed since the first save, and because complete has not
        // run yet, the capture stays available.
        if (!local.getJSONObject("source").getString("sha256")
                .equals(persisted.getJSONObject("source").optString("sha256")))
            throw new Exception("Şifreli kaynak doğrulanamadı; geçici fotoğraf korundu.");
        if (capture != null) ExternalDraftCapture.complete(activity, capture);
        if (restored) {
            message("Çekim önceden şifreli olarak kaydedilmiş. Mevcut taslak korunuyor.");
            // list() starts its own thread, so this returns right away.
            list(); return;
        }
        message("Evrak telefona şifreli kaydedildi. Okuma deneniyor…");
        // readDraft moves forward only after each successful save. If a later step fails, the
        // warning dialog opens the furthest stage that was stored.
        JSONObject readDraft = local; String warning = "";
        try {
            JSONObject parseDraft = ExternalDraftBridge.readStored(model, local);
            byte[] readPayload = parseDraft.toString().getBytes(StandardCharsets.UTF_8);
            // The expected values form a chain. The saved payload guards the read result, and the
            // read result guards the parse result in the next call.
            store.saveDraftIfUnchanged(binding, requestId, existing.payload, readPayload);
            readDraft = parseDraft;
            model.refreshExternalDraftContext();
            JSONObject parsed = ExternalDraftBridge.parseStored(model, parseDraft);
            store.saveDraftIfUnchanged(binding, requestId, readPayload,
                    parsed.toString().getBytes(StandardCharsets.UTF_8));
            readDraft = parsed;
        } catch (Exception error) {
            warning = "Evrak şifreli olarak korundu. Otomatik okuma tamamlanamadı; alanları elle doldurabilir veya bağlanınca yeniden okuyabilirsiniz. " + safe(error);
        }
        JSONObject opened = readDraft; String note = warning;
        activity.runOnUiThread(() -> { if (visible.getAsBoolean()) {
            if (note.isEmpty()) edit(opened);
            else new AlertDialog.Builder(activity).setTitle("Evrak alanları doldurulamadı")
                .setMessage(note + "\n\nOkunan yazı ve belge şifreli taslakta saklanır. Eksikleri elle girebilir veya yeniden okumayı deneyebilirsiniz.")
                .setPositiveButton("Taslağı aç", (d, w) -> edit(opened))
                .setNeutralButton("Yeniden oku", (d, w) -> parse(requestId))
                .setNegativeButton("Kapat", null).show();
        }});
    }

    /**
     * Opens the editor on the UI thread, but only when visible and not busy. checkContext compares
     * the draft's stored context with the current binding. save receives the draft as it was when
     * the editor opened together with the edited one. Errors from setup appear in a dialog.
     */
    private void edit(JSONObject draft) {
        try {
            if (!visible.getAsBoolean() || model.session.state().busy) return;
            ExternalDraftStore.Binding current = ExternalDraftBridge.binding(model);
            ExternalDraftBridge.checkContext(current, draft.getJSONObject("context"));
            byte[] original = draft.toString().getBytes(StandardCharsets.UTF_8);
            ExternalDraftEditor.create(activity, draft, model.bootstrap.optJSONArray("vehicles"),
                edited -> {
                    // Busy is checked again at save time. Throwing here blocks the save, and the
                    // message tells the user the edit is kept.
                    if (model.session.state().busy)
                        throw new Exception("Önce devam eden işlemi tamamlayın; düzenleme korunuyor.");
                    ExternalDraftBridge.save(model, original, edited);
                    message("Taslak bu telefonda şifreli saklandı. Merkeze göndermek için kayıtlı taslakları açın.");
                }, this::readTable).show();
        } catch (Exception error) { show("Taslak açılamadı", safe(error)); }
    }

    /**
     * Editor callback for reading a table region. It rejects the request while busy, checks the
     * draft context, decodes the source photo off the UI thread and then shows the crop screen.
     * alive reports whether the editor still wants the result. If alive or visible is false, or
     * the binding changed, the bitmap is recycled and nothing is shown.
     */
    private void readTable(JSONObject draft, java.util.function.BooleanSupplier alive,
                           ExternalDraftEditor.TableResult result) throws Exception {
        if (model.session.state().busy) throw new Exception("Önce devam eden işlemi tamamlayın.");
        ExternalDraftStore.Binding binding = ExternalDraftBridge.binding(model);
        ExternalDraftBridge.checkContext(binding, draft.getJSONObject("context"));
        JSONObject source = draft.getJSONObject("source"); String kind = source.getString("kind");
        message("Fotoğraf hazırlanıyor…");
        new Thread(() -> {
            try {
                Bitmap bitmap = ExternalDraftCrop.prepare(source);
                activity.runOnUiThread(() -> {
                    // Recycling on every early return frees the decoded photo, because nothing
                    // else holds it at this point.
                    if (!visible.getAsBoolean() || !alive.getAsBoolean()) { bitmap.recycle(); return; }
                    try {
                        if (!binding.matches(ExternalDraftBridge.binding(model))) { bitmap.recycle(); return; }
                        // The cropped bitmap goes to processTable, which recycles it in its
                        // finally block.
                        ExternalDraftCrop.show(activity, bitmap, cropped -> processTable(cropped, kind, binding, result));
                    }
                    catch (Exception error) { bitmap.recycle(); show("Tablo seçilemedi", safe(error)); }
                });
            } catch (OutOfMemoryError error) {
                show("Tablo seçilemedi", "Fotoğraf belleğe sığmadı; daha küçük dosya seçin.");
            } catch (Exception error) { show("Tablo seçilemedi", safe(error)); }
        }, "external-draft-table-prepare").start();
    }

    /**
     * Runs local OCR on the cropped bitmap, refreshes the context and checks the binding. It then
     * sends the text with the context and kind to the parse-text endpoint. The reply must echo the
     * same kind and contain a draft. Its lines become candidate rows that go to the editor's
     * result callback together with the raw text.
     */
    private void processTable(Bitmap bitmap, String kind, ExternalDraftStore.Binding binding,
                              ExternalDraftEditor.TableResult result) {
        message("Seçili tablo telefonda okunuyor…");
        new Thread(() -> {
            try {
                String table = ExternalDocumentOcr.readTable(bitmap);
                model.refreshExternalDraftContext();
                if (!binding.matches(ExternalDraftBridge.binding(model)))
                    throw new Exception("Kullanıcı veya merkez bağlantısı değişti.");
                JSONObject response = model.client.terminalRequest("external-service-draft/parse-text",
                    new JSONObject().put("context", ExternalDraftBridge.context(binding)).put("kind", kind).put("text", table));
                if (!kind.equals(response.optString("kind")) || response.optJSONObject("draft") == null)
                    throw new Exception("Tablo sonucu doğrulanamadı.");
                JSONArray raw = ExternalDraftMerge.mapLines(response.getJSONObject("draft"));
                // Limits the candidate count. For example, 101 rows are rejected and the user is
                // asked to crop a smaller area, while 100 are accepted.
                if (raw.length() > 100) throw new Exception("100'den fazla aday bulundu; daha küçük bir alan seçin.");
                for (int i = 0; i < raw.length(); i++) {
                    JSONObject row = raw.optJSONObject(i); if (row == null) throw new Exception("Tablo adayları doğrulanamadı.");
                    // Each candidate's vehicleId is set to an empty string. A non-object entry
                    // rejects the whole result.
                    row.put("vehicleId", "");
                }
                activity.runOnUiThread(() -> { if (visible.getAsBoolean()) {
                    // Checked again on the UI thread. A changed binding, or an error while reading
                    // it, silently drops the result.
                    try { if (!binding.matches(ExternalDraftBridge.binding(model))) return; }
                    catch (Exception ignored) { return; }
                    result.accept(raw, table);
                }});
            } catch (Exception error) {
                show("Tablo okunamadı", safe(error) + " Mevcut satırlar ve orijinal evrak korunuyor.");
            } finally { bitmap.recycle(); }
        }, "external-draft-table-ocr").start();
    }

    /**
     * Lists every stored row for the current binding in a dialog. For each row it parses the
     * payload, builds a label from source kind, documentNo, supplier and a status text, and adds a
     * matching Summary. For example, a despatch with documentNo A12, no supplier and status
     * ARCHIVED gives "İrsaliye · A12 · Arşivlendi".
     */
    void list() {
        new Thread(() -> {
            try {
                ExternalDraftStore.Binding binding = ExternalDraftBridge.binding(model);
                ExternalDraftStore store = ExternalDraftBridge.store(activity);
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Summary> rows = new ArrayList<>();
                store.visit(binding, row -> {
                    JSONObject draft = new JSONObject(new String(row.payload, StandardCharsets.UTF_8));
                    JSONObject header = draft.optJSONObject("header"), source = draft.optJSONObject("source");
                    String number = header == null ? "" : header.optString("documentNo");
                    String supplier = header == null ? "" : header.optString("supplier");
                    // Statuses not named in this chain, including DRAFT, fall through to the last
                    // text.
                    String status = row.status == ExternalDraftStore.Status.ACKNOWLEDGED ? "Merkeze kaydedildi"
                        : row.status == ExternalDraftStore.Status.QUEUED ? "Gönderim sonucu bekleniyor"
                        : row.status == ExternalDraftStore.Status.ARCHIVED ? "Arşivlendi"
                        : row.status == ExternalDraftStore.Status.RETIRING ||
                          row.status == ExternalDraftStore.Status.RECOVERY_DRAFT ? "Kurtarma sürüyor"
                        : row.status == ExternalDraftStore.Status.RETIRED ? "Önceki istek kapatıldı" : "Telefonda taslak";
                    // Only kind "despatch" is labelled İrsaliye. Any other kind, or a missing
                    // source, is labelled Fatura.
                    labels.add((source != null && "despatch".equals(source.optString("kind")) ? "İrsaliye" : "Fatura") +
                            " · " + (number.isEmpty() ? "Belge numarası yok" : number) +
                            (supplier.isEmpty() ? "" : " · " + supplier) + " · " + status);
                    rows.add(new Summary(row.requestId, row.status));
                });
                activity.runOnUiThread(() -> { if (visible.getAsBoolean()) {
                    // A binding change after the visit started drops the dialog, so rows from
                    // another user are never listed.
                    try { if (!binding.matches(ExternalDraftBridge.binding(model))) return; }
                    catch (Exception ignored) { return; }
                    // An empty result shows a plain message. Otherwise item index w selects
                    // rows.get(w).
                    AlertDialog.Builder builder = labels.isEmpty()
                        ? new AlertDialog.Builder(activity).setTitle("Dış iş taslakları")
                            .setMessage("Bu kullanıcı için telefonda kayıtlı taslak yok.").setPositiveButton("Tamam", null)
                        : new AlertDialog.Builder(activity).setTitle("Telefondaki şifreli taslaklar")
                            .setItems(labels.toArray(new String[0]), (d, w) -> actions(rows.get(w)))
                            .setNegativeButton("Kapat", null);
                    builder.show();
                }});
            } catch (Exception error) { show("Taslaklar açılamadı", safe(error)); }
        }, "external-draft-list").start();
    }

    /**
     * Chooses actions by status. ACKNOWLEDGED and RETIRED rows only get an information dialog.
     * RETIRING and RECOVERY_DRAFT rows offer resolve, and ARCHIVED rows offer restore through
     * archive(id, false). DRAFT rows get four choices, and other rows get two. Busy is checked
     * when the dialog opens and again when a choice is tapped.
     */
    private void actions(Summary row) {
        if (model.session.state().busy) { show("İşlem bekliyor", "Önce devam eden işlemi tamamlayın."); return; }
        if (row.status == ExternalDraftStore.Status.ACKNOWLEDGED) {
            show("Taslak kaydedildi", "Bu taslak merkezde kayıtlıdır. Stok veya gider oluşturulmadı."); return;
        }
        if (row.status == ExternalDraftStore.Status.RETIRED) {
            show("Önceki istek kapatıldı",
                "Düzenleme için yeni taslak oluşturuldu veya kurtarma sürüyor; kayıtlı taslakları kontrol edin.");
            return;
        }
        if (row.status == ExternalDraftStore.Status.RETIRING ||
                row.status == ExternalDraftStore.Status.RECOVERY_DRAFT) {
            new AlertDialog.Builder(activity).setTitle("Taslak kurtarma")
                .setMessage("Kesinleştirilmiş kurtarma işlemini tamamlayın. Kaynak belge korunur.")
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Kurtarmayı sürdür", (d, w) -> resolve(row.id)).show();
            return;
        }
        if (row.status == ExternalDraftStore.Status.ARCHIVED) {
            new AlertDialog.Builder(activity).setTitle("Arşivlenmiş taslak")
                .setMessage("Bu taslağı yeniden düzenlemek üzere açmak ister misiniz?")
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Taslağı geri aç", (d, w) -> archive(row.id, false)).show();
            return;
        }
        // DRAFT indices are 0 edit, 1 re-read after confirmation, 2 send and 3 archive after
        // confirmation. The two-item list maps 0 to send again and 1 to resolve after
        // confirmation.
        String[] choices = row.status == ExternalDraftStore.Status.DRAFT
            ? new String[] { "Taslağı düzenle", "Evrakı yeniden oku", "Merkeze gönder", "Taslağı arşivle" }
            : new String[] { "Gönderimi tekrar dene", "Sonucu kontrol et ve gerekirse düzenlenebilir kopya aç" };
        new AlertDialog.Builder(activity).setTitle("Dış iş taslağı").setItems(choices, (d, w) -> {
            if (model.session.state().busy) { show("İşlem bekliyor", "Önce devam eden işlemi tamamlayın."); return; }
            // QUEUED is handled first because its indices mean something different from the DRAFT
            // list handled below.
            if (row.status == ExternalDraftStore.Status.QUEUED) {
                if (w == 0) send(row.id);
                else new AlertDialog.Builder(activity).setTitle("Gönderim sonucu kontrol edilsin mi?")
                    .setMessage("Merkez kaydetmediyse eski istek kalıcı olarak kapatılır ve düzenlenebilir yeni bir taslak açılır. Kaydettiyse mevcut kayıt korunur.")
                    .setNegativeButton("Vazgeç", null).setPositiveButton("Kontrol et", (dialog, value) -> resolve(row.id)).show();
                return;
            }
            if (w == 0) { loadEditor(row.id); return; }
            if (w == 1) {
                new AlertDialog.Builder(activity).setTitle("Evrak yeniden okunsun mu?")
                    .setMessage("Elle düzenlediğiniz alanlar ve malzeme satırları korunur. Kaynak belgeyle karşılaştırın.")
                    .setNegativeButton("Vazgeç", null).setPositiveButton("Yeniden oku", (dialog, value) -> parse(row.id)).show();
                return;
            }
            if (w == 2) send(row.id);
            else new AlertDialog.Builder(activity).setTitle("Taslak arşivlensin mi?")
                .setMessage("Belge şifreli olarak telefonda korunur ve daha sonra geri açılabilir. Merkeze gönderilmez.")
                .setNegativeButton("Vazgeç", null).setPositiveButton("Arşivle", (dialog, value) -> archive(row.id, true)).show();
        }).setNegativeButton("Vazgeç", null).show();
    }

    /**
     * Loads the row off the UI thread and opens it only if it is still in DRAFT status. The status
     * may have changed since the list was built. edit then checks busy and context again.
     */
    private void loadEditor(String requestId) {
        new Thread(() -> {
            try {
                ExternalDraftStore.Binding binding =ExternalDraftBridge.binding(model);
                ExternalDraftStore.Record row=ExternalDraftBridge.store(activity).get(binding,requestId);
                if(row==null||row.status!=ExternalDraftStore.Status.DRAFT)
                    throw new Exception("Taslak artık düzenlenemiyor.");
                JSONObject draft=new JSONObject(new String(row.payload,StandardCharsets.UTF_8));
                activity.runOnUiThread(() -> { if(visible.getAsBoolean()) edit(draft); });
            } catch(Exception error){show("Taslak açılamadı",safe(error));} 
        },"external-draft-open").start();
    }

    /**
     * Archives when archive is true and restores when it is false. A restore is bracketed like
     * fromPrevious: begin plus startReading before the thread, with clear if startReading fails.
     * finishAndClear runs in finally whether the restore succeeded or not. Archiving uses no
     * pending state.
     */
    private void archive(String requestId, boolean archive) {
        if (model.session.state().busy) { show("İşlem bekliyor", "Önce devam eden işlemi tamamlayın."); return; }
        if (!archive) {
            try { ExternalDraftFilePending.begin(activity);
                try { ExternalDraftFilePending.startReading(activity); }
                catch (Exception error) { ExternalDraftFilePending.clear(activity); throw error; }
            } catch (Exception error) { show("İşlem başlatılamadı", safe(error)); return; }
        }
        new Thread(() -> {
            try { ExternalDraftStore.Binding binding=ExternalDraftBridge.binding(model);
                ExternalDraftStore store=ExternalDraftBridge.store(activity);
                if(archive) store.archiveDraft(binding,requestId); else store.restoreDraft(binding,requestId);
                show(archive?"Taslak arşivlendi":"Taslak geri açıldı","Belge şifreli olarak bu telefonda korunuyor.");
            }
            catch(Exception error){show("İşlem tamamlanamadı",safe(error));}
            finally { if(!archive) {
                try { ExternalDraftFilePending.finishAndClear(activity); }
                catch (Exception error) { show("İşlem durumu", safe(error)); }
            }}
        },"external-draft-archive").start();
    }

    /**
     * Reads and parses a stored DRAFT again, then opens the result in the editor. The two
     * conditional saves chain their expected values: payload P0 is read into P1, which is saved
     * only if the row still holds P0. P1 is parsed into P2, which is saved only if the row still
     * holds P1.
     */
    private void parse(String requestId) {
        if(model.session.state().busy){show("İşlem bekliyor","Önce devam eden işlemi tamamlayın.");return;}
        new Thread(() -> {
            try { ExternalDraftStore.Binding binding=ExternalDraftBridge.binding(model);
                ExternalDraftStore store=ExternalDraftBridge.store(activity);
                ExternalDraftStore.Record row=store.get(binding,requestId);
                if(row==null||row.status!=ExternalDraftStore.Status.DRAFT)
                    throw new Exception("Yalnız gönderilmemiş taslak yeniden okunabilir.");
                JSONObject draft=new JSONObject(new String(row.payload,StandardCharsets.UTF_8));
                draft=ExternalDraftBridge.readStored(model,draft);
                byte[] readPayload=draft.toString().getBytes(StandardCharsets.UTF_8);
                store.saveDraftIfUnchanged(binding,requestId,row.payload,readPayload);
                model.refreshExternalDraftContext();
                draft=ExternalDraftBridge.parseStored(model,draft);
                store.saveDraftIfUnchanged(binding,requestId,readPayload,
                        draft.toString().getBytes(StandardCharsets.UTF_8));
                JSONObject reviewed=draft;
                activity.runOnUiThread(() -> { if(visible.getAsBoolean()) edit(reviewed); });
            } catch(Exception error){show("Okuma tamamlanamadı",safe(error)+" Şifreli taslak korundu.");}
        },"external-draft-parse").start();
    }

    /**
     * Asks the server what happened to a request that may have been sent. A saved answer
     * acknowledges the row. A confirmed not-saved and retired answer retires the request and
     * copies its payload into an editable draft under a replacement id. Any unclear answer throws,
     * and the local row is left as it was.
     */
    private void resolve(String requestId) {
        if (model.session.state().busy) {
            show("İşlem bekliyor", "Önce devam eden işlemi tamamlayın.");
            return;
        }
        new Thread(() -> {
            try {
                model.refreshExternalDraftContext();
                ExternalDraftStore.Binding binding = ExternalDraftBridge.binding(model);
                ExternalDraftStore store = ExternalDraftBridge.store(activity);
                ExternalDraftStore.Record oldRow = store.get(binding, requestId);
                if (oldRow == null) throw new Exception("Bekleyen kayıt bulunamadı.");
                boolean activeRecovery = oldRow.status == ExternalDraftStore.Status.RECOVERY_DRAFT;
                // For a RECOVERY_DRAFT row, the request that is checked and sent to the server is
                // the one named by its replacementId, not the row itself.
                String recoveredRequestId = activeRecovery ? oldRow.replacementId : requestId;
                ExternalDraftStore.Record row = store.get(binding, recoveredRequestId);
                // Only rows that may have reached the server qualify: QUEUED, RETIRING or RETIRED.
                // A DRAFT or ACKNOWLEDGED row is rejected.
                if (row == null || (row.status != ExternalDraftStore.Status.QUEUED &&
                        row.status != ExternalDraftStore.Status.RETIRING &&
                        row.status != ExternalDraftStore.Status.RETIRED)) {
                    throw new Exception("Kurtarılacak bekleyen istek bulunamadı.");
                }

                JSONObject response = model.client.terminalRequest(
                        "external-service-draft/resolve",
                        new JSONObject().put("context", ExternalDraftBridge.context(binding))
                                .put("requestId", recoveredRequestId));
                // The answer must have ok set and contain a saved field before either branch runs.
                if (!response.optBoolean("ok", false) || !response.has("saved"))
                    throw new Exception("Merkez sonucu doğrulanamadı.");

                if (response.getBoolean("saved")) {
                    String serviceId = response.optString("id");
                    long revision = response.optLong("revision", 0);
                    // Acknowledging is allowed only from QUEUED and only with a non-empty id and a
                    // revision of at least 1. For example, revision 0 or a RETIRING row throws
                    // instead.
                    if (row.status != ExternalDraftStore.Status.QUEUED ||
                            serviceId.isEmpty() || revision < 1)
                        throw new Exception("Merkez sonucu uyuşmuyor; kayıt korundu.");
                    store.acknowledge(binding, recoveredRequestId, serviceId, revision);
                    show("Taslak merkezde bulundu",
                            "Kayıt doğrulandı. Stok veya gider oluşturulmadı.");
                    return;
                }

                // Both retired and notSaved must be true before the request is closed locally.
                if (!response.optBoolean("retired", false) ||
                        !response.optBoolean("notSaved", false)) {
                    throw new Exception("İsteğin kapatıldığı doğrulanamadı.");
                }
                if (!binding.matches(ExternalDraftBridge.binding(model)))
                    throw new Exception("Kullanıcı veya bağlantı değişti; kayıt korundu.");
                // A QUEUED row gets a fresh UUID. RETIRING and RETIRED rows reuse their stored
                // replacementId, so resolving again after an interruption targets the same
                // replacement.
                String replacementId = row.status == ExternalDraftStore.Status.QUEUED
                        ? UUID.randomUUID().toString() : row.replacementId;
                JSONObject editable = new JSONObject(new String(row.payload, StandardCharsets.UTF_8))
                        .put("requestId", replacementId);
                // Reverses the mapping that send writes to local metadata: ocrText,
                // originalOcrText, cropOcrText and warnings go back into the _local keys of the
                // editable copy. Empty metadata skips this, and empty strings are not copied.
                if (row.localMetadata.length > 0) {
                    JSONObject extra = new JSONObject(new String(row.localMetadata, StandardCharsets.UTF_8));
                    String ocr = extra.optString("ocrText", "");
                    if (!ocr.isEmpty()) editable.put("_localOcrText", ocr);
                    String original = extra.optString("originalOcrText", "");
                    if (!original.isEmpty()) editable.put("_localOriginalOcrText", original);
                    String selected = extra.optString("cropOcrText", "");
                    if (!selected.isEmpty()) editable.put("_localCropOcrText", selected);
                    if (extra.optJSONArray("warnings") != null)
                        editable.put("_localWarnings", extra.getJSONArray("warnings"));
                }
                store.retireAndCopy(binding, recoveredRequestId, replacementId,
                        editable.toString().getBytes(StandardCharsets.UTF_8), true);
                show("Düzenlenebilir taslak hazır",
                        "Merkez eski isteği kapattı. Yeni taslağı kayıtlı taslaklardan açabilirsiniz.");
            } catch (Exception error) {
                show("Sonuç kontrol edilemedi", safe(error) +
                        " Kayıt telefonda korunuyor; bağlantı sağlandığında tekrar deneyin.");
            }
        }, "external-draft-resolve").start();
    }

    /**
     * Sends a draft in two phases. A DRAFT is built with forSend, must keep its requestId, must
     * pass the server's validate endpoint and a fresh binding check, and is then queued with
     * queueIfUnchanged against its original payload. Once the row is QUEUED, its stored payload is
     * sent and acknowledged. A row that is already QUEUED skips the first phase, so retrying
     * resends the same payload with the same requestId.
     */
    private void send(String requestId){
        if(model.session.state().busy){show("İşlem bekliyor","Önce devam eden işlemi tamamlayın.");return;}
        new Thread(() -> {
            try { model.refreshExternalDraftContext();
                ExternalDraftStore.Binding binding=ExternalDraftBridge.binding(model);
                ExternalDraftStore store=ExternalDraftBridge.store(activity);
                ExternalDraftStore.Record row=store.get(binding,requestId);
                if(row==null) throw new Exception("Taslak bulunamadı.");
                if(row.status==ExternalDraftStore.Status.DRAFT){
                    byte[] originalPayload=row.payload;
                    JSONObject draft=new JSONObject(new String(row.payload,StandardCharsets.UTF_8));
                    JSONObject sendable=ExternalDraftBridge.forSend(model,binding,draft);
                    if(!requestId.equals(sendable.optString("requestId"))) throw new Exception("Taslak kimliği uyuşmuyor.");
                    JSONObject validation=model.client.terminalRequest("external-service-draft/validate",sendable);
                    if(!validation.optBoolean("ok",false)) throw new Exception("Merkez taslağı doğrulamadı; düzenleyip tekrar deneyin.");
                    if(!binding.matches(ExternalDraftBridge.binding(model)))
                        throw new Exception("Kullanıcı veya bağlantı değişti; taslak korunuyor.");
                    // The local OCR texts and warnings are stored beside the queued payload as
                    // metadata. resolve reads them back into a replacement draft. org.json removes
                    // a key put with a null value, so missing warnings leave no warnings entry.
                    JSONObject localText=new JSONObject().put("ocrText",draft.optString("_localOcrText",""))
                        .put("originalOcrText",draft.optString("_localOriginalOcrText",""))
                        .put("cropOcrText",draft.optString("_localCropOcrText",""))
                        .put("warnings",draft.optJSONArray("_localWarnings"));
                    // row becomes the record returned by the queue call, and the status check
                    // below is made on it.
                    row=store.queueIfUnchanged(binding,requestId,originalPayload,
                        sendable.toString().getBytes(StandardCharsets.UTF_8),
                        localText.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any status other than QUEUED at this point stops the send.
                if(row.status!=ExternalDraftStore.Status.QUEUED)
                    throw new Exception("Taslak daha önce gönderilmiş.");
                JSONObject draft=new JSONObject(new String(row.payload,StandardCharsets.UTF_8));
                if(!requestId.equals(draft.optString("requestId")))
                    throw new Exception("Taslak kimliği uyuşmuyor.");
                // Checks the queued payload again before sending; the result itself is not used.
                ExternalDraftBridge.forSend(model,binding,draft);
                JSONObject response=model.client.terminalRequest("external-service-draft",draft);
                String id=response.optString("id"); long revision=response.optLong("revision",0);
                // Acknowledging requires ok, a non-empty id and a revision of at least 1.
                // Otherwise the row stays QUEUED and can be retried or resolved.
                if(!response.optBoolean("ok")||id.isEmpty()||revision<1)
                    throw new Exception("Merkez yanıtı doğrulanamadı.");
                store.acknowledge(binding,requestId,id,revision);
                show("Taslak merkeze kaydedildi","İş emri taslağı merkeze aktarıldı. Stok veya gider oluşturulmadı.");
            } catch(Exception error){
                // Nothing is retried automatically. The message tells the user to press send again
                // from the saved drafts.
                show("Taslak gönderilemedi",safe(error)+" Taslak telefonda korunuyor. Bağlantı gelince kayıtlı taslaklardan Gönder'e tekrar basın; otomatik gönderilmez.");
            }
        },"external-draft-send").start();
    }

    /**
     * Shows a long toast from any thread. Unlike show, it does not check visible.
     */
    private void message(String text) {
        activity.runOnUiThread(() -> Toast.makeText(activity,text,Toast.LENGTH_LONG).show());
    }

    /**
     * Shows a one-button dialog from any thread. It is dropped when visible returns false at the
     * time it runs.
     */
    private void show(String title,String text){
        activity.runOnUiThread(() -> { if(visible.getAsBoolean()) new AlertDialog.Builder(activity)
            .setTitle(title).setMessage(text).setPositiveButton("Tamam",null).show(); });
    }
}
