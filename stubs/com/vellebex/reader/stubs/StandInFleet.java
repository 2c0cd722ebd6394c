// STAND-IN for the desktop's vehicle QR, maintenance card and stock count routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

final class StandInFleet {
    private final StandInDesktop desktop;

    StandInFleet(StandInDesktop desktop) {
        this.desktop = desktop;
    }
}
