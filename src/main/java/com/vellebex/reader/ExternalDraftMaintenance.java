package com.vellebex.reader;

import java.io.IOException;

/**
 * Process-wide guard: while an update or matching check runs, reservations
 * for other work are refused.
 */
final class ExternalDraftMaintenance {
    private static boolean checking;
    /**
     * A true result holds the guard until release; a false result means another check holds it.
     */
    static boolean acquire() {
        synchronized (ExternalDraftMaintenance.class) {
            if (checking) return false;
            checking = true;
            return true;
        }
    }
    static synchronized void release() { checking = false; }

    interface Work<T> { T run() throws Exception; }

    /**
     * Work runs under the class lock, so acquire cannot set the flag until the work returns.
     */
    static synchronized <T> T reserve(Work<T> work) throws Exception {
        if (checking) throw new IOException("Güncelleme veya eşleştirme kontrolü sürüyor; tekrar deneyin.");
        return work.run();
    }
}
