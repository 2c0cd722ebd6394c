package com.vellebex.reader;

final class OfflineLease {
    // Valid while neither wall clock nor elapsed time went backwards or past the lifetime (max 8 hours).
    static boolean valid(long lifetime, long issuedAt, long issuedElapsed,
            int version, long now, long elapsed, int expectedVersion) {
        // The lease ends as soon as either clock reaches the lifetime, so adjusting only one clock
        // does not extend it.
        return lifetime > 0 && lifetime <= 8 * 60 * 60 * 1000L
                && version >= 0 && version == expectedVersion
                && now >= issuedAt && elapsed >= issuedElapsed
                && now - issuedAt < lifetime && elapsed - issuedElapsed < lifetime;
    }
}
