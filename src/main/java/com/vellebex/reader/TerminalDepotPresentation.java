/*
 * Static helpers that produce the depot screen's labels: an action title, an area name, and search
 * help text that depends on all-area access.
 */
package com.vellebex.reader;

final class TerminalDepotPresentation {
    private TerminalDepotPresentation() {}

    static String actionTitle(boolean allAreas, String area, boolean linkedLocation) {
        // Only all-area access, no linked location and that exact area name give the alternate
        // title.
        if (allAreas && !linkedLocation && "Madeni Yağlar".equals(area)) return "Periyodik yağlama";
        return "Araca malzeme çık";
    }

    static String area(String depotName, boolean allAreas) {
        return allAreas ? "Tüm depolar" : depotName;
    }

    static String searchHelp(boolean allAreas) {
        return allAreas
                ? "Seçtiğiniz deponun malzemeleri listelenir. Arama stok değiştirmez."
                : "Yalnızca bağlı olduğunuz deponun malzemeleri listelenir. Arama stok değiştirmez.";
    }
}
