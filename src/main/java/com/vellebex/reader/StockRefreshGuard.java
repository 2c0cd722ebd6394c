/*
 * Decides whether a finished stock refresh still applies to the screen state it started from, and
 * which HTTP statuses end the session.
 */
package com.vellebex.reader;

final class StockRefreshGuard {
    private StockRefreshGuard() {}

    /**
     * True only if the screen is started, ready, not destroyed and authenticated, and every
     * captured value equals its current one. An empty current request always fails, and current
     * strings must be non-null.
     */
    static boolean current(boolean started, boolean ready, boolean destroyed, boolean authenticated,
                           long startedEpoch, long currentEpoch, long startedSequence, long currentSequence,
                           int startedVersion, int currentVersion, String startedRequest, String currentRequest,
                           String startedBarcode, String currentBarcode, String startedScan, String currentScan,
                           int startedCount, int currentCount, String startedBatch, String currentBatch) {
        return started && ready && !destroyed && authenticated && startedEpoch == currentEpoch
                && startedSequence == currentSequence && startedVersion == currentVersion
                && !currentRequest.isEmpty() && currentRequest.equals(startedRequest)
                && currentBarcode.equals(startedBarcode) && currentScan.equals(startedScan)
                && startedCount == currentCount && currentBatch.equals(startedBatch);
    }

    /**
     * Only 401, 403 and 423 count as session-ending, and every other status leaves it intact.
     */
    static boolean invalidates(int status) {
        return status == 401 || status == 403 || status == 423;
    }
}
