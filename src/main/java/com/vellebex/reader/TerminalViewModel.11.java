package com.vellebex.reader;

import androidx.lifecycle.AndroidViewModel;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TerminalViewModel extends AndroidViewModel {
    JSONObject bootstrap;
    JSONObject quote;
    JSONObject selected;
    JSONArray results = new JSONArray();
    private volatile boolean nextVehicleScan = false;
    final ReaderClient client;
    JSONObject form;
    final ReaderSession session;

    void startNextSize() {
        if (!canAddNextSize()) return;
        JSONObject template = nextSizeTemplate();
        discardThen(() -> {
            try {
                // The template is applied first. The quick-shoe check below then reads the values
                // it wrote.
                StockSizeTemplate.apply(template, form);
                put("manualBarcodeEntry", "yes");
                if (clothingStockLocation(form.optString("locationId")) &&
                        "shoe".equals(form.optString("newSizeType")))
                    prepareQuickShoe();
                persist();
            } catch (Exception error) {
                session.message(ReaderClient.explain(error));
            }
        }, clothingStockLocation(form.optString("locationId")) && "shoe".equals(template.optString("sizeType"))
                ? "Yeni ayakkabı kartı hazır. Yeni barkodu, numara ve miktarı girin."
                : "Yeni numara / beden için ayrı barkod, beden ve miktar girin. Önceki kayıt korunur.");
    }

    void startNew() {
        if (session.state().busy || hasPending() || legacyPending() || !canCreateStockCard()) return;
        if (form.optString("locationId").isEmpty()) {
            session.message("Önce giriş yapılacak depo / rafı seçin.");
            return;
        }
        // Read before discardThen, so the barcode used is the one available at this moment.
        String barcode = candidateBarcode();
        discardThen(() -> {
            put("newBarcode", barcode);
            put("newProduct", "yes");
        }, "Malzeme bilgilerini ve giriş miktarını yazın. Kart ve stok girişi onayınızla birlikte kaydedilir.");
    }

    void scannedNewBarcode(String barcode) {
        if (session.state().busy || hasPending() || legacyPending() || !creating() || !canCreateStockCard()) return;
        // A null barcode means the scan was cancelled. The card being entered stays as it is.
        if (barcode == null) {
            session.message("Barkod okutma iptal edildi. Yeni kart bilgileri korunuyor.");
            return;
        }
        // Any earlier quote is dropped because it was built for a different barcode.
        put("newBarcode", barcode.trim()); quote = null;
        session.start("Okutulan barkod bilgisayara aktarılıyor…", () -> {
            requireReady();
            syncNewCardScan(new JSONObject(form.toString()));
            return ready("Barkod bilgisayarın hızlı işlem ekranına aktarıldı. Numara / beden ve miktarı kontrol edin.");
        });
    }

    /**
     * Each scan is written to the phone with a blocking commit before the request goes out. If the
     * write fails, an IOException stops the call and no request is sent.
     */
    private void syncNewCardScan(JSONObject source) throws Exception {
        String barcode = source.optString("newBarcode").trim();
        String locationId = source.optString("locationId");
        if (barcode.isEmpty()) throw new IOException("Yeni barkodu okutun veya yazın.");
        if (locationId.isEmpty()) throw new IOException("Önce giriş yapılacak depo / rafı seçin.");
        // A new location/barcode pair retires the old scan and gets a fresh scan id.
        String scanKey = locationId + "\n" + barcode;
        // A new scan id is created only when there is none yet or the location/barcode pair
        // differs, so rescanning the same pair keeps the same id.
        if (form.optString("scanId").isEmpty() || !scanKey.equals(form.optString("newScanKey"))) {
            retireCurrentScan();
            form.put("scanId", UUID.randomUUID().toString()).put("newScanKey", scanKey);
            // commit() returns false when the write fails. The new scan id must be stored before
            // the request that carries it is sent.
            if (!client.prefs.edit().putString("terminalForm", form.toString()).commit())
                throw new IOException("Okutma telefona kaydedilemedi. Tekrar deneyin.");
        }
        // The caller passes a copy of the form, so the scan id and key are copied onto it. The
        // request below then carries the id that was just stored.
        source.put("scanId", form.optString("scanId")).put("newScanKey", scanKey);
        if (!client.prefs.edit().putString("terminalForm", form.toString()).commit())
            throw new IOException("Okutma telefona kaydedilemedi. Tekrar deneyin.");
        client.terminalRequest("products?location=" + enc(locationId) + "&q=" + enc(barcode)
                + "&barcode=1&mode=in&resetToken=" + enc(source.optString("resetToken"))
                + "&scanId=" + enc(source.optString("scanId")), null);
    }

    void cancelNew() {
        discardThen(() -> {}, "Yeni kart kaydedilmedi. Barkodu yeniden okutabilir veya malzeme arayabilirsiniz.");
    }

    void prepareStockInPrice() {
        if (selected == null || !"in".equals(mode()) || creating()) return;
        try { if (StockInPricing.bind(form, selected)) persist(); }
        catch (Exception error) { session.message(ReaderClient.explain(error)); }
    }

    void select(JSONObject selected) {
        if (session.state().busy || hasPending() || legacyPending()) return;
        // An automatic source is cleared so it is resolved again for the new material.
        if (automaticSource()) put("vehicleSource", "");
        if ("employee".equals(mode())) {
            try {
                // In employee mode the product is handed to the employee flow, and selected is not
                // changed.
                selectEmployeeProduct(selected);
                quote = null; results = new JSONArray();
                session.message("Beden ve miktarı kontrol edip Onayla ve iş emrine ekle düğmesine dokunun.");
            } catch (Exception error) {
                session.message(ReaderClient.explain(error));
            }
            return;
        }
        this.selected = selected; quote = null; results = new JSONArray();
        // The quantity, assigned barcode and barcode price belong to the previous material, so
        // they are reset.
        put("qty", ""); put("assignedBarcode", ""); clearBarcodePrice();
        session.message("barcode".equals(mode())
                ? "Yeni barkodu okutun veya yazın."
                : "Miktarı girin ve bilgileri kontrol edin.");
    }

    void scannedBarcode(String barcode) {
        if (session.state().busy || hasPending()) return;
        if (barcode == null) {
            session.message("Barkod okutma iptal edildi. Seçili malzeme korunuyor.");
            return;
        }
        if ("barcode".equals(mode()) && selected != null) {
            // The barcode is only stored here. It is checked later by previewBarcode.
            put("assignedBarcode", barcode.trim()); quote = null;
            session.message("Yeni barkod okundu. Barkodu kontrol et ile devam edin.");
        } else {
            session.message("Önce barkod tanımlanacak malzemeyi seçin.");
        }
    }
    private void clearBarcodePrice() {
        try { BarcodeCardInput.clear(form); persist(); } catch (Exception error) {
            session.message(ReaderClient.explain(error)); }
    }
    void prepareBarcodeCard() {
        if (selected == null || !"barcode".equals(mode())) return;
        try { if (BarcodeCardInput.bind(form, selected)) persist(); }
        catch (Exception error) { session.message(ReaderClient.explain(error)); }
    }
    void barcodeDepot(String depotId) {
        discardThen(() -> put("locationId", depotId),
                "Depo seçildi. Mevcut malzemeyi adıyla bulun.");
    }
    void previewBarcode() {
        if (session.state().busy || hasPending() || legacyPending() || selected == null || !"barcode".equals(mode())) return;
        // These snapshots are compared again after the response. Edits made while the request was
        // running make the preview fail, so no quote is kept.
        String snapshot = form.toString(), productSnapshot = selected.toString();
        // Cleared first so a stale quote cannot be approved while the new check is running.
        quote = null;
        session.start("Barkod ve fiyat bilgileri kontrol ediliyor…", () -> {
            requireReady();
            JSONObject request = BarcodeCardInput.request(
                    new JSONObject(snapshot), new JSONObject(productSnapshot), bootstrap);
            JSONObject response = client.terminalRequest("preview", request);
            BarcodeCardInput.verify(request, response.optJSONObject("summary"));
            JSONObject current = selected;
            if (!snapshot.equals(form.toString()) || current == null ||
                    !productSnapshot.equals(current.toString()))
                throw new IOException("Seçim değişti. Bilgileri yeniden kontrol edin.");
            quote = response;
            return ready("Değişiklikleri kontrol edip kaydedin. Stok ve geçmiş çıkışlar değişmez.");
        });
    }
    void previewDelete() {
        if (session.state().busy) return;
        // The id is read now. A later change of selection does not retarget the delete preview.
        JSONObject current = selected;
        if (current == null) return;
        String id = current.optString("id");
        session.start("Malzemenin stok ve geçmişi kontrol ediliyor…", () -> {
            requireReady();
            quote = client.terminalRequest("preview", new JSONObject()
                    .put("scanId", form.optString("scanId"))
                    .put("resetToken", form.optString("resetToken")).put("mode", "delete")
                    .put("productId", id));
            return ready("Silinecek malzemeyi kontrol edin. Son onayınıza kadar değişiklik yapılmaz.");
        });
    }

    private JSONObject prepareQuote(String formSnapshot, JSONObject selectedSnapshot) throws Exception {
        requireReady();
        JSONObject source = new JSONObject(formSnapshot);
        boolean newProduct = "yes".equals(source.optString("newProduct")) &&
                "in".equals(source.optString("mode"));
        // A card started from a clothing preset is rejected if the location changed since then, or
        // if the location is no longer a clothing location or the card is no longer allowed.
        if (newProduct && !source.optString("clothingPresetLocation").isEmpty() &&
                (!canCreateStockCard() || !source.optString("clothingPresetLocation")
                        .equals(source.optString("locationId")) ||
                        !clothingStockLocation(source.optString("locationId"))))
            throw new IOException("Giysi deposu seçimi değişti. Depoyu seçip kısayoldan yeniden başlayın.");
        // After this check, selectedSnapshot can be null only for a new product. New products
        // exist only in "in" mode, so the vehicle, tire and productId branches below can
        // dereference it.
        if (selectedSnapshot == null && !newProduct)
            throw new IOException("Önce malzeme seçin.");
        if (!source.optString("supplyKind").isEmpty() &&
                (selectedSnapshot == null || !source.optString("supplyKind").equals(
                        selectedSnapshot.optString("supplyKind"))))
            throw new IOException("Bu barkod seçili Yakıt / AdBlue işlemine ait değil. Doğru malzemeyi okutun.");
        String quantityText = source.optString("qty").trim();
        // Accepts digits with at most one decimal part of 1 to 6 digits, using a dot or a comma.
        // For example, "1,5" becomes 1.5, while "-1", ".5", "1e3" and "1,1234567" are rejected.
        // "0" passes this check.
        if (!quantityText.matches("[0-9]+([.,][0-9]{1,6})?"))
            throw new IOException("Geçerli miktar yazın. Örnek: 1 veya 1,5");
        JSONObject request = new JSONObject()
                .put("mode", source.getString("mode"))
                .put("locationId", source.optString("locationId"))
                .put("qty", Double.parseDouble(quantityText.replace(',', '.')))
                .put("note", source.optString("note"));
        if (newProduct) {
            if (source.optString("newBarcode").trim().isEmpty()) throw new IOException(
                    "Yeni barkodu okutun veya yazın. Barkod boşken stok girişi kaydedilemez.");
            String productName = source.optString("newName").trim();
            String unit = source.optString("newUnitChoice");
            if ("other".equals(unit)) unit = source.optString("newUnit").trim();
            if (productName.isEmpty()) throw new IOException("Malzeme adını yazın.");
            if (unit.isEmpty()) throw new IOException(
                    "Birim seçin; Diğer seçtiyseniz birim adını yazın.");
            if (source.optString("newStructureGroup").isEmpty()) throw new IOException(
                    "Alt yapı, üst yapı veya diğer seçimini yapın.");
            String unitPriceText = source.optString("newUnitPrice").trim();
            // An empty unit price is sent as 0 and is not rejected.
            if (unitPriceText.isEmpty()) unitPriceText = "0";
            if (!unitPriceText.matches("[0-9]+([.,][0-9]{1,6})?"))
                throw new IOException("Birim fiyatını 150 veya 150,50 gibi yazın.");
            request.put("newProduct", new JSONObject()
                    .put("barcode", source.optString("newBarcode"))
                    .put("name", productName).put("unit", unit)
                    .put("garmentType", MaterialSizing.personal(source.optString("newItemKind")) ?
                            source.optString("newGarmentType") : "")
                    .put("itemKind", source.optString("newItemKind", "general"))
                    .put("size", MaterialSizing.value(source.optString("newItemKind"),
                            source.optString("newSizeType"), source.optString("newSize")))
                    .put("sizeType", MaterialSizing.type(source.optString("newItemKind"),
                            source.optString("newSizeType")))
                    .put("structureGroup", MaterialSizing.personal(source.optString("newItemKind")) ?
                            "ust" : source.optString("newStructureGroup"))
                    .put("category", source.optString("newCategory"))
                    .put("unitPrice", Double.parseDouble(unitPriceText.replace(',', '.'))));
            // Under VAT version 1, the gross price worked out from the VAT input replaces the
            // plain unitPrice. An older server gets no VAT fields, so any VAT choice is refused
            // instead of being dropped without notice.
            if (bootstrap.optInt("materialVatVersion") == 1) {
                JSONObject vat = MaterialVat.input(source, "new", unitPriceText, true);
                request.getJSONObject("newProduct").put("vatInput", vat)
                        .put("unitPrice", MaterialVat.gross(vat).doubleValue());
            } else if (!source.optString("newVatRate").isEmpty() ||
                    "excluded".equals(source.optString("newVatMode"))) {
                throw new IOException("KDV seçimi için ana OBLAFEN'i güncelleyin.");
            }
        } else {
            request.put("productId", selectedSnapshot.getString("id"));
        }
        // A stock-in price applies only to an existing card in "in" mode. Only the listed keys
        // that are present are copied into the request.
        JSONObject stockInPrice = newProduct || !"in".equals(source.optString("mode")) ? null :
                StockInPricing.request(source, selectedSnapshot,
                        bootstrap.optInt("stockInPricingVersion"),
                        bootstrap.optInt("materialVatVersion"));
        if (stockInPrice != null)
            for (String key : new String[]{"stockInPricingVersion", "stockInUnitPrice",
                    "updateCardPrice", "stockInVatInput"})
                if (stockInPrice.has(key)) request.put(key, stockInPrice.get(key));
        if ("transfer".equals(source.optString("mode")))
            request.put("targetLocationId", source.optString("targetLocationId"));
        if ("vehicle".equals(source.optString("mode"))) {
            if (automaticSource()) {
                String sourceId = effectiveVehicleSourceId(source, selectedSnapshot);
                if (sourceId.isEmpty()) throw new IOException("Stok bulunan yetkili çıkış deposunu seçin.");
                // The resolved source replaces the form's locationId, and the server is told not
                // to pick its own source.
                request.put("autoSource", false).put("locationId", sourceId);
            }
            request.put("vehicleId", source.optString("vehicleId"));
            if (source.optBoolean("periodicLubrication"))
                request.put("periodicLubrication", true);
            if (!source.optString("supplyKind").isEmpty()) request.put("supplyKind",
                    source.optString("supplyKind"));
            if ("adblue".equals(selectedSnapshot.optString("supplyKind")) &&
                    source.optString("vehicleId").equals(source.optString("meterVehicleId")) &&
                    (!source.optString("meterKm").isEmpty() || !source.optString("meterHours").isEmpty())) {
                if (bootstrap.optInt("supplyMeterVersion") != 1)
                    throw new IOException("AdBlue sayaçlarını kaydetmek için ana programı güncelleyin. Bilgileriniz korundu.");
                JSONObject values = TerminalMeters.supplyRequirements(
                        find(bootstrap.optJSONArray("vehicles"), source.optString("vehicleId")), null, "adblue");
                if (values == null) throw new IOException("Araç sayaç bilgilerini yenileyin.");
                values = TerminalMeters.values(values, source.optString("meterKm"),
                        source.optString("meterHours"));
                for (String key : new String[]{"km", "hours"})
                    if (values.has(key)) request.put(key, values.get(key));
            }
            if (!source.optString("resumeWorkOrderId").isEmpty())
                request.put("resumeWorkOrderId", source.optString("resumeWorkOrderId"));
            if (automaticVehicleOrder()) request.put("autoWorkOrder", true);
            else request.put("workOrderId", source.optString("workOrderId"));
        }
        if ("employee".equals(source.optString("mode"))) {
            String order = source.optString("employeeOrderId");
            if (source.optString("employeeId").isEmpty() || order.isEmpty())
                throw new IOException("Personel ve iş emri seçin.");
            request.put("employeeFlowId", source.optString("employeeFlowId"))
                    .put("employeeId", source.optString("employeeId"))
                    .put("employeeOrderId", "__new__".equals(order) ? "" : order)
                    .put("newEmployeeOrder", "__new__".equals(order));
        }
        if ("in".equals(source.optString("mode")) &&
                tireStockLocation(source.optString("locationId"))) {
            // A new card takes the chosen tire condition as its own. An existing card is checked
            // against its stored category.
            String condition = source.optString("stockInTire"), currentCondition = newProduct ? condition :
                    selectedSnapshot.optString("category", "").trim();
            if (newProduct && !Arrays.asList("Sıfır lastik", "Kaplama", "Tamirli").contains(condition))
                throw new IOException("Yeni lastik kartı için lastik durumunu seçin.");
            // Turkish lowercasing maps "I" to "ı" and "İ" to "i", so conditions typed in either
            // case compare equal.
            Locale tr = Locale.forLanguageTag("tr");
            if (!newProduct && !condition.isEmpty() && !condition.toLowerCase(tr).equals(
                    currentCondition.toLowerCase(tr)))
                throw new IOException("Bu barkod seçilen lastik durumuna ait değil. Durumu düzeltin veya doğru barkodu okutun.");
            if (newProduct) request.getJSONObject("newProduct").put("category", condition);
            request.put("expectedTireCondition", currentCondition);
        }
        // Runs only after all local checks pass, so a scan id is assigned only for a request that
        // will actually be sent. It also puts the scanId onto source, which the next line reads.
        if (newProduct) syncNewCardScan(source);
        request.put("scanId", source.optString("scanId"))
                .put("resetToken", source.optString("resetToken"));
        JSONObject response = client.terminalRequest("preview", request);
        // When the source was chosen automatically, the preview is checked against the depot that
        // was sent.
        if ("vehicle".equals(source.optString("mode")) && automaticSource())
            verifyVehicleSource(request, response);
        if (request.has("expectedTireCondition")) {
            JSONObject summary = response.optJSONObject("summary");
            // Unlike the local check, the server's tireCondition must match exactly, including
            // case.
            if (summary == null || !summary.has("tireCondition") ||
                    !request.getString("expectedTireCondition").equals(summary.getString("tireCondition")))
                throw new IOException("Merkez lastik durumunu doğrulamadı. Stok girişi kaydedilmedi.");
        }
        if (stockInPrice != null) StockInPricing.verify(stockInPrice, response);
        if (newProduct && request.getJSONObject("newProduct").has("vatInput")) {
            JSONObject summary = response.optJSONObject("summary");
            if (summary == null || summary.optInt("materialVatVersion") != 1)
                throw new IOException("Yeni kartın KDV hesabı doğrulanamadı. Ana programı güncelleyin; kayıt yapılmadı.");
            JSONObject requested = request.getJSONObject("newProduct").getJSONObject("vatInput");
            MaterialVat.verify(requested, summary.optJSONObject("vatInput"),
                    summary.optJSONObject("materialVat"), quantityText);
        }
        return response;
    }
    void preview() {
        if (session.state().busy) return;
        // The form is copied as text here, before the background task starts, so later edits do
        // not change the request. selected is captured only as a reference.
        String formSnapshot = form.toString();
        JSONObject selectedSnapshot = selected;
        session.start("Stok ve kayıt bilgileri kontrol ediliyor…", () -> {
            quote = prepareQuote(formSnapshot, selectedSnapshot);
            persist();
            return ready("Bilgileri kontrol edin. Kaydı onayla düğmesiyle stok hareketi oluşur.");
        });
    }
    void approveVehicle() {
        if (session.state().busy || hasPending() || !vehicleQuick()) return;
        if (!vehicleReady()) {
            session.message("Seçili iş emri veya depo artık kullanılamıyor. Araç / depo değiştir ile kontrol edin.");
            return;
        }
        if (automaticSource() && selectedAutomaticVehicleSource() == null) {
            session.message("Stok bulunan yetkili çıkış deposunu seçin.");
            return;
        }
        String formSnapshot = form.toString();
        JSONObject selectedSnapshot = selected;
        // Reset before starting, ahead of the combined preview-and-send below.
        nextVehicleScan = false;
        session.start("Malzeme kontrol ediliyor ve kaydediliyor…", () -> {
            // The quote and the form snapshot it was built from are stored as pending before
            // sending. This pairs the sent data with the checked data.
            storePending(prepareQuote(formSnapshot, selectedSnapshot), new JSONObject(formSnapshot));
            return sendPending();
        });
    }
}
