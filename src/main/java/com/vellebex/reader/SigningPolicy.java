package com.vellebex.reader;

import java.util.Arrays;

final class SigningPolicy {
    /**
     * Accepts the same single signer, or a rotation where the new backup chain extends the old one
     * and each chain ends with that side's signer.
     */
    static boolean accepts(String[] previous, String[] previousBackup, String[] pinned, String[] backup) {
        if (previous == null || pinned == null || previous.length != 1 || pinned.length != 1) return false;
        if (Arrays.equals(previous, pinned)) return true;
        if (previousBackup == null || backup == null || previousBackup.length < 1 || backup.length <= previousBackup.length
                || !previous[0].equals(previousBackup[previousBackup.length - 1])
                || !pinned[0].equals(backup[backup.length - 1])) return false;
        // previousBackup must be an exact prefix of backup.
        for (int i = 0; i < previousBackup.length; i++) if (!previousBackup[i].equals(backup[i])) return false;
        return true;
    }
}
