package com.vellebex.reader;

import androidx.lifecycle.AndroidViewModel;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TerminalViewModel extends AndroidViewModel {
    final ReaderClient client;
    final ReaderSession session;
    JSONObject bootstrap;
    JSONObject form;
    JSONArray results = new JSONArray();
    JSONObject quote;
    volatile String invoiceRecordId = "";
    volatile String invoiceDevice = "";
    volatile JSONObject savedInvoice;

    private void clearInvoiceDraft() {
        for (String key : new String[] {
                "docInvoiceSupplier", "docInvoiceBuyer", "docInvoiceLines", "docInvoiceInitialLines",
                "docInvoiceTotal", "docInvoiceUnread", "docInvoiceCurrency",
                "docInvoiceSourceCurrency", "docCurrencyConfirmed", "docInvoiceIssues"}) {
            form.remove(key);
        }
        // Also drops the form keys listed in INVOICE_DOCUMENT_FIELDS, so no invoice field survives
        // into the next draft.
        for (String[] field : INVOICE_DOCUMENT_FIELDS) form.remove(field[1]);
    }

    boolean isInvoiceDraft() {
        return "externalInvoice".equals(form.optString("docKind"));
    }

    JSONArray invoiceLines() {
        try {
            return new JSONArray(form.optString("docInvoiceLines", "[]"));
        } catch (Exception error) {
            throw new IllegalStateException("Fatura taslağını yeniden okutun.", error);
        }
    }

    void changeInvoiceLine(int index, JSONObject row) {
        try {
            JSONArray lines = invoiceLines();
            // A null row deletes the line at index. A negative index appends, up to 100 lines.
            // Otherwise the line at index is replaced.
            if (row == null) {
                lines.remove(index);
            } else if (index < 0) {
                if (lines.length() >= 100) throw new IOException("En fazla 100 kalem eklenebilir.");
                lines.put(row);
            } else {
                lines.put(index, row);
            }
            put("docInvoiceLines", lines.toString());
            // Any line change invalidates the earlier preview, so it must be requested again.
            quote = null;
            persist();
        } catch (Exception error) {
            session.message(ReaderClient.explain(error));
        }
    }

    boolean receiptMatchesDevice() {
        return !invoiceDevice.isEmpty()
                && invoiceDevice.equals(client.prefs.getString("deviceId", ""));
    }

    boolean mayOpenInvoice() {
        return canScanDocument() && bootstrap.optBoolean("invoiceRecordView");
    }

    void closeSavedInvoice() {
        invoiceRecordId = "";
        invoiceDevice = "";
        savedInvoice = null;
    }

    void openSavedInvoice(String recordId) {
        if (!mayOpenInvoice() || recordId.isEmpty() || session.state().busy) return;
        invoiceRecordId = recordId;
        // Records which pairing the record was opened under, so receiptMatchesDevice can later
        // tell if the device changed since.
        invoiceDevice = client.prefs.getString("deviceId", "");
        savedInvoice = null;
        session.start("Hizmet / İşçilik kaydı getiriliyor…", () -> {
            fetchSavedInvoice(recordId);
            return ready("Hizmet / İşçilik kaydı merkezden okundu.");
        });
    }

    private void fetchSavedInvoice(String recordId) throws Exception {
        String device = client.prefs.getString("deviceId", "");
        JSONObject response = client.terminalRequest("invoice-record",
                new JSONObject().put("recordId", recordId));
        // Checks again after the network call. The server must echo the requested id, the device
        // pairing must be unchanged, and the permission must still be held. Otherwise nothing is
        // shown.
        if (!recordId.equals(response.optString("recordId"))
                || !device.equals(client.prefs.getString("deviceId", ""))
                || !mayOpenInvoice())
            throw new IOException("Fatura erişimi doğrulanamadı.");
        // Stores the response only if the same record is still the one open. If the user closed it
        // or opened another while the request ran, the result is dropped.
        if (recordId.equals(invoiceRecordId)) savedInvoice = response;
    }

    void previewInvoice() {
        if (session.state().busy) return;
        if (hasPending()) {
            session.message("Önce bekleyen işlemin sonucunu kontrol edin.");
            return;
        }
        if (!canScanDocument()) {
            session.message("Fatura aktarımı için yetkili ana terminale bağlanın.");
            return;
        }
        if (!isInvoiceDraft()) {
            session.message("Önce dış servis faturası olarak inceleyin.");
            return;
        }
        // The background task works on a copy of the form taken now. Edits made while it runs
        // cannot change what gets previewed.
        String snapshot = form.toString();
        session.start("Fatura ve kalem toplamları kontrol ediliyor…", () -> {
            quote = invoicePreview(new JSONObject(snapshot));
            return ready("Faturayı kaydetmeden önce doğrulayın.");
        });
    }

    private JSONObject invoicePreview(JSONObject source) throws Exception {
        requireReady();
        if (!client.prefs.getString("deviceId", "").equals(source.optString("docDevice")))
            throw new IOException("Eşleştirme değişti. Evrakı yeniden tarayın.");
        // Only server version 1 of external invoices is accepted. Any other value, including a
        // missing one read as 0, is refused.
        if (bootstrap.optInt("externalInvoiceVersion") != 1)
            throw new IOException("Fatura desteği için merkezi güncelleyin.");
        if ("yes".equals(source.optString("docNeedsParse")))
            throw new IOException("Okunan metin değişti. Alanları yeniden doldurun.");
        String[][] requiredTexts = {{"docDate", "Fatura tarihini girin."},
            {"docInvoiceSupplier", "Faturayı kesen firmayı girin."},
            {"docNo", "Fatura numarasını girin."},
            {"docInvoiceTotal", "Faturadaki KDV dahil toplamı girin."}};
        for (String[] text : requiredTexts) {
            if (source.optString(text[0]).trim().isEmpty())
                throw new IOException(text[1]);
        }
        String currency = source.optString("docInvoiceCurrency", "").trim().toUpperCase(Locale.ROOT);
        String sourceCurrency = source.optString("docInvoiceSourceCurrency", "")
                .trim().toUpperCase(Locale.ROOT);
        // The invoice currency must be TRY after trimming and upper-casing, so " try" passes. A
        // currency read from the document must also be TRY when present.
        if (!"TRY".equals(currency) || (!sourceCurrency.isEmpty() && !"TRY".equals(sourceCurrency)))
            throw new IOException("Evraktaki para birimini kontrol edin. "
                    + "Merkez bu işlemde yalnızca TRY destekliyor.");
        // If no currency was read from the document, the user must confirm TRY explicitly.
        if (sourceCurrency.isEmpty() && !"yes".equals(source.optString("docCurrencyConfirmed")))
            throw new IOException("Evraktaki para biriminin TRY olduğunu doğrulayın.");
        JSONArray lines = new JSONArray(source.optString("docInvoiceLines", "[]"));
        if (lines.length() == 0) throw new IOException("En az bir fatura kalemi ekleyin.");
        for (int index = 0; index < lines.length(); index++) {
            JSONObject line = lines.optJSONObject(index);
            // Every line must be an object with a non-blank vehicleId. The message counts lines
            // from 1.
            if (line == null || line.optString("vehicleId").trim().isEmpty())
                throw new IOException((index + 1) + ". kalem için araç / tesis seçin.");
        }
        JSONObject payload = new JSONObject()
                .put("mode", "document").put("documentKind", "externalInvoice")
                .put("documentId", source.optString("docFingerprint"))
                .put("vehicleId", source.optString("docVehicleId"))
                .put("supplier", source.optString("docInvoiceSupplier"))
                .put("buyer", source.optString("docInvoiceBuyer"))
                .put("date", source.optString("docDate"))
                .put("documentNo", source.optString("docNo"))
                .put("currency", currency)
                .put("total", source.optString("docInvoiceTotal"))
                .put("lines", lines)
                .put("sourceText", source.optString("docOriginalText", ""))
                .put("reviewed", true)
                .put("resetToken", source.optString("resetToken"));
        // field[0] is the payload key and field[1] the form key. Missing form values are sent as
        // "".
        for (String[] field : INVOICE_DOCUMENT_FIELDS) {
            payload.put(field[0], source.optString(field[1], ""));
        }
        return client.terminalRequest("document-preview", payload);
    }

    static String documentUnit(String value) {
        // Lowercases with Turkish rules and strips dots. For example "LT." becomes "lt" and then
        // "litre", and "ÇİFT" becomes "çift" and then "cift". Unknown units come back normalised
        // but otherwise unchanged.
        String unit = value.trim().toLowerCase(Locale.forLanguageTag("tr")).replace(".", "");
        switch (unit) {
            case "ad":
                return "adet";
            case "kilogram":
                return "kg";
            case "gr":
            case "g":
                return "gram";
            case "l":
            case "lt":
            case "ltr":
            case "liter":
                return "litre";
            case "mililitre":
                return "ml";
            case "m":
            case "mt":
                return "metre";
            case "çift":
                return "cift";
            default:
                return unit;
        }
    }

    static String documentQuantity(JSONObject row, String unit) {
        // Uses qty only when its unit normalises to the requested one. Otherwise it falls back to
        // observedQty under the same test. It returns "" when neither matches or both are null.
        if (!row.isNull("qty") && documentUnit(row.optString("unit")).equals(documentUnit(unit)))
            return row.optString("qty");
        if (!row.isNull("observedQty")
                && documentUnit(row.optString("observedUnit")).equals(documentUnit(unit))) {
            return row.optString("observedQty");
        }
        return "";
    }

    private static JSONArray documentGroups(JSONObject source) throws Exception {
        JSONArray groups = new JSONArray(source.optString("docGroups", "[]"));
        // An index of -1, or one past the end, returns the stored groups untouched. A non-numeric
        // index throws, and the wrapper below turns that into an empty list.
        int index = Integer.parseInt(source.optString("docGroupIndex", "-1"));
        if (index >= 0 && index < groups.length()) {
            // Write the fields currently shown in the form back into the selected group.
            JSONObject group = groups.getJSONObject(index);
            for (String[] map : new String[][] {
                    {"vehicleId", "docVehicleId"}, {"date", "docDate"}, {"endDate", "docEndDate"},
                    {"km", "docKm"}, {"hours", "docHours"}, {"time", "docTime"},
                    {"assignedTo", "docAssignedTo"}, {"title", "docTitle"},
                    {"description", "docDescription"}}) {
                group.put(map[0], source.optString(map[1]));
            }
            group.put("rows", new JSONArray(source.optString("docRows", "[]")))
                    .put("reviewed", "yes".equals(source.optString("docGroupReviewed")));
        }
        return groups;
    }

    JSONArray documentGroups() {
        try {
            return documentGroups(form);
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    void loadDocumentGroup(int index) {
        try {
            JSONArray groups = new JSONArray(form.optString("docGroups", "[]"));
            JSONObject group = groups.getJSONObject(index);
            // The draft-wide review mark is read before the group fields are written and put back
            // afterwards. Loading a group therefore leaves it as it was.
            String reviewHash = form.optString("docReviewed");
            put("docGroupIndex", String.valueOf(index));
            for (String[] map : new String[][] {
                    {"vehicleId", "docVehicleId"}, {"date", "docDate"}, {"endDate", "docEndDate"},
                    {"km", "docKm"}, {"hours", "docHours"}, {"time", "docTime"},
                    {"assignedTo", "docAssignedTo"}, {"title", "docTitle"},
                    {"description", "docDescription"}}) {
                put(map[1], group.isNull(map[0]) ? "" : group.optString(map[0]));
            }
            put("docRows", group.optJSONArray("rows") != null
                    ? group.getJSONArray("rows").toString() : "[]");
            put("docGroupWarnings", group.optJSONArray("warnings") == null
                    ? "" : group.getJSONArray("warnings").join("\n"));
            put("docReplaceIndex", "-1");
            put("docGroupReviewed", group.optBoolean("reviewed") ? "yes" : "");
            put("docReviewed", reviewHash);
            // Search results belong to the previous group and are dropped.
            results = new JSONArray();
        } catch (Exception error) {
            session.message("Tarih grubu açılamadı.");
        }
    }

    void selectDocumentGroup(int index) {
        if (session.state().busy || hasPending()) return;
        // Writes the shown group's edits back before switching, otherwise they would be lost.
        put("docGroups", documentGroups().toString());
        loadDocumentGroup(index);
        session.message("Seçilen günün bilgileri gösteriliyor.");
    }

    void addDocumentGroup() {
        if (session.state().busy || hasPending()) return;
        try {
            JSONArray groups = documentGroups();
            // At most 20 groups. The new one starts with an empty date and no rows, and becomes
            // the shown group.
            if (groups.length() >= 20) {
                session.message("En fazla 20 gün ekleyin.");
                return;
            }
            groups.put(new JSONObject()
                    .put("vehicleId", form.optString("docVehicleId")).put("date", "")
                    .put("title", "Evraktan araç iş emri").put("rows", new JSONArray()));
            put("docGroups", groups.toString());
            put("docReviewed", "");
            loadDocumentGroup(groups.length() - 1);
            session.message("Yeni gün eklendi; evraktaki tarihi girin.");
        } catch (Exception error) {
            session.message("Gün eklenemedi.");
        }
    }

    void removeDocumentGroup() {
        if (session.state().busy || hasPending()) return;
        JSONArray groups = documentGroups();
        if (groups.length() <= 1) {
            session.message("En az bir gün kalmalı.");
            return;
        }
        // Removes the group currently shown. At least one group always remains, and the first is
        // shown afterwards.
        groups.remove(Integer.parseInt(form.optString("docGroupIndex", "0")));
        put("docGroups", groups.toString());
        put("docReviewed", "");
        loadDocumentGroup(0);
        session.message("Gün taslaktan kaldırıldı; stok değişmedi.");
    }

    void moveDocumentRow(int rowIndex, int targetIndex) {
        if (session.state().busy || hasPending()) return;
        try {
            // documentGroups() first writes the shown rows back, so rowIndex refers to the rows as
            // displayed.
            JSONArray groups = documentGroups();
            int sourceIndex = Integer.parseInt(form.optString("docGroupIndex", "0"));
            if (targetIndex == sourceIndex || targetIndex < 0 || targetIndex >= groups.length()) return;
            JSONArray sourceRows = groups.getJSONObject(sourceIndex).getJSONArray("rows");
            JSONObject row = sourceRows.getJSONObject(rowIndex);
            sourceRows.remove(rowIndex);
            // A moved row loses its confirmation, and both groups and the whole draft lose their
            // review marks, so both must be checked again.
            row.put("confirmed", false);
            JSONObject target = groups.getJSONObject(targetIndex);
            JSONArray targetRows = target.optJSONArray("rows");
            if (targetRows == null) {
                targetRows = new JSONArray();
                target.put("rows", targetRows);
            }
            targetRows.put(row);
            groups.getJSONObject(sourceIndex).put("reviewed", false);
            target.put("reviewed", false);
            put("docGroups", groups.toString());
            put("docReviewed", "");
            // Reloads the source group so the form shows its remaining rows.
            loadDocumentGroup(sourceIndex);
            session.message("Malzeme seçilen güne taşındı. İki günü yeniden kontrol edin.");
        } catch (Exception error) {
            session.message("Malzeme taşınamadı.");
        }
    }

    private static Object documentMeter(JSONObject form, String field) throws Exception {
        // Blank or null gives JSON null. A comma counts as the decimal mark, so "12,5" reads as
        // 12.5. NaN, infinities and negatives are rejected, while 0 is allowed.
        String raw = form.isNull(field) ? "" : form.optString(field).trim();
        if (raw.isEmpty()) return JSONObject.NULL;
        double value = Double.parseDouble(raw.replace(',', '.'));
        if (!Double.isFinite(value) || value < 0)
            throw new IOException("KM / motor saati sıfır veya pozitif olmalı.");
        return value;
    }

    JSONArray documentRows() {
        try {
            return new JSONArray(form.optString("docRows", "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    void saveDocumentRow(int editIndex, JSONObject row) {
        if (session.state().busy || hasPending() || !canScanDocument()) return;
        try {
            JSONArray rows = documentRows();
            // A negative editIndex appends, up to 40 rows. Any change clears the review mark and
            // the preview.
            if (editIndex < 0) {
                if (rows.length() >= 40) {
                    session.message("En fazla 40 satır ekleyin.");
                    return;
                }
                rows.put(row);
            } else {
                rows.put(editIndex, row);
            }
            put("docRows", rows.toString());
            put("docReplaceIndex", "-1");
            put("docReviewed", "");
            quote = null;
            session.message("Malzeme satırı güncellendi.");
        } catch (Exception error) {
            session.message("Malzeme satırını kontrol edin.");
        }
    }

    void removeDocumentRow(int rowIndex) {
        if (session.state().busy || hasPending()) return;
        JSONArray rows = documentRows();
        rows.remove(rowIndex);
        put("docReplaceIndex", "-1");
        results = new JSONArray();
        put("docRows", rows.toString());
        put("docReviewed", "");
        quote = null;
        session.message("Satır taslaktan çıkarıldı. Stok değişmedi.");
    }

    void searchDocumentProduct() {
        if (session.state().busy || hasPending() || !canScanDocument()) return;
        // The query is captured before the background task starts.
        String query = form.optString("docSearch"), locationId = form.optString("locationId");
        session.start("Malzeme aranıyor…", () -> {
            requireReady();
            results = client.terminalRequest("products?mode=document&q=" + enc(query), null)
                    .optJSONArray("products");
            if (results == null) results = new JSONArray();
            return ready(results.length() + " sonuç. Eklenecek malzemeyi seçin.");
        });
    }

    JSONObject documentPaperSnapshot() {
        try {
            JSONArray vehicles = bootstrap.optJSONArray("vehicles");
            JSONObject vehicle = find(vehicles, form.optString("docVehicleId"));
            // Vehicles with a plant, quarry or scale icon are printed as facilities.
            boolean facility = vehicle != null && Arrays.asList("plant", "quarry", "scale")
                    .contains(vehicle.optString("icon"));
            JSONObject paperForm = new JSONObject();
            for (String key : new String[] {"docVehicleId", "docDate", "docTime",
                    "docAssignedTo", "docKm", "docHours", "docEndDate", "docTitle", "docNo",
                    "docDescription", "docGroupWarnings", "docWarnings", "docUnassigned"}) {
                paperForm.put(key, form.optString(key));
            }
            return new JSONObject().put("form", paperForm).put("rows", documentRows())
                    .put("vehicle", vehicle == null ? new JSONObject() : vehicle)
                    .put("locations", bootstrap.optJSONArray("locations"))
                    .put("company", bootstrap.optString("company", "OBLAFEN"))
                    .put("index", form.optInt("docGroupIndex", 0) + 1)
                    .put("count", documentGroups().length())
                    .put("facility", facility);
        } catch (Exception error) {
            // Any failure yields an empty snapshot instead of an exception.
            return new JSONObject();
        }
    }

    boolean confirmDocumentPaper() {
        if (session.state().busy || hasPending() || !canScanDocument()) return false;
        try {
            JSONArray rows = documentRows();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject line = rows.getJSONObject(index);
                // Each row needs a product, a location and a finite quantity above 0. The message
                // counts rows from 1.
                if (line.optString("productId").isEmpty()
                        || line.optString("locationId").isEmpty()
                        || line.isNull("qty")
                        || !Double.isFinite(line.optDouble("qty"))
                        || line.optDouble("qty") <= 0)
                    throw new IOException((index + 1) + ". malzemenin kartını, deposunu ve miktarını düzeltin.");
            }
            if (form.optString("docVehicleId").isEmpty()
                    || DocumentDates.parse(form.optString("docDate")) == null
                    || form.optString("docTitle").isEmpty())
                throw new IOException("Plaka, tarih ve konu alanlarını tamamlayın.");
            for (int index = 0; index < rows.length(); index++) rows.getJSONObject(index).put("confirmed", true);
            put("docRows", rows.toString());
            // Marked before documentGroups() so the write-back saves the shown group as reviewed.
            put("docGroupReviewed", "yes");
            JSONArray groups = documentGroups();
            put("docGroups", groups.toString());
            // Moves to the first group still unreviewed and returns false. Only when every group
            // is reviewed is the whole draft marked and true returned.
            for (int index = 0; index < groups.length(); index++) {
                if (!groups.getJSONObject(index).optBoolean("reviewed")) {
                    loadDocumentGroup(index);
                    persist();
                    session.message("Sıradaki iş emri kağıdını da inceleyin.");
                    return false;
                }
            }
            put("docReviewed", "yes");
            persist();
            return true;
        } catch (Exception error) {
            session.message(error.getMessage());
            return false;
        }
    }

}
