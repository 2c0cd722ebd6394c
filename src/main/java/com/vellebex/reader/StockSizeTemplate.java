/*
 * Captures a stock-in product's descriptive fields as a template and writes them back into the
 * form as a new-product size variant. capture reads either the form's new-product fields or the
 * chosen product and keeps only personal items with a size type. apply fills the form from the
 * template and clears the fields that differ per variant.
 */
package com.vellebex.reader;

import org.json.JSONObject;

final class StockSizeTemplate {
    /**
     * Each pair is product key, then form key. capture reads one side, and apply writes the
     * template's first key into the form's second.
     */
    private static final String[][] FIELDS = {{"name", "newName"}, {"structureGroup", "newStructureGroup"},
            {"category", "newCategory"}, {"itemKind", "newItemKind"}, {"garmentType", "newGarmentType"},
            {"sizeType", "newSizeType"}};

    static JSONObject capture(JSONObject form, JSONObject product) {
        // Templates exist only for intake mode.
        if (!"in".equals(form.optString("mode"))) return null;
        try {
            JSONObject template = new JSONObject().put("locationId", form.optString("locationId"));
            boolean newProduct = "yes".equals(form.optString("newProduct"));
            // For an existing product, a selected product is required.
            if (!newProduct && product == null) return null;
            for (String[] field : FIELDS) {
                template.put(field[0], newProduct ? form.optString(field[1]) : product.optString(field[0]));
            }
            String itemKind = template.optString("itemKind");
            String sizeType = MaterialSizing.type(itemKind, template.optString("sizeType"));
            // Returns null for non-personal kinds or when the resolved size type is "none". The
            // resolved type is what gets stored.
            if (!MaterialSizing.personal(itemKind) || "none".equals(sizeType)) return null;
            template.put("sizeType", sizeType);
            // The "other" choice means the unit is the free-text newUnit.
            template.put("unit", newProduct ? ("other".equals(form.optString("newUnitChoice"))
                    ? form.optString("newUnit") : form.optString("newUnitChoice")) : product.optString("unit"));
            template.put("unitPrice", newProduct ? form.optString("newUnitPrice") : "");
            template.put("vatMode", newProduct ? form.optString("newVatMode", "included") : "included")
                    .put("vatRate", newProduct ? form.optString("newVatRate") : "");
            return template;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void apply(JSONObject template, JSONObject form) throws Exception {
        for (String[] field : FIELDS) form.put(field[1], template.optString(field[0]));
        String unit = template.optString("unit");
        // Units other than these four go back through the "other" choice with free text, mirroring
        // capture.
        boolean known = unit.equals("Adet") || unit.equals("Litre")
                || unit.equals("Metre") || unit.equals("Kg");
        form.put("newUnitChoice", known ? unit : "other");
        form.put("newUnit", known ? "" : unit).put("newUnitPrice", template.optString("unitPrice"));
        form.put("newVatMode", template.optString("vatMode", "included"))
                .put("newVatRate", template.optString("vatRate")).put("newVatRateChoice", "");
        // Marks the form as a size variant of a new product and clears barcode, size, quantity,
        // note and scan fields so each variant is entered fresh.
        form.put("newProduct", "yes").put("sizeVariant", "yes");
        for (String name : new String[]{"newBarcode", "newSize", "qty", "note",
                "scanId", "query", "candidateBarcode"}) {
            form.put(name, "");
        }
    }
}
