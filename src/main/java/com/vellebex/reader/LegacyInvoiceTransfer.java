package com.vellebex.reader;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LegacyInvoiceTransfer {
    /**
     * Case-insensitive, Unicode-aware match for "irsaliye", with an optional "e-" prefix, "sevk"
     * and "-si" suffix. Null returns false.
     */
    static boolean suggestsDespatch(String raw) {
        return raw != null && Pattern.compile("(?iu)\\b(?:e[\\s-]*)?(?:sevk\\s+)?irsaliye(?:si)?\\b")
                .matcher(raw).find();
    }

    /**
     * Copies non-blank form values into source.header under new key names. Blank values leave
     * existing header entries alone. Throws if there is no "header" object or the edited lines are
     * not a JSON array.
     */
    static void mergeInvoiceEdits(JSONObject source, JSONObject target) throws Exception {
        JSONObject invoice = source.getJSONObject("header");
        for (String[] pair : new String[][]{
                {"docNo", "documentNo"}, {"docDate", "documentDate"},
                {"docInvoiceSupplier", "supplier"}, {"docInvoiceBuyer", "buyer"},
                {"docInvoiceTotal", "total"}, {"docInvoicePayable", "payable"},
                {"docInvoiceCurrency", "currency"}, {"docInvoiceDocumentSeries", "documentSeries"},
                {"docInvoiceDocumentSerialNo", "documentSerialNo"},
                {"docInvoiceSubtotal", "subtotal"},
                {"docInvoiceDocumentDiscount", "documentDiscount"},
                {"docInvoiceDiscountedSubtotal", "discountedSubtotal"},
                {"docInvoiceVatTotal", "vatTotal"}, {"docVehicleId", "headerVehicleId"}
        }) {
            String value = target.optString(pair[0], "").trim();
            if (!value.isEmpty()) invoice.put(pair[1], value);
        }
        String edited = target.optString("docInvoiceLines", "").trim();
        String initial = target.optString("docInvoiceInitialLines", "");
        // Lines still as first loaded are left untouched.
        if (!initial.isEmpty() && edited.equals(initial)) return;
        if (edited.isEmpty()) return;
        JSONArray lines = new JSONArray(edited);
        // A line with a code but no itemCode gets itemCode copied from code.
        for (int index = 0; index < lines.length(); index++) {
            JSONObject line = lines.optJSONObject(index);
            if (line != null && !line.optString("code", "").isEmpty()
                    && line.optString("itemCode", "").isEmpty()) {
                line.put("itemCode", line.getString("code"));
            }
        }
        // An empty array never replaces existing lines.
        if (lines.length() > 0) source.put("lines", lines);
    }
}
