/*
 * Encrypts and decrypts draft byte arrays with an AES-256-GCM key kept in the Android Keystore.
 * Each sealed value is a four-byte header, then the 12-byte IV, then the ciphertext with its
 * 16-byte tag. seal may create the key on first use, but only when the directory holds no .sealed
 * or .tmp files and capturePending reports false. open never creates a key, so a missing key makes
 * it throw instead of starting a new key. All instances share one static lock for key lookup and
 * creation.
 */
package com.vellebex.reader;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AndroidExternalDraftCrypto implements ExternalDraftStore.Crypto {
    private static final String ALIAS = "vellebex.external-document-draft.v1";
    private static final byte[] AAD =
            "VELLEBEX_EXTERNAL_DOCUMENT_DRAFT_V1".getBytes(StandardCharsets.UTF_8);

    /**
     * The fixed header is written first by seal and checked byte for byte by open.
     */
    private static final byte[] MAGIC = {'E', 'S', 'G', '1'};
    /**
     * The lock is static, so two instances in one process cannot both find no key and each
     * generate one under the same alias.
     */
    private static final Object KEY_LOCK = new Object();
    private final File directory;
    private final BooleanSupplier capturePending;

    AndroidExternalDraftCrypto(File directory) {
        // With this constructor the pending-capture check is always false, so only the directory
        // contents can block key creation.
        this(directory, () -> false);
    }

    AndroidExternalDraftCrypto(File directory, BooleanSupplier capturePending) {
        if (directory == null || capturePending == null) {
            throw new IllegalArgumentException("Taslak klasörü gerekli.");
        }
        this.directory = directory;
        this.capturePending = capturePending;
    }

    /**
     * Throws instead of returning false when the path is a file or cannot be listed, so an unclear
     * state never counts as empty; a directory holding only "a.tmp" returns true.
     */
    private boolean hasData() throws Exception {
        if (!directory.exists()) return false;
        if (!directory.isDirectory()) {
            throw new Exception("Taslak klasörü geçersiz; kayıtlar korundu.");
        }
        var entries = directory.listFiles((dir, name) ->
                name.endsWith(".sealed") || name.endsWith(".tmp"));
        if (entries == null) {
            throw new Exception("Taslak klasörü okunamadı; kayıtlar korundu.");
        }
        return entries.length > 0;
    }

    private SecretKey key(boolean create) throws Exception {
        synchronized (KEY_LOCK) {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            Key existing = store.getKey(ALIAS, null);
            if (existing != null) {
                if (!(existing instanceof SecretKey secret)) {
                    throw new Exception("Taslak anahtarı geçersiz; kayıtlar korundu.");
                }
                return secret;
            }
            // Existing sealed or temporary files were made with an earlier key, and a new key
            // cannot authenticate them, so creation is refused whenever such data or a pending
            // capture exists.
            if (!create || hasData() || capturePending.getAsBoolean()) {
                throw new Exception("Taslak şifreleme anahtarı bulunamadı; kayıtlar silinmedi.");
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Randomized encryption is required, so the keystore creates each IV itself and seal
            // reads it back from the cipher.
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            return generator.generateKey();
        }
    }

    @Override
    public byte[] seal(byte[] value) throws Exception {
        if (value == null || value.length == 0) throw new IllegalArgumentException("Taslak boş.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] iv = cipher.getIV();
        // open always reads exactly 12 IV bytes, so any other IV length would make the blob
        // unreadable.
        if (iv == null || iv.length != 12) throw new Exception("Taslak şifreleme başlatılamadı.");
        // The same associated data must be fed in open, or the tag check fails.
        cipher.updateAAD(AAD);
        byte[] ciphertext = cipher.doFinal(value);
        // For example, a 10-byte value gives 26 bytes of ciphertext (10 plus the 16-byte tag), so
        // the sealed array is 4 + 12 + 26 = 42 bytes.
        byte[] sealed = new byte[MAGIC.length + iv.length + ciphertext.length];
        System.arraycopy(MAGIC, 0, sealed, 0, MAGIC.length);
        System.arraycopy(iv, 0, sealed, MAGIC.length, iv.length);
        System.arraycopy(ciphertext, 0, sealed, MAGIC.length + iv.length, ciphertext.length);
        return sealed;
    }

    @Override
    public byte[] open(byte[] stored) throws Exception {
        // 32 bytes is the smallest valid blob: header 4, IV 12 and tag 16 with an empty payload.
        if (stored == null || stored.length < MAGIC.length + 12 + 16
                || !Arrays.equals(Arrays.copyOfRange(stored, 0, MAGIC.length), MAGIC)) {
            throw new Exception("Şifreli taslak geçersiz; dosya korundu.");
        }
        byte[] iv = Arrays.copyOfRange(stored, MAGIC.length, MAGIC.length + 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        // doFinal checks the GCM tag and throws if the key, the associated data or any stored byte
        // differs.
        return cipher.doFinal(stored, MAGIC.length + 12, stored.length - MAGIC.length - 12);
    }
}
