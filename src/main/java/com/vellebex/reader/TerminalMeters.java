/*
 * Works out meter rules for an order review, checks the typed kilometre and engine-hour values
 * against them, and builds the submit request. Rules on the review replace those on the base.
 */
package com.vellebex.reader;

import org.json.JSONObject;

final class TerminalMeters {
    static JSONObject requirements(JSONObject base, JSONObject review) {
        JSONObject reviewRules = review == null ? null : review.optJSONObject("meterRequirements");
        if (reviewRules != null) return reviewRules;
        return base == null ? null : base.optJSONObject("meterRequirements");
    }

    static JSONObject supplyRequirements(JSONObject base, JSONObject review, String mode) {
        JSONObject rules = requirements(base, review);
        if (rules == null || !"adblue".equals(mode)) return rules;
        // Copies the rules through a string round-trip before marking them optional, so the shared
        // object is unchanged; any failure gives null.
        try { return new JSONObject(rules.toString()).put("optional", true); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Rules, km and hours must not be null. Only keys set to true are checked, and an empty value
     * is allowed only when the rules are optional.
     */
    static JSONObject values(JSONObject rules, String km, String hours) throws Exception {
        JSONObject result = new JSONObject();
        for (String key : new String[]{"km", "hours"}) {
            if (!rules.optBoolean(key)) continue;
            String raw = ("km".equals(key) ? km : hours).trim();
            String label = "km".equals(key) ? "Kilometre" : "Motor saati";
            if (raw.isEmpty() && rules.optBoolean("optional")) continue;
            // Allows digits with at most six decimals after a comma or dot, so "1250,5" parses as
            // 1250.5, while "1.250,5" or "-3" are rejected.
            if (!raw.matches("[0-9]+([.,][0-9]{1,6})?"))
                throw new IllegalArgumentException(label + " bilgisini girin. Örnek: 1250 veya 1250,5");
            double number = Double.parseDouble(raw.replace(',', '.'));
            if (!Double.isFinite(number) || number > 1_000_000_000_000d)
                throw new IllegalArgumentException(label + " geçerli aralıkta olmalı.");
            result.put(key, number);
        }
        return result;
    }

    static JSONObject request(JSONObject values, String orderId, String resetToken) throws Exception {
        JSONObject request = new JSONObject().put("mode", "orderReviewSubmit")
                .put("orderId", orderId).put("resetToken", resetToken);
        // Only the four listed keys are copied, and only when present; null values yield just
        // mode, orderId and resetToken.
        for (String key : new String[]{"km", "hours", "orderDate", "orderTime"})
            if (values != null && values.has(key)) request.put(key, values.get(key));
        return request;
    }
}
