/*
 * Turns Turkish tile titles and button labels into icon names. Text is trimmed and lowercased with
 * Turkish rules. If nothing matches, the caller's fallback is returned.
 */
package com.vellebex.reader;

import java.util.Locale;

/** Maps UI wording to icon names. */
final class TerminalIconNames {
    private TerminalIconNames() {}

    private static String normalized(String value) {
        return value == null ? "" : value.trim().toLowerCase(
                Locale.forLanguageTag("tr-TR"));
    }

    /**
     * Needs an exact match after normalizing, so "  Krokili Talep " gives blueprint.
     */
    static String forTile(String title, String fallback) {
        switch (normalized(title)) {
            case "model atölyesi": return "workshop3d";
            case "krokili talep": return "blueprint";
            case "parça ve tesis tanıtımı": return "partCard";
            case "fotoğraf / pdf seç": return "photoFile";
            case "fatura fotoğrafı çek": case "diğer evrakı çek": return "camera";
            default: return fallback;
        }
    }

    /**
     * Checks prefixes in order and the first hit wins, so labels with extra text after them, like
     * "Tekrar çek (2)", still match. Only "ara" and "malzemeyi bul" need an exact match.
     */
    static String forButton(String label, String fallback) {
        String normalized = normalized(label);
        if (normalized.startsWith("barkodla malzeme tanımla")) return "barcode";
        // Both the full-width and ASCII plus-sign forms are accepted.
        if (normalized.startsWith("yeni parça ekle") || normalized.startsWith("＋ yeni parça ekle")
                || normalized.startsWith("+ yeni parça ekle")) return "partAdd";
        if (normalized.startsWith("malzemeyi tanımla") || normalized.startsWith("tanımı düzenle")) return "partCard";
        if (normalized.startsWith("fotoğraf çek") || normalized.startsWith("fotoğrafı yeniden çek")
                || normalized.startsWith("tekrar çek")) return "camera";
        if (normalized.startsWith("fotoğraf / pdf seç") || normalized.startsWith("galeriden")) return "photoFile";
        if (normalized.startsWith("taslak kaydet")) return "save";
        if (normalized.equals("ara") || normalized.equals("malzemeyi bul")) return "search";
        if (normalized.startsWith("ana sayfaya dön")) return "home";
        if (normalized.startsWith("önceki sayfa") || normalized.startsWith("‹ önceki")) return "back";
        if (normalized.startsWith("listeyi yenile") || normalized.startsWith("iş emrini yenile")
                || normalized.startsWith("güncel kartı yenile")) return "update";
        return fallback;
    }
}
