// STAND-IN for the desktop's GUARD help, updates, the PIN reset and the reader mode routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

final class StandInGuard {
    private final StandInDesktop desktop;

    StandInGuard(StandInDesktop desktop) {
        this.desktop = desktop;
    }
}
