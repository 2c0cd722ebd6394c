/*
 * Streams a download to a destination while hashing it with SHA-256 and reporting whole-percent
 * progress. Before any read, the size must be between 1 byte and 128 MiB and the hash exactly 64
 * lowercase hex characters. Afterwards the result is rejected unless its length and lowercase hex
 * digest match the expected values.
 */
package com.vellebex.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.IntConsumer;

final class UpdateDownload {
    static void copy(InputStream source, OutputStream destination, long expectedSize,
                     String expectedSha256, IntConsumer progress) throws Exception {
        if (expectedSize < 1 || expectedSize > 128L * 1024 * 1024 ||
                expectedSha256 == null || !expectedSha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Güncelleme bilgisi doğrulanamadı.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768];
        int read;
        long total = 0;
        int lastProgress = -1;
        progress.accept(0);
        while ((read = source.read(buffer)) != -1) {
            if (read == 0) continue;
            total += read;
            // Fails as soon as the stream exceeds the expected size, before the extra bytes are
            // written.
            if (total > expectedSize) throw new IOException("Güncelleme boyutu uyuşmuyor.");
            destination.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            // Progress is floored and reported only when it changes, e.g. 50,000 of 200,000 bytes
            // gives 25.
            int percent = (int) ((total * 100L) / expectedSize);
            if (percent != lastProgress) {
                progress.accept(percent);
                lastProgress = percent;
            }
        }
        StringBuilder actualSha256 = new StringBuilder();
        for (byte value : digest.digest()) actualSha256.append(String.format(
                Locale.ROOT, "%02x", value & 255));
        // Checked after the loop, so a stream shorter than expected is caught as well.
        if (total != expectedSize || !expectedSha256.equals(actualSha256.toString())) {
            throw new IOException("İndirilen güncelleme doğrulanamadı. Yeniden deneyin.");
        }
    }
}
