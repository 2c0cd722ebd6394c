/*
 * Builds the header texts shown in the terminal: a two-line area and responsible-person text, plus
 * a label and an opaque ARGB color for the connection state.
 */
package com.vellebex.reader;

import org.json.JSONObject;

final class TerminalHeaderInfo {
    private TerminalHeaderInfo() {}

    static String identity(JSONObject header) {
        // A null header gives a fixed waiting text; otherwise the area comes from
        // TerminalDepotPresentation and falls back to a text chosen by terminalProfile.
        if (header == null) return "Alan bilgisi bekleniyor";
        String area = TerminalDepotPresentation.area(header.optString("depotName").trim(),
                header.optBoolean("multiDepot"));
        if (area.isEmpty()) {
            area = "driver".equals(header.optString("terminalProfile")) ? "Şoför terminali"
                    : "main".equals(header.optString("terminalProfile")) ? "Tüm depolar"
                    : "Yetkili alan";
        }
        String responsible = header.optString("responsible").trim();
        // A blank responsible value is replaced by a placeholder, so the result always has two
        // lines.
        return area + "\n" + (responsible.isEmpty() ? "Sorumlu belirtilmedi" : responsible);
    }

    static String connectionLabel(String state) {
        if ("connected".equals(state)) return "Merkeze bağlı";
        if ("offline".equals(state)) return "Merkeze bağlantı yok";
        if ("unpaired".equals(state)) return "Eşleştirme bekleniyor";
        return "Bağlantı kontrol ediliyor";
    }

    static int connectionColor(String state) {
        // Offline and unpaired share one color, and any other state, null included, gets the
        // checking color.
        return "connected".equals(state) ? 0xFF16834C
                : "offline".equals(state) || "unpaired".equals(state)
                ? 0xFFC13246 : 0xFFA76512;
    }
}
