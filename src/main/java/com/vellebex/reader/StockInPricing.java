/*
 * Validates the stock-in unit price on an intake form line, builds the pricing part of the save
 * request, and checks that the server's confirmation summary echoes it back. bind resets the
 * pricing fields when the selected product changes. request parses and bounds price and total and
 * refuses pricing the server version cannot store. It can also attach a VAT input built by
 * MaterialVat, and verify then compares the summary against that request.
 */
package com.vellebex.reader;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

final class StockInPricing {
    private StockInPricing() {}

    static boolean bind(JSONObject form, JSONObject product) throws Exception {
        String id = product.optString("id");
        // If the same product is already bound, the entered price and VAT choices stay, and false
        // tells the caller nothing was reset.
        if (id.equals(form.optString("stockInPriceProduct"))) return false;
        // Switching product clears price, card-update flag and rate choice, sets VAT mode to
        // included, and copies the product's vatRate, or empty when it is JSON null.
        form.put("stockInPriceProduct", id).put("stockInUnitPrice", "")
                .put("updateCardPrice", "").put("stockInVatMode", "included")
                .put("stockInVatRate", product.isNull("vatRate") ? "" : product.optString("vatRate"))
                .put("stockInVatRateChoice", "");
        return true;
    }

    static BigDecimal price(String raw) throws IOException {
        String value = raw.trim();
        // Blank input means no price and yields null, not zero, and callers treat null as omitted.
        if (value.isEmpty()) return null;
        // Digits with an optional single comma or dot and 1 to 6 decimals, so "27,50" parses as
        // 27.50, while "1.000,00", "-5" and "27," are rejected.
        if (!value.matches("[0-9]+([.,][0-9]{1,6})?")) {
            throw new IOException("Birim fiyatını 27 veya 27,50 gibi yazın; binlik ayırıcı kullanmayın.");
        }
        BigDecimal parsed = new BigDecimal(value.replace(',', '.'));
        // The bound is inclusive: exactly 1000000000 passes.
        if (parsed.compareTo(new BigDecimal("1000000000")) > 0) {
            throw new IOException("Birim fiyatı çok büyük.");
        }
        return parsed;
    }

    static BigDecimal total(String qtyRaw, String priceRaw) throws IOException {
        BigDecimal unitPrice = price(priceRaw);
        // Quantity goes through the same parser, so it gets the same six-decimal and size limits.
        BigDecimal qty = price(qtyRaw);
        if (unitPrice == null || qty == null) return null;
        // Example: qty 3 and price "27,505" give 82.515, which rounds HALF_UP to 82.52.
        BigDecimal value = unitPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP);
        if (value.compareTo(new BigDecimal("90071992547409.91")) > 0) {
            throw new IOException("Giriş tutarı çok büyük; miktar ve fiyatı kontrol edin.");
        }
        return value;
    }

    static JSONObject request(JSONObject line, JSONObject source, int version) throws Exception {
        return request(line, source, version, 0);
    }

    static JSONObject request(JSONObject line, JSONObject source, int version, int vatVersion) throws Exception {
        String raw = line.optString("stockInUnitPrice");
        boolean update = "yes".equals(line.optString("updateCardPrice"));
        // Only pricing version 1 is supported. Otherwise nothing is sent, but an entered price or
        // card-update request is rejected rather than silently dropped.
        if (version != 1) {
            if (!raw.trim().isEmpty() || update) {
                throw new IOException("Fiyat bilgisini kaydetmek için ana OBLAFEN'i güncelleyin.");
            }
            return null;
        }
        // Rejects a line whose price fields were bound to a different product than the one being
        // saved.
        if (!source.optString("id").equals(line.optString("stockInPriceProduct"))) {
            throw new IOException("Malzeme değişti. Fiyat alanını yeniden kontrol edin.");
        }
        BigDecimal price = price(raw);
        if (price == null && source.optBoolean("fifoReceiptPriceRequired")) {
            throw new IOException("FIFO girişi için bu alımın birim fiyatını girin.");
        }
        // Called only to validate: it throws for a bad quantity or an oversized total, and its
        // value is discarded.
        total(line.optString("qty"), raw);
        if (update && price == null) {
            throw new IOException("Kart fiyatını güncellemek için birim alış fiyatı girin.");
        }
        JSONObject result = new JSONObject().put("stockInPricingVersion", 1)
                .put("stockInUnitPrice", price == null ? JSONObject.NULL : price.doubleValue())
                .put("updateCardPrice", update);
        // With VAT version 1 and a price, the unit price sent is replaced by the gross amount
        // MaterialVat computes from the VAT input.
        if (vatVersion == 1 && price != null) {
            JSONObject vat = MaterialVat.input(line, "stockIn", raw, false);
            MaterialVat.breakdown(vat, line.optString("qty"));
            return result.put("stockInVatInput", vat)
                    .put("stockInUnitPrice", MaterialVat.gross(vat).doubleValue());
        }
        // Without VAT support, a chosen rate or excluded mode cannot be sent, so the save is
        // refused instead of ignoring it.
        if (vatVersion != 1 && (!line.optString("stockInVatRate").isEmpty()
                || "excluded".equals(line.optString("stockInVatMode")))) {
            throw new IOException("KDV seçimi için ana OBLAFEN'i güncelleyin.");
        }
        return result;
    }

    static void verify(JSONObject line, JSONObject response) throws Exception {
        JSONObject summary = response.optJSONObject("summary");
        // line here is the built request, so updateCardPrice is a boolean. The summary must report
        // version 1, carry both fields and match that flag.
        if (summary == null || summary.optInt("stockInPricingVersion") != 1
                || !summary.has("stockInUnitPrice") || !summary.has("updateCardPrice")
                || summary.optBoolean("updateCardPrice") != line.optBoolean("updateCardPrice")) {
            throw new IOException("Alış fiyatı onay ekranına yansımadı. Ana programı yenileyip tekrar kontrol edin; kayıt yapılmadı.");
        }
        if (line.has("stockInVatInput")) {
            if (summary.optInt("materialVatVersion") != 1) {
                throw new IOException("Ana program KDV hesabını desteklemiyor. Kayıt yapılmadı.");
            }
            MaterialVat.verify(line.getJSONObject("stockInVatInput"), summary.optJSONObject("stockInVatInput"),
                    summary.optJSONObject("stockInVat"), summary.optString("qty"));
        }
        // Null must pair with null, and otherwise the doubles must compare exactly equal.
        if (line.isNull("stockInUnitPrice") != summary.isNull("stockInUnitPrice")
                || (!line.isNull("stockInUnitPrice") && Double.compare(
                line.getDouble("stockInUnitPrice"), summary.getDouble("stockInUnitPrice")) != 0)) {
            throw new IOException("Alış fiyatı değişti. Yeniden kontrol edin; kayıt yapılmadı.");
        }
    }
}
