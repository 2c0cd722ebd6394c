package com.vellebex.reader;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers scan keys whose capture was saved or removed, so a following Enter for the
 * same key can be recognized as a duplicate.
 */
final class ScanFence {
    private final Set<String> closed = new HashSet<>();

    /**
     * Records a non-empty key when its status is "removed" or "saved".
     */
    void observe(String messageKey, String status) {
        // Null or empty keys and any other status are ignored.
        if (messageKey != null && !messageKey.isEmpty()
                && ("removed".equals(status) || "saved".equals(status))) {
            closed.add(messageKey);
        }
    }

    /**
     * Returns whether the key was recorded and clears all recorded keys. While a dialog
     * is visible nothing is taken and the memory is kept.
     */
    boolean take(String messageKey, boolean dialogVisible) {
        // Nothing is cleared while a dialog is visible, so the memory survives until the next take
        // without a dialog.
        if (dialogVisible) return false;
        boolean duplicate = closed.contains(messageKey);
        // Cleared on every take, so a recorded key can only mark the very next Enter as a
        // duplicate.
        closed.clear();
        return duplicate;
    }
}
