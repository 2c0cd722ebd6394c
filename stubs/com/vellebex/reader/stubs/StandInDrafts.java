// STAND-IN for the desktop's external service drafts routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

final class StandInDrafts {
    private final StandInDesktop desktop;

    StandInDrafts(StandInDesktop desktop) {
        this.desktop = desktop;
    }
}
