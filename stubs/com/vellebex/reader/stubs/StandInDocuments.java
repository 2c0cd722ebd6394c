// STAND-IN for the desktop's work-order documents and invoices routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

final class StandInDocuments {
    private final StandInDesktop desktop;

    StandInDocuments(StandInDesktop desktop) {
        this.desktop = desktop;
    }
}
