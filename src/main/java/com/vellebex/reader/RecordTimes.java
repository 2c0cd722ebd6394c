/*
 * Turns ISO offset timestamps from an operation summary into Istanbul-time text. describe always
 * writes the central record-time line and adds a device-time line only for captures from the
 * offline queue, using format for each value, which checks the pattern before parsing.
 */
package com.vellebex.reader;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Display text for the server and offline capture timestamps. */
final class RecordTimes {
    private static final ZoneId ISTANBUL = ZoneId.of("Europe/Istanbul");
    /**
     * Seconds and fractions are dropped from the display.
     */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.forLanguageTag("tr-TR"));
    /**
     * Seconds and either Z or a ±hh:mm offset are required; a value without seconds or with a
     * region zone name fails here before any parse.
     */
    private static final Pattern FORMAL =
            Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:\\d{2})$");

    private RecordTimes() {}

    /** Formats an ISO offset timestamp in Istanbul time. A missing or malformed value
     * returns an empty string. */
    static String format(String value) {
        if (value == null || !FORMAL.matcher(value).matches()) return "";
        try {
            // The catch covers strings that fit the pattern but are not real times, such as month
            // 13.
            return FORMAT.format(OffsetDateTime.parse(value).toInstant().atZone(ISTANBUL));
        } catch (Exception error) {
            return "";
        }
    }

    static String describe(JSONObject summary) {
        // A null summary still yields the central line, with its no-time text.
        if (summary == null) return "Merkez kayıt saati: Saat bilgisi yok";
        String official = format(summary.optString("createdAt", ""));
        StringBuilder text = new StringBuilder("Merkez kayıt saati: ")
                .append(official.isEmpty() ? "Saat bilgisi yok" : official);
        String phone = format(summary.optString("phoneRecordedAt", ""));
        // The phone line needs both a valid phoneRecordedAt and the offline-queue source;
        // phoneTimeIsOriginal picks its label and phoneClockAhead adds a note.
        boolean fromOfflineQueue = "offline-queue".equals(summary.optString("phoneTimeSource"));
        if (!phone.isEmpty() && fromOfflineQueue) {
            text.append('\n').append(summary.optBoolean("phoneTimeIsOriginal") ? "İlk telefon kaydı: " : "Telefon kaydı: ")
                    .append(phone).append(" · Cihaz saati");
            if (summary.optBoolean("phoneClockAhead")) text.append(" (telefon saati ileride olabilir)");
        }
        return text.toString();
    }
}
