package com.vellebex.reader;

final class TerminalHomeRules {
    /**
     * True only when connected, not adding a new part, with profile exactly "Madeni Yağlar", guard
     * "vehicle" and a null or empty registration.
     */
    static boolean companyFilter(boolean connected, String profile, boolean newPart,
            String guard, String registration) {
        return connected && !newPart && "Madeni Yağlar".equals(profile)
                && "vehicle".equals(guard) && (registration == null || registration.isEmpty());
    }
}
