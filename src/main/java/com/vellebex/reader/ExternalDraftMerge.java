/*
 * Merges a freshly read document into a stored draft. mapLines fills item codes and per-line
 * evidence into the read rows, in place. apply builds the new header from the server header,
 * keeping any field the user changed relative to the previous source header. It keeps the current
 * lines when, after comparableLines drops empty rows, they differ from the previous source lines;
 * otherwise it takes the server lines. The new server header and lines become sourceHeader and
 * sourceLines, the baseline for the next merge.
 */
package com.vellebex.reader;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Line mapping plus compare-and-merge against the current draft. */
final class ExternalDraftMerge {

    static JSONArray mapLines(JSONObject doc) throws Exception {
        // The rows are changed inside doc's own array, and that same array is returned; a missing
        // array yields a new empty one.
        JSONArray lines = doc.optJSONArray("lines");
        if (lines == null) lines = new JSONArray();
        JSONArray evidence = doc.optJSONArray("lineEvidence");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject row = lines.optJSONObject(i);
            if (row == null) continue;
            // A missing or JSON-null key counts as null. For example, itemCode "  " with code "A1"
            // becomes "A1". A row without code keeps its blank itemCode.
            if ((row.isNull("itemCode") || row.optString("itemCode").trim().isEmpty())
                    && !row.isNull("code")) {
                row.put("itemCode", row.optString("code"));
            }
            // Evidence is matched by position: the i-th evidence object goes to the i-th row, and
            // only when the row has none yet.
            if (row.isNull("lineEvidence") && evidence != null && evidence.optJSONObject(i) != null) {
                row.put("lineEvidence", evidence.optJSONObject(i));
            }
        }
        return lines;
    }

    /**
     * Merges a newly read source into the draft. Header fields and lines the
     * user changed relative to the previous source are kept; a warning is
     * added when edited lines were preserved.
     */
    static JSONObject apply(JSONObject prev, JSONObject server, JSONArray serverLines,
                            JSONArray localWarnings) throws Exception {
        // nextHeader stays untouched as the new baseline, while effectiveHeader also receives the
        // user's overrides.
        JSONObject nextHeader = new JSONObject(server.toString());
        JSONObject effectiveHeader = new JSONObject(server.toString());
        JSONObject oldHeader = prev.optJSONObject("header");
        JSONObject oldSource = prev.optJSONObject("sourceHeader");
        if (oldHeader != null) {
            Iterator<String> keys = oldHeader.keys();
            while (keys.hasNext()) {
                String field = keys.next();
                Object value = oldHeader.opt(field);
                Object source = oldSource == null ? null : oldSource.opt(field);
                // Example: header date "2" against source date "1" means the user edited it, so
                // "2" replaces the server value. Equal values let the server value win, and null
                // or missing on both sides counts as equal.
                if (!sameValue(value, source)) {
                    effectiveHeader.put(field, value == null ? JSONObject.NULL : value);
                }
            }
        }
        JSONArray currentLines = prev.optJSONArray("lines");
        JSONArray previousSourceLines = prev.optJSONArray("sourceLines");
        // Lines are compared by their serialized text. With no previous source lines, any current
        // line with content counts as edited; with no current lines, the server lines are taken.
        boolean edited = currentLines != null
                && !comparableLines(currentLines).toString()
                        .equals(comparableLines(previousSourceLines).toString());
        // Starting from a copy of prev keeps every draft key that is not overwritten below.
        JSONObject merged = new JSONObject(prev.toString());
        merged.put("sourceHeader", nextHeader);
        merged.put("sourceLines", new JSONArray(serverLines.toString()));
        merged.put("header", effectiveHeader);
        // Edited lines are kept; the user is warned to re-check them instead.
        merged.put("lines", new JSONArray((edited ? currentLines : serverLines).toString()));
        // Incoming warnings are copied, and null starts an empty list.
        JSONArray warnings = localWarnings == null ? new JSONArray()
                : new JSONArray(localWarnings.toString());
        if (edited) warnings.put(new JSONObject().put("message",
                "Düzenlediğiniz malzeme satırları korundu; yeniden okunan satırları kaynak evrakla karşılaştırın."));
        merged.put("_localWarnings", warnings);
        return merged;
    }

    /**
     * Null and JSON null read as "", and values compare by toString, so the number 5 and the
     * string "5" are equal.
     */
    private static boolean sameValue(Object a, Object b) {
        String left = a == null || a == JSONObject.NULL ? "" : a.toString();
        String right = b == null || b == JSONObject.NULL ? "" : b.toString();
        return left.equals(right);
    }

    /**
     * Builds copies for comparison only: a blank vehicleId is removed, and a row with every listed
     * field null or blank is dropped, so empty placeholder rows do not count as edits.
     */
    private static JSONArray comparableLines(JSONArray lines) throws Exception {
        JSONArray out = new JSONArray();
        if (lines == null) return out;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject row = lines.optJSONObject(i);
            if (row == null) continue;
            JSONObject copy = new JSONObject(row.toString());
            if (copy.isNull("vehicleId") || copy.optString("vehicleId").trim().isEmpty()) {
                copy.remove("vehicleId");
            }
            boolean filled = false;
            for (String key : new String[] {"code", "itemCode", "description", "detail",
                    "qty", "unit", "unitPrice", "discount", "vatRate", "net", "vat", "vehicleId"}) {
                if (!copy.isNull(key) && !copy.optString(key).trim().isEmpty()) {
                    filled = true;
                    break;
                }
            }
            if (filled) out.put(copy);
        }
        return out;
    }
}
