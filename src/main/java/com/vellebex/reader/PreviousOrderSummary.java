/*
 * Builds a bounded summary of the last submitted work order from JSON and renders it as Turkish
 * text. draft copies the matching job row out of status data, falling back to the remembered
 * lastOrder, and adds an owner label. capture accepts a backend result only when it reports
 * success, merges its summary with a context object or the result's own lastOrder when their
 * numbers match, and keeps at most 100 cleaned lines. compact and details turn a captured object
 * into short and long text, and scope hashes device, user and authorization fields into a hex
 * SHA-256 key.
 */
package com.vellebex.reader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Gönderilen son iş emrinin sınırlı özetini üretir ve metne çevirir. */
final class PreviousOrderSummary {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private PreviousOrderSummary() {
    }

    /**
     * Returns the first row whose "id" equals id, skipping non-object entries, or null when there
     * is no match. The empty-id guard matters because optString gives "" for rows without an id,
     * which would otherwise match.
     */
    private static JSONObject find(JSONArray rows, String id) {
        if (rows == null || id.isEmpty()) return null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && id.equals(row.optString("id"))) return row;
        }
        return null;
    }

    /** Cihaz, kullanıcı ve yetki kapsamının SHA-256 özetini üretir; resetToken yoksa boş döner. */
    static String scope(String deviceId, String uid, JSONObject auth) {
        // Without a device id, auth object or resetToken the key is "", not a hash of partial
        // data.
        if (deviceId.isEmpty() || auth == null
                || auth.optString("resetToken").isEmpty()) return "";
        try {
            // TreeSet sorts and removes duplicates, so array order does not change the hash; for
            // example ["b","a","a"] is rendered as [a, b].
            TreeSet<String> locations = new TreeSet<>();
            TreeSet<String> modes = new TreeSet<>();
            JSONArray rows = auth.optJSONArray("locations");
            JSONArray allow = auth.optJSONArray("allowedModes");
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject r = rows.optJSONObject(i);
                    if (r != null) locations.add(r.optString("id"));
                }
            }
            if (allow != null) for (int i = 0; i < allow.length(); i++) modes.add(allow.optString(i));
            // Fields are joined with newlines, and the sets appear in their toString form. A
            // missing policyVersion contributes 0.
            String raw = deviceId + "\n" + uid + "\n" + auth.optString("terminalProfile")
                    + "\n" + auth.optString("resetToken") + "\n" + locations + "\n" + modes
                    + "\n" + auth.optInt("policyVersion");
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte is masked to 0–255 and written as two lowercase hex digits, giving 64
            // characters.
            for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception ignored) {
            // Any failure, such as the digest being unavailable, yields the same empty key as
            // missing input.
            return "";
        }
    }

    /** Gönderilecek iş emrinin taslak özetini durum verisinden hazırlar; ok yanıtı gerektirmez. */
    static JSONObject draft(JSONObject target, JSONObject status, JSONObject record) throws JSONException {
        if (target == null || status == null) return null;
        String mode = target.optString("mode");
        // Only employeeClose and employeeCancel count as employee modes, and orderReviewSubmit as
        // a vehicle mode. Every other mode returns null.
        boolean employee = mode.equals("employeeClose") || mode.equals("employeeCancel");
        if (!employee && !mode.equals("orderReviewSubmit")) return null;
        // employeeCancel reads cancelOrderId and employeeClose reads employeeOrderId. Review reads
        // reviewOrderId, then workOrderId.
        String id = employee ? record.optString(mode.equals("employeeCancel")
                ? "cancelOrderId" : "employeeOrderId")
                : record.optString("reviewOrderId", record.optString("workOrderId"));
        // An empty id falls back to workOrderId in every mode.
        if (id.isEmpty()) id = record.optString("workOrderId");
        JSONObject source = find(status.optJSONArray(employee ? "employeeJobs" : "jobs"), id);
        JSONObject remembered = status.optJSONObject("lastOrder");
        // The remembered lastOrder is used only when its id matches. Its mode then sets the kind
        // and overrides the one derived from target.
        if (source == null && remembered != null && id.equals(remembered.optString("id"))) {
            employee = "employee".equals(remembered.optString("mode"));
            source = remembered;
        }
        if (source == null) return null;
        // The string round-trip makes a deep copy, so the added keys never change the row inside
        // status.
        JSONObject draft = new JSONObject(source.toString())
                .put("kind", employee ? "employee" : "vehicle");
        // The owner comes from employees by employeeId or from vehicles by vehicleId. When no
        // owner is found, the draft has no label.
        JSONObject owner = find(status.optJSONArray(employee ? "employees" : "vehicles"),
                source.optString(employee ? "employeeId" : "vehicleId"));
        if (owner != null) {
            draft.put("label", owner.optString(employee ? "fullName" : "plate",
                    owner.optString("name")));
        }
        return draft;
    }

    /** Yalnızca backend onayı alınmış ve sınırlandırılmış özeti üretir. */
    static JSONObject capture(JSONObject result, JSONObject draft, JSONObject record)
            throws JSONException {
        // A result counts only when ok is true and at least one submit, close or cancel flag is
        // set. A result with ok and only orderSubmitted becomes a vehicle order.
        if (result == null || !result.optBoolean("ok")) return null;
        boolean employee = result.optBoolean("employeeOrderSubmitted")
                || result.optBoolean("employeeOrderClosed")
                || result.optBoolean("employeeOrderCancelled");
        if (!employee && !result.optBoolean("orderSubmitted")) return null;
        JSONObject summary = result.optJSONObject("summary");
        if (summary == null) return null;
        JSONObject fallback = draft == null ? null : draft.optJSONObject("previousOrderContext");
        // The number comes from the summary first and the context second. Without a number there
        // is no summary at all.
        String number = summary.optString(employee ? "employeeOrderNumber" : "orderNumber");
        if (number.isEmpty() && fallback != null) number = fallback.optString("number");
        if (number.isEmpty()) return null;
        // Bağlam farklı bir iş emri numarasına aitse kullanılmaz.
        if (fallback != null && !number.equals(fallback.optString("number"))) fallback = null;
        // The result's own lastOrder takes precedence over the context whenever its number
        // matches.
        JSONObject authoritative = result.optJSONObject("lastOrder");
        if (authoritative != null && number.equals(authoritative.optString("number"))) {
            fallback = authoritative;
        }
        // Employee flags force "employee". Otherwise the kind comes from the fallback's kind, then
        // its mode, then "vehicle".
        String kind = employee ? "employee" : (fallback == null ? "vehicle"
                : fallback.optString("kind", fallback.optString("mode", "vehicle")));
        String label = summary.optString(employee ? "employeeName" : "orderLabel");
        if (label.isEmpty() && fallback != null) label = fallback.optString("label");
        // Date prefers the fallback over the summary, the reverse of the label order above.
        String date = fallback == null ? "" : fallback.optString("date");
        if (date.isEmpty()) date = summary.optString("date");
        JSONArray sourceLines = summary.optJSONArray("lines");
        if (sourceLines == null && fallback != null) sourceLines = fallback.optJSONArray("lines");
        JSONArray lines = new JSONArray();
        if (sourceLines != null) {
            // Only the first 100 entries are inspected. Skipped entries still use up slots, so
            // fewer than 100 lines may remain.
            for (int i = 0; i < Math.min(100, sourceLines.length()); i++) {
                JSONObject source = sourceLines.optJSONObject(i);
                if (source == null) continue;
                double qty = source.optDouble("qty", 0);
                // Missing, NaN, infinite, zero or negative quantities drop the line; 2.5 is kept,
                // 0 is dropped.
                if (!Double.isFinite(qty) || qty <= 0) continue;
                JSONObject clean = new JSONObject()
                        .put("name", source.optString("name", source.optString("productName", "Malzeme")))
                        .put("qty", qty).put("unit", source.optString("unit"))
                        .put("size", source.optString("size"))
                        .put("locationName", source.optString("locationName"));
                // Zaman bilgisi alanlarından yalnız bunlar taşınır.
                for (String key : new String[]{"createdAt", "phoneRecordedAt", "phoneTimeSource"}) {
                    // Keys that are absent or JSON null are left out, and present values are
                    // stored as strings.
                    if (source.has(key) && !source.isNull(key)) clean.put(key, source.optString(key));
                }
                for (String key : new String[]{"phoneTimeIsOriginal", "phoneClockAhead"}) {
                    // These flags are copied only when true, so false and missing look the same.
                    if (source.optBoolean(key)) clean.put(key, true);
                }
                lines.put(clean);
            }
        }
        // lineCount prefers the summary's own count, which can exceed the lines kept, and is
        // clamped to at least 0. sentOn is "" without a record.
        return new JSONObject().put("number", number).put("label", label)
                .put("kind", kind).put("date", date)
                .put("sentOn", record == null ? "" : record.optString("date"))
                .put("lineCount", Math.max(0, summary.optInt("lineCount", lines.length())))
                .put("status", result.optBoolean("employeeOrderCancelled")
                        ? "İptal edildi" : "Yönetici onayına gönderildi")
                .put("lines", lines);
    }

    /**
     * matches needs the whole string to fit, so a value with a time part is returned unchanged.
     */
    static String date(String value) {
        // ISO tarihini gg.aa.yyyy biçimine çevirir; diğer değerler olduğu gibi kalır.
        return value.matches("\\d{4}-\\d{2}-\\d{2}")
                ? value.substring(8) + "." + value.substring(5, 7) + "." + value.substring(0, 4)
                : value;
    }

    /**
     * Produces three lines: number, then label with the optional formatted date, then line count
     * and status. A missing lineCount prints 0.
     */
    static String compact(JSONObject order) {
        return "Son iş emri · " + order.optString("number") + "\n"
                + order.optString("label") + (order.optString("date").isEmpty() ? ""
                : " · " + date(order.optString("date"))) + "\n"
                + order.optInt("lineCount") + " malzeme satırı · "
                + order.optString("status");
    }

    static String details(JSONObject order) {
        StringBuilder out = new StringBuilder(compact(order));
        JSONArray lines = order.optJSONArray("lines");
        // The Turkish locale uses a decimal comma with up to six fraction digits, so 2.5 prints as
        // "2,5".
        NumberFormat quantity = NumberFormat.getNumberInstance(Locale.forLanguageTag("tr-TR"));
        quantity.setMaximumFractionDigits(6);
        if (lines != null && lines.length() > 0) {
            out.append("\n\nMALZEMELER");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line == null) continue;
                // Numbering follows the array index, so skipped non-object entries leave gaps in
                // the numbers.
                out.append("\n\n").append(i + 1).append(". ").append(line.optString("name"));
                if (!line.optString("size").isEmpty()) out.append(" · ").append(line.optString("size"));
                out.append("\n").append(quantity.format(line.optDouble("qty")))
                        .append(' ').append(line.optString("unit"));
                if (!line.optString("locationName").isEmpty()) {
                    out.append(" · ").append(line.optString("locationName"));
                }
                // Each line's time details are formatted by RecordTimes.describe.
                out.append("\n").append(RecordTimes.describe(line));
            }
        }
        // shown is the array length, and a note gives the remainder; a lineCount of 120 with 100
        // lines shown reports 20.
        int shown = lines == null ? 0 : lines.length();
        if (order.optInt("lineCount") > shown) {
            out.append("\n\n").append(order.optInt("lineCount") - shown)
                    .append(" satırın ayrıntısı bu özette bulunmuyor. Tam kayıt ana uygulamada korunur.");
        }
        // This closing disclaimer is appended even when there are no lines.
        return out.append("\n\nGönderim anındaki kayıt özetidir. Sonraki yönetici ")
                .append("işlemleri ve güncel stok ana uygulamadan takip edilir.").toString();
    }
}
