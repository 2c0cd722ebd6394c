/*
 * Checks the screen to return to from updates: five known targets pass through, and anything else,
 * null included, becomes "menu". A matching button label is chosen for each.
 */
package com.vellebex.reader;

final class TerminalNavigation {
    private TerminalNavigation() {}
    static String updatesReturn(String target) {
        return "settings".equals(target) || "guard".equals(target)
                || "menu".equals(target) || "operations".equals(target)
                || "operation".equals(target) ? target : "menu";
    }
    static String updatesReturnLabel(String target) {
        return "settings".equals(target) ? "Ayarlara dön"
                : "guard".equals(target) ? "GUARD'a dön"
                : "operations".equals(target) ? "İşlemlere dön"
                : "operation".equals(target) ? "Ana sayfaya dön" : "Menüye dön";
    }
}
