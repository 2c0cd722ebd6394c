// STAND-IN for the desktop's machine workspaces routes (part of StandInDesktop, not the real desktop).
package com.vellebex.reader.stubs;

final class StandInMachines {
    private final StandInDesktop desktop;

    StandInMachines(StandInDesktop desktop) {
        this.desktop = desktop;
    }
}
