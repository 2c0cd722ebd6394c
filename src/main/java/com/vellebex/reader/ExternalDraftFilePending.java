/*
 * Records in private preferences that a file selection has started, and in memory whether that
 * selection is being read, so only one selection runs at a time. begin checks both flags and
 * commits the preference inside ExternalDraftMaintenance.reserve, so it fails while a maintenance
 * check holds the guard. startReading needs the committed flag and an idle reader. finishReading
 * or finishAndClear then resets the reader, and clear removes the flag only when no read is
 * running. Every method is synchronized on this class.
 */
package com.vellebex.reader;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Tracks a pending file selection in preferences and whether it is currently being read. */
final class ExternalDraftFilePending {
    private static final String PREF = "external-draft-file-reservation";
    private static final String KEY = "pending";
    private static final AtomicBoolean reading = new AtomicBoolean();

    static synchronized boolean pending(Context context) {
        try {
            return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY, false);
        } catch (RuntimeException e) {
            // A preference read that throws counts as pending, so an unreadable state blocks a new
            // selection instead of allowing one.
            return true;
        }
    }

    static synchronized void begin(Context context) throws IOException {
        try {
            ExternalDraftMaintenance.reserve(() -> {
                if (pending(context) || reading.get()) {
                    throw new IOException("Önce önceki dosya seçimini tamamlayın.");
                }
                // commit() writes synchronously and returns false on failure, so the selection
                // never starts without a stored flag.
                if (!context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                        .edit().putBoolean(KEY, true).commit()) {
                    throw new IOException("Dosya seçimi güvenle başlatılamadı.");
                }
                return null;
            });
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("Evrak işlemi başlatılamadı.", e); }
    }

    static synchronized void startReading(Context context) throws IOException {
        // compareAndSet lets only one caller move the reader from idle to reading; a second call
        // fails until finishReading resets it.
        if (!pending(context) || !reading.compareAndSet(false, true)) {
            throw new IOException("Dosya seçimi doğrulanamadı.");
        }
    }

    static synchronized void finishReading() { reading.set(false); }

    static synchronized void finishAndClear(Context context) throws IOException {
        reading.set(false);
        clear(context);
    }

    static synchronized void clear(Context context) throws IOException {
        // Cancelling is refused mid-read, so the flag cannot disappear under a running reader.
        if (reading.get()) throw new IOException(
                "Dosya okunurken seçim iptal edilemez; işlemin bitmesini bekleyin.");
        if (!context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().remove(KEY).commit()) {
            throw new IOException("Dosya seçimi durumu temizlenemedi.");
        }
    }
}
