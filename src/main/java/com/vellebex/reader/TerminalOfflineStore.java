/*
 * Stores the offline queue as one encrypted file in the no-backup directory through AtomicFile. On
 * write, the payload is Base64-encoded, encrypted by TokenStore and saved as UTF-8 text, and read
 * reverses these steps.
 */
package com.vellebex.reader;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class TerminalOfflineStore implements OfflineIntentQueue.Store {
    private final AtomicFile file;

    TerminalOfflineStore(Context context) {
        this(context, "terminal-offline-intents.enc");
    }

    TerminalOfflineStore(Context context, String fileName) {
        // The name may only contain lowercase letters, digits, dots and hyphens, and no slash, so
        // the file cannot sit outside the no-backup directory.
        if (!fileName.matches("[a-z0-9.-]{1,100}"))
            throw new IllegalArgumentException("Geçersiz saklama adı");
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), fileName));
    }

    @Override
    public byte[] read() throws Exception {
        // Returns null only when neither the file nor its AtomicFile backup exists.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists())
            return null;
        if (file.getBaseFile().length() > 10_000_000L)
            throw new IOException("Kuyruk dosyası çok büyük.");
        String encrypted = new String(file.readFully(), StandardCharsets.UTF_8);
        return Base64.decode(TokenStore.decrypt(encrypted), Base64.NO_WRAP);
    }

    @Override
    public void write(byte[] payload) throws Exception {
        byte[] encrypted = TokenStore.encrypt(Base64.encodeToString(payload, Base64.NO_WRAP))
                .getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(encrypted);
            // The bytes are synced to disk before finishWrite commits them.
            output.getFD().sync();
            file.finishWrite(output);
            // The write is committed; a failed read-back must not abort it.
            output = null;
            // The committed file is read back and compared byte for byte.
            if (!Arrays.equals(file.readFully(), encrypted))
                throw new IOException("Kuyruk kaydı diskte doğrulanamadı.");
        } catch (Exception exception) {
            // failWrite is called only before commit, while output is still set.
            if (output != null) file.failWrite(output);
            throw exception;
        }
    }
}
