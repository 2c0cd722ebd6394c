package com.vellebex.reader;

import java.util.Arrays;

final class SigningPolicy {
    /**
     * Accepts the same single signer, or a rotation where the update's signing history extends the
     * installed history and each history ends with that side's signer.
     */
    static boolean accepts(String[] installed, String[] installedHistory, String[] update, String[] updateHistory) {
        if (installed == null || update == null || installed.length != 1 || update.length != 1) return false;
        if (Arrays.equals(installed, update)) return true;
        if (installedHistory == null || updateHistory == null || installedHistory.length < 1 || updateHistory.length <= installedHistory.length
                || !installed[0].equals(installedHistory[installedHistory.length - 1])
                || !update[0].equals(updateHistory[updateHistory.length - 1])) return false;
        // installedHistory must be an exact prefix of updateHistory.
        for (int i = 0; i < installedHistory.length; i++) if (!installedHistory[i].equals(updateHistory[i])) return false;
        return true;
    }
}
