/*
 * Builds the heading and the multi-line detail text for a recent-operation card from a JSON
 * response, and decides whether that card is shown. visible gates on matching tokens and an ok
 * response with a summary. title picks a heading from response flags, then the summary's
 * supplyKind, then its mode. details joins trimmed, length-capped summary fields into
 * newline-separated lines through append, with PreviousOrderSummary formatting the date and
 * RecordTimes adding timestamp lines for vehicle issues.
 */
package com.vellebex.reader;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Display text for the summary of one recent operation.
 */
final class RecentOperation {
    private RecentOperation() {
    }

    /**
     * The card shows only when a non-empty handled token equals the latest token, "ok" is true and
     * "summary" is an object; a null handled token hides it even if latestToken is also null.
     */
    static boolean visible(String handledToken, String latestToken, JSONObject data) {
        return handledToken != null && !handledToken.isEmpty()
                && handledToken.equals(latestToken)
                && data != null && data.optBoolean("ok")
                && data.optJSONObject("summary") != null;
    }

    private static String field(JSONObject data, String name) {
        // isNull is true both for a missing key and for JSON null, so neither comes back as the
        // text "null".
        if (data.isNull(name)) return "";
        // Trimming comes before the length check, so surrounding spaces don't count; a
        // 200-character value becomes its first 177 characters plus one ellipsis character.
        String value = data.optString(name, "").trim();
        // Values longer than 180 characters are cut and end with an ellipsis.
        return value.length() <= 180 ? value : value.substring(0, 177) + "…";
    }

    /**
     * Checks run in a fixed priority: the cancel flag beats the three submit/close flags, which
     * beat supplyKind, which beats mode; a summary with mode "vehicle" and supplyKind "fuel" gets
     * the fuel heading.
     */
    static String title(JSONObject data) {
        JSONObject summary = data.optJSONObject("summary");
        if (summary == null) return "Kayıt özeti";
        if (data.optBoolean("employeeOrderCancelled")) return "Personel iş emri iptal edildi";
        if (data.optBoolean("orderSubmitted") || data.optBoolean("employeeOrderSubmitted") || data.optBoolean("employeeOrderClosed")) {
            return "İş emri onaya gönderildi";
        }
        String supplyKind = summary.optString("supplyKind");
        if ("fuel".equals(supplyKind)) return "Akaryakıt çıkışı";
        if ("adblue".equals(supplyKind)) return "AdBlue çıkışı";
        // optString yields "" for a missing mode, which falls to the default heading.
        switch (summary.optString("mode")) {
            case "vehicle": return "Araca malzeme çıkışı";
            case "employee": return "Personele teslim";
            case "in": return "Stok girişi";
            case "document": return "Evraktan iş emri kaydı";
            case "orderLine": return "İş emri satırı düzenlendi";
            case "transfer": return "Depo transferi";
            case "return": return "Malzeme iadesi";
            case "barcode": return "Barkod tanımı";
            case "delete": return "Malzeme kartı işlemi";
            default: return "İşlem kaydı";
        }
    }

    /**
     * Lines come in a fixed order: product, quantity with unit, destination, depot, work order,
     * date, then timestamps; each is skipped when empty.
     */
    static String details(JSONObject data) {
        JSONObject summary = data.optJSONObject("summary");
        if (summary == null) return "";
        StringBuilder text = new StringBuilder();
        String name = field(summary, "productName");
        if (!name.isEmpty()) text.append(name);
        // The NaN default makes a missing or non-numeric qty skip the quantity line, as do zero
        // and negative values.
        double quantity = summary.optDouble("qty", Double.NaN);
        if (Double.isFinite(quantity) && quantity > 0) {
            // The Turkish locale groups with dots and uses a decimal comma, so 1234.5 prints as
            // "1.234,5".
            NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag("tr-TR"));
            format.setMaximumFractionDigits(6);
            append(text, format.format(quantity) + " " + field(summary, "unit"));
        }
        // The first non-empty value among plate, employeeName and orderLabel is used.
        String destination = field(summary, "plate");
        if (destination.isEmpty()) destination = field(summary, "employeeName");
        if (destination.isEmpty()) destination = field(summary, "orderLabel");
        append(text, destination);
        String location = field(summary, "locationName");
        if (!location.isEmpty()) append(text, "Depo: " + location);
        String workOrder = field(summary, "jobNumber");
        if (workOrder.isEmpty()) workOrder = field(summary, "employeeOrderNumber");
        if (workOrder.isEmpty()) workOrder = field(summary, "orderNumber");
        if (!workOrder.isEmpty()) append(text, "İş emri: " + workOrder);
        // orderDate is preferred over date; orderTime is added after a middle dot whichever date
        // field was used.
        String date = field(summary, "orderDate");
        if (date.isEmpty()) date = field(summary, "date");
        if (!date.isEmpty()) {
            String time = field(summary, "orderTime");
            append(text, "Kayıt tarihi: " + PreviousOrderSummary.date(date)
                    + (time.isEmpty() ? "" : " · " + time));
        }
        // Timestamp lines are added only for vehicle issues that have a product name.
        if ("vehicle".equals(summary.optString("mode")) && !name.isEmpty()) {
            append(text, RecordTimes.describe(summary));
        }
        // Falls back to a hint so the card never shows empty text.
        if (text.length() == 0) text.append("Ayrıntılar için işlem özetini açın.");
        return text.toString();
    }

    /**
     * Empty values are dropped and the newline goes only between parts, so the text never starts
     * with a blank line.
     */
    private static void append(StringBuilder text, String value) {
        if (value.isEmpty()) return;
        if (text.length() > 0) text.append('\n');
        text.append(value);
    }
}
