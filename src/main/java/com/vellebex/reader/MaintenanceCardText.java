/*
 * Turns a maintenance card JSON object into display texts and matches cards against a search
 * query. value() is the shared field reader; a null card, a missing or null key gives "", and
 * other values are trimmed, so every other method treats a blank field as absent.
 */
package com.vellebex.reader;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaintenanceCardText {
    static String value(JSONObject card, String key) {
        return card == null || card.isNull(key) ? "" : card.optString(key).trim();
    }
    static String status(JSONObject card) {
        // Any status other than the three known values, including a missing one, falls to the
        // default text.
        switch (value(card, "status")) {
            case "due": return "Bakım zamanı geldi";
            case "soon": return "Bakım yaklaşıyor";
            case "planned": return "Bakım planlı";
            default: return "Bakım planı girilmemiş";
        }
    }
    static String date(String value) {
        // Turns an ISO yyyy-MM-dd value into day.month.year; anything unparsable, including "", is
        // returned unchanged.
        try { return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")); }
        catch (Exception ignored) { return value; }
    }
    static String meters(JSONObject card) {
        ArrayList<String> parts = new ArrayList<>();
        // With km "1200" and a blank hours field the result is "1200 km"; both fields present are
        // joined with " · ".
        if (!value(card, "km").isEmpty()) parts.add(value(card, "km") + " km");
        if (!value(card, "hours").isEmpty()) parts.add(value(card, "hours") + " saat");
        return parts.isEmpty() ? "Sayaç bilgisi girilmemiş" : String.join(" · ", parts);
    }
    static String plan(JSONObject card) {
        ArrayList<String> parts = new ArrayList<>();
        // Same km and hours parts as meters(), preceded by the formatted date when one is set.
        if (!value(card, "date").isEmpty()) parts.add(date(value(card, "date")));
        if (!value(card, "km").isEmpty()) parts.add(value(card, "km") + " km");
        if (!value(card, "hours").isEmpty()) parts.add(value(card, "hours") + " saat");
        return parts.isEmpty() ? "Sonraki bakım tarihi veya sayacı henüz girilmemiş." : String.join(" · ", parts);
    }
    static String tasks(JSONObject card) {
        // Unlike value(), this needs a non-null card; entries are read as strings, and blank ones
        // are skipped.
        ArrayList<String> tasks = new ArrayList<>(); JSONArray source = card.optJSONArray("tasks");
        for (int i = 0; source != null && i < source.length(); i++) {
            String task = source.optString(i).trim(); if (!task.isEmpty()) tasks.add(task);
        }
        return tasks.isEmpty() ? "İşlem açıklaması girilmemiş." : String.join("\n", tasks);
    }
    static JSONObject selected(JSONObject preview, String ticket) {
        JSONArray cards = preview == null ? null : preview.optJSONArray("cards");
        // Only a preview with exactly one card can yield a selection.
        if (cards == null || cards.length() != 1) return null;
        JSONObject card = cards.optJSONObject(0);
        // Card is returned only if its id equals the non-empty ticket and it has a history key;
        // ticket itself must not be null.
        return card != null && !ticket.isEmpty() && ticket.equals(card.optString("id")) && card.has("history") ? card : null;
    }

    static boolean matches(JSONObject card, String query) {
        // Turkish casing maps i to İ and ı to I, and whitespace is removed from both sides; an
        // empty query matches every card.
        String wanted = query.toUpperCase(Locale.forLanguageTag("tr-TR")).replaceAll("\\s+", "");
        // Fields are joined without separators, so a query can span the end of the plate and the
        // start of the brand.
        String searchable = value(card, "plate") + value(card, "brand") + value(card, "model");
        return searchable.toUpperCase(Locale.forLanguageTag("tr-TR")).replaceAll("\\s+", "").contains(wanted);
    }
}
