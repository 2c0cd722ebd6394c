// STAND-IN for the desktop's stock, sections, orders, values and offline queue routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

final class StandInStock {
    private final StandInDesktop desktop;

    StandInStock(StandInDesktop desktop) {
        this.desktop = desktop;
    }
}
