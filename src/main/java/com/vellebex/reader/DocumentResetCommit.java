package com.vellebex.reader;

/**
 * Writes a replacement value and writes the previous value back when the
 * replacement cannot be saved.
 */
final class DocumentResetCommit {
    /** Result-returning write. */
    interface Store {
        boolean write(String value);
    }

    private DocumentResetCommit() {
    }

    /**
     * @param store target of both writes
     * @param previous value restored when the replacement write fails
     * @param replacement value written first
     */
    static boolean commitOrRestore(Store store, String previous,
            String replacement) {
        // A RuntimeException from the first write leads to the same restore as a false result.
        try {
            if (store.write(replacement)) return true;
        } catch (RuntimeException ignored) {
            // Fall through to the same recovery action as a false commit.
        }
        try {
            // The restore result is ignored. False always means the replacement was not stored,
            // whatever the state of the previous value.
            store.write(previous);
        } catch (RuntimeException ignored) {
            // The caller has no additional recovery path; report failure.
        }
        return false;
    }
}
