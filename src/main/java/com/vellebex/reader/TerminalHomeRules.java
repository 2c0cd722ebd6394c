package com.vellebex.reader;

final class TerminalHomeRules {
    /**
     * True only when connected, not creating a new product, with depotName exactly "Madeni Yağlar",
     * mode "vehicle" and a null or empty vehicleId.
     */
    static boolean companyFilter(boolean connected, String depotName, boolean creating,
            String mode, String vehicleId) {
        return connected && !creating && "Madeni Yağlar".equals(depotName)
                && "vehicle".equals(mode) && (vehicleId == null || vehicleId.isEmpty());
    }
}
