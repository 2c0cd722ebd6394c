/*
 * Keeps the barcode-card fields of a UI JSON object and turns them into a checked request and
 * reply pair. bind clears the card fields and fills them from a newly chosen product. request
 * reads a snapshot of those fields and builds the outgoing JSON, adding a price and VAT block
 * through MaterialVat only when a price edit was chosen and the routes allow it. verify takes the
 * request object returned by request, together with the reply to it, and throws IOException on any
 * mismatch.
 */
package com.vellebex.reader;

import java.io.IOException;
import java.math.BigDecimal;

import org.json.JSONObject;

final class BarcodeCardInput {
    /**
     * These are the fields reset by clear; assignedBarcode is not among them and is set separately
     * by bind.
     */
    static final String[] KEYS = {
            "barcodePriceProduct", "barcodePriceEdit", "barcodeUnitPrice",
            "barcodeVatMode", "barcodeVatRate", "barcodeVatRateChoice"
    };

    static void clear(JSONObject ui) throws Exception {
        for (String key : KEYS) ui.put(key, "");
    }

    /** Starts a new card binding; the same product preserves live operator edits. */
    static boolean bind(JSONObject ui, JSONObject product) throws Exception {
        // Returns false and leaves ui untouched when the product is null or has the same id as the
        // bound one, so edits in progress survive. A product with no id also matches an empty
        // bound id, so nothing is bound in that case.
        if (product == null || product.optString("id").equals(ui.optString("barcodePriceProduct")))
            return false;
        clear(ui);
        ui.put("barcodePriceProduct", product.getString("id"))
                .put("assignedBarcode", product.optString("barcode"));
        // Prices are normalised through BigDecimal: 12.500 becomes "12.5", and 100.00 becomes
        // "100" because toPlainString expands the 1E+2 form that stripTrailingZeros produces.
        ui.put("barcodeUnitPrice", product.has("unitPrice") && !product.isNull("unitPrice")
                ? new BigDecimal(product.get("unitPrice").toString()).stripTrailingZeros()
                .toPlainString() : "");
        ui.put("barcodeVatMode", "included")
                .put("barcodeVatRate", product.has("vatRate") && !product.isNull("vatRate")
                ? new BigDecimal(product.get("vatRate").toString()).stripTrailingZeros()
                .toPlainString() : "");
        return true;
    }

    static JSONObject request(JSONObject snapshot, JSONObject product, JSONObject routes)
            throws Exception {
        if (product == null) throw new IOException("Önce mevcut malzemeyi seçin.");
        String barcode = snapshot.optString("assignedBarcode").trim();
        // After trimming, the barcode must be 1 to 80 printable ASCII characters (0x20 to 0x7E);
        // "ABC 123" passes, while a tab or a non-ASCII letter fails.
        if (!barcode.matches("[\\x20-\\x7e]{1,80}"))
            throw new IOException("Barkod 1–80 görünür karakter olmalı.");
        JSONObject request = new JSONObject().put("mode", "barcode")
                .put("productId", product.getString("id")).put("barcode", barcode)
                .put("scanId", snapshot.optString("scanId"))
                .put("resetToken", snapshot.optString("resetToken"));
        // A price edit is sent only when the snapshot says "yes" and the routes report card
        // version 1 with edit permission; otherwise this throws instead of dropping the edit.
        if ("yes".equals(snapshot.optString("barcodePriceEdit"))) {
            if (routes == null || routes.optInt("barcodeCardVersion") != 1
                    || !routes.optBoolean("canEditBarcodePrice"))
                throw new IOException(
                        "Barkodla fiyat girişi için güncel merkez ve Ana yönetici yetkisi gerekli.");
            JSONObject vat = MaterialVat.input(snapshot, "barcode",
                    snapshot.optString("barcodeUnitPrice"), false);
            // A null VAT input is rejected, so an update is never sent without a unit price.
            if (vat == null) throw new IOException(
                    "Kart fiyatını güncellemek için birim fiyat girin. Boş fiyat kaydedilmez.");
            // The result is discarded; any exception raised while computing the gross stops the
            // request here.
            MaterialVat.gross(vat);
            request.put("barcodeCardVersion", 1).put("updateBarcodePrice", true)
                    .put("barcodeVatInput", vat);
        } else if (routes != null && routes.optInt("barcodeCardVersion") == 1) {
            request.put("barcodeCardVersion", 1).put("updateBarcodePrice", false);
        }
        return request;
    }

    static void verify(JSONObject request, JSONObject reply) throws Exception {
        if (reply == null || !request.getString("barcode").equals(reply.optString("barcode")))
            throw new IOException("Barkod onay bilgisi uyuşmuyor.");
        // A requested update must be confirmed by version 1 and priceUpdated, pass
        // MaterialVat.verify, and carry a cardPrice equal to the locally computed gross. The
        // compareTo check ignores scale, so 12.5 matches 12.50.
        if (request.optBoolean("updateBarcodePrice")) {
            if (reply.optInt("barcodeCardVersion") != 1
                    || !reply.optBoolean("priceUpdated"))
                throw new IOException(
                        "Merkez fiyat bilgisini kabul etmedi. Kaydedilmedi; merkez sürümünü kontrol edin.");
            JSONObject input = request.getJSONObject("barcodeVatInput");
            JSONObject materialVerification = reply.optJSONObject("barcodeVatInput");
            JSONObject canonicalResult = reply.optJSONObject("barcodeVat");
            MaterialVat.verify(input, materialVerification, canonicalResult, "1");
            if (!reply.has("cardPrice") || MaterialVat.gross(input)
                    .compareTo(new BigDecimal(reply.get("cardPrice").toString())) != 0)
                throw new IOException("Onay fiyatı uyuşmuyor.");
        } else if (reply.optBoolean("priceUpdated"))
            throw new IOException("Seçilmemiş fiyat değişikliği reddedildi.");
    }
}
