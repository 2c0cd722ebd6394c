// STAND-IN for the desktop's fuel and AdBlue pumps routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

final class StandInPumps {
    private final StandInDesktop desktop;

    StandInPumps(StandInDesktop desktop) {
        this.desktop = desktop;
    }
}
