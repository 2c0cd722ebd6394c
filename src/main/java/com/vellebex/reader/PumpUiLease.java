package com.vellebex.reader;

/** Pompa işleminin hangi ekrana ve ne kadar süreyle bağlı olduğunu güvenli biçimde taşır. */
final class PumpUiLease {
    private long generation = 0;
    private long deadline = 0;
    private String identity = "";

    /** Kimlik değiştiğinde eski süreyi ve kuşağı geçersiz kılar. */
    synchronized long begin(String nextIdentity) {
        // The same identity keeps the generation and deadline. A new identity makes older
        // generations fail current().
        if (!identity.equals(nextIdentity)) {
            identity = nextIdentity;
            generation++;
            deadline = 0;
        }
        return generation;
    }

    synchronized boolean current(long expectedGeneration, String expectedIdentity) {
        return generation == expectedGeneration && identity.equals(expectedIdentity);
    }

    synchronized void invalidate() {
        generation++;
        deadline = 0;
    }

    synchronized void hide() {
        deadline = 0;
    }

    /**
     * Ekranın kapalı kaldığı süreyi kalan süreden düşer. Negatif veya bozuk
     * pause-resume değerleri hiçbir zaman tam 120 sn güven süresini uzatamaz.
     */
    synchronized boolean show(long expectedGeneration, String expectedIdentity,
            long authorizedUntil, long authorizedAt, long pausedAt, long resumedAt) {
        if (!current(expectedGeneration, expectedIdentity)) return false;
        // The lease is capped at 120000 ms. For example, 150 s authorized and 30 s hidden leave 90
        // s, so the deadline is resumedAt + 90000. A negative hidden span counts as 0.
        long lease = Math.min(120_000, authorizedUntil - authorizedAt);
        long hidden = Math.max(0, resumedAt - pausedAt);
        long remaining = Math.max(0, lease - hidden);
        deadline = remaining > 0 ? resumedAt + remaining : 0;
        return remaining > 0;
    }

    synchronized long seconds(long elapsedNow) {
        long left = deadline - elapsedNow;
        // Rounds up: 1001 ms left shows as 2 seconds.
        return left <= 0 ? 0 : (left + 999) / 1000;
    }
}
