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
     * Copies non-blank form values from previous into draft.header under new key names, and edited
     * lines from previous into draft.lines. Blank values leave existing header entries alone.
     * Throws if draft has no "header" object or the edited lines are not a JSON array.
     */
    static void mergeInvoiceEdits(JSONObject draft, JSONObject previous) throws Exception {
        JSONObject header = draft.getJSONObject("header");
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
            String value = previous.optString(pair[0], "").trim();
            if (!value.isEmpty()) header.put(pair[1], value);
        }
        String edited = previous.optString("docInvoiceLines", "").trim();
        String initial = previous.optString("docInvoiceInitialLines", "");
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
        if (lines.length() > 0) draft.put("lines", lines);
    }
}
