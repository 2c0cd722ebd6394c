/*
 * Parses VAT rates and unit prices typed into a form, turns them into a small JSON record, and
 * derives gross, net and tax amounts for a line. input builds the record with price, mode and
 * rate, gross and breakdown read only that record, and verify recomputes the breakdown and
 * compares it with what a confirmation screen submitted and expected. Amounts travel as JSON
 * doubles but are rebuilt through BigDecimal from their string form before any arithmetic or
 * comparison.
 */
package com.vellebex.reader;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

final class MaterialVat {
    private MaterialVat() {}

    /**
     * Blank or null text means no rate and gives null. Otherwise the text must be digits with an
     * optional dot or comma and one or two decimals, so "18" and "8,5" pass while "-1" and "1.234"
     * fail. Negatives are already excluded by the pattern, so only the upper bound of 100
     * (inclusive) is checked.
     */
    static BigDecimal rate(String raw) throws IOException {
        if (raw == null || raw.trim().isEmpty()) return null;
        if (!raw.trim().matches("[0-9]+([.,][0-9]{1,2})?")) throw new IOException("KDV oranını en fazla iki ondalıkla yazın.");
        BigDecimal result = new BigDecimal(raw.trim().replace(',', '.'));
        if (result.compareTo(new BigDecimal("100")) > 0) throw new IOException("KDV oranı 0–100 arasında olmalı.");
        return result;
    }

    /**
     * side is a key prefix: side "x" reads "xVatMode" and "xVatRate". A blank price gives null
     * unless defaultZero, which uses zero instead. An excluded price must have a rate because
     * gross adds it on; an included price may have none, stored as JSON null.
     */
    static JSONObject input(JSONObject source, String side,
            String raw, boolean defaultZero) throws Exception {
        BigDecimal unitPrice = StockInPricing.price(raw);
        if (unitPrice == null) {
            if (!defaultZero) return null;
            unitPrice = BigDecimal.ZERO;
        }
        String mode = source.optString(side + "VatMode", "included");
        if (mode.isEmpty()) mode = "included";
        if (!mode.equals("included") && !mode.equals("excluded")) throw new IOException("KDV dahil veya hariç seçin.");
        BigDecimal rate = rate(source.optString(side + "VatRate"));
        if (rate == null && mode.equals("excluded")) throw new IOException("KDV hariç fiyat için KDV oranını seçin.");
        return new JSONObject().put("price", unitPrice.doubleValue())
                .put("mode", mode)
                .put("rate", rate == null ? JSONObject.NULL : rate.doubleValue());
    }

    /**
     * An excluded price is multiplied by 1 + rate/100: price 100 at rate 20 gives 100 × 1.20 =
     * 120.000000. An included price is used as is. The result is fixed to six decimals and capped
     * at one billion.
     */
    static BigDecimal gross(JSONObject input) throws Exception {
        BigDecimal price = new BigDecimal(input.get("price").toString());
        BigDecimal result = "excluded".equals(input.getString("mode"))
                ? price.multiply(BigDecimal.ONE.add(new BigDecimal(input.get("rate").toString()).movePointLeft(2)))
                : price;
        result = result.setScale(6, RoundingMode.HALF_UP);
        if (result.compareTo(new BigDecimal("1000000000")) > 0) throw new IOException("KDV dahil birim fiyat çok büyük.");
        return result;
    }

    /**
     * A blank quantity gives null. The gross unit price times quantity is rounded to cents first,
     * and net is worked back from that total, with tax as the difference so net plus tax always
     * equals gross. Example: gross unit 120, quantity 2.5 gives 300.00, and rate 20 gives net 300
     * / 1.20 = 250.00 and tax 50.00. With no rate, net and tax are JSON null.
     */
    static JSONObject breakdown(JSONObject input, String raw) throws Exception {
        BigDecimal quantity = StockInPricing.price(raw);
        if (quantity == null) return null;
        BigDecimal grossAmount = gross(input).multiply(quantity).setScale(2, RoundingMode.HALF_UP);
        if (grossAmount.compareTo(new BigDecimal("1000000000000")) > 0) throw new IOException("Satır tutarı çok büyük.");
        BigDecimal net = null;
        if (!input.isNull("rate")) {
            net = grossAmount.divide(BigDecimal.ONE.add(new BigDecimal(input.get("rate").toString()).movePointLeft(2)),
                            2, RoundingMode.HALF_UP);
        }
        return new JSONObject().put("rate", input.get("rate")).put("grossUnitPrice", gross(input).doubleValue())
                .put("grossAmount", grossAmount.doubleValue())
                .put("netAmount", net == null ? JSONObject.NULL : net.doubleValue())
                .put("taxAmount", net == null ? JSONObject.NULL : grossAmount.subtract(net).doubleValue());
    }

    /**
     * The mode must match exactly, price and rate must match numerically, and then all five fields
     * of a fresh breakdown must match the expected values. A missing submitted or expected object
     * gets its own message asking for an update.
     */
    static void verify(JSONObject input, JSONObject submitted,
            JSONObject expected, String raw) throws Exception {
        if (submitted == null || expected == null
                || !input.getString("mode").equals(submitted.optString("mode"))) throw new IOException("KDV bilgileri onay ekranına yansımadı; ana programı güncelleyin.");
        same(input, submitted, "price");
        same(input, submitted, "rate");
        JSONObject calculated = breakdown(input, raw);
        if (calculated == null) throw new IOException("KDV hesabında miktar eksik.");
        for (String key : new String[]{"rate", "grossUnitPrice", "grossAmount", "netAmount", "taxAmount"}) {
            same(calculated, expected, key);
        }
    }

    /**
     * Both objects must have the key and be either both null or both non-null. Non-null values are
     * compared with BigDecimal.compareTo, so 20 and 20.0 count as equal.
     */
    private static void same(JSONObject first, JSONObject second, String field) throws Exception {
        if (!first.has(field) || !second.has(field) || first.isNull(field) != second.isNull(field)
                || !first.isNull(field) && new BigDecimal(first.get(field).toString())
                    .compareTo(new BigDecimal(second.get(field).toString())) != 0) {
            throw new IOException("KDV hesabı değişti; yeniden kontrol edin.");
        }
    }
}
