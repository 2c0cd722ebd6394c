package com.vellebex.reader;

/**
 * A short ambiguity buffer, not an optimistic success system.
 *
 * <p>A single failed probe shortly after a recent success reports "checking"
 * instead of "offline". Two consecutive failures or an authorization failure
 * report "offline"; any success clears the failure state immediately.</p>
 */
final class ConnectionTracker {
    static final long TTL_MS = 12_000L;
    static final long RETRY_MS = 3_500L;

    private long successAt = -1L;
    private long failedAt = -1L;
    private int failures;
    private boolean blocked;

    void success(long now) {
        successAt = now;
        failedAt = -1L;
        failures = 0;
        blocked = false;
    }

    void failure(long now, boolean authorization) {
        // failedAt marks the first failure of the current run.
        if (failures == 0) failedAt = now;
        failures++;
        blocked |= authorization;
    }

    void reset() {
        successAt = failedAt = -1L;
        failures = 0;
        blocked = false;
    }

    int failures() {
        return failures;
    }

    String state(long now, boolean paired, boolean endpointReady) {
        if (!paired) return "unpaired";
        if (!endpointReady) return "checking";
        if (blocked || failures >= 2) return "offline";
        if (failures > 0) {
            // One failure reads "checking" only within 12 s of a success and 3.5 s of that
            // failure. For example, success at 0 and failure at 10000, checked at 12500, gives
            // offline.
            return successAt >= 0L && now - successAt < TTL_MS
                    && now - failedAt < RETRY_MS ? "checking" : "offline";
        }
        // Before any success, state stays "checking", not "offline".
        if (successAt < 0L) return "checking";
        return now - successAt < TTL_MS ? "connected" : "offline";
    }
}
