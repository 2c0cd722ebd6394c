/*
 * Manages capture image files laid out as root/scope/draft/machine-<uuid>.jpg, creating the
 * directory levels on demand. Every path goes through dir and file, which check the name formats,
 * refuse symbolic links and compare canonical parents, so a resolved path sits directly under its
 * expected parent. allocate reserves a new empty file, pending lists captures with content,
 * discardEmpty drops a zero-length leftover, and removeIfConfirmed deletes a file only when its
 * SHA-256 matches the given hash.
 */
package com.vellebex.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class MachineCaptureStore {
    private final File base;

    MachineCaptureStore(File root) throws IOException {
        if (root == null) throw new IOException("Çekim klasörü geçersiz.");
        if (!root.exists() && !root.mkdirs()) throw new IOException("Çekim klasörü açılamadı.");
        // base is kept canonical so the parent comparisons in childDir and file compare resolved
        // paths.
        base = directory(root);
    }

    private static File directory(File file) throws IOException {
        if (!file.isDirectory() || Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Çekim klasörü doğrulanamadı.");
        }
        return file.getCanonicalFile();
    }

    private File childDir(File parent, String name, boolean create) throws IOException {
        File target = new File(parent, name);
        if (!target.exists()) {
            // With create false, a missing directory yields null, which callers treat as nothing
            // stored rather than as an error.
            if (!create) return null;
            if (!target.mkdir()) throw new IOException("Çekim klasörü oluşturulamadı.");
        }
        File canonical = directory(target);
        if (!parent.equals(canonical.getParentFile())) {
            throw new IOException("Çekim kapsamı doğrulanamadı.");
        }
        return canonical;
    }

    private File dir(String scope, String draft, boolean create) throws IOException {
        if (scope == null || !scope.matches("[a-f0-9]{64}")
                || draft == null || !draft.matches("[\\w-]{1,100}")) {
            throw new IOException("Çekim kapsamı doğrulanamadı.");
        }
        File scopeDir = childDir(base, scope, create);
        return scopeDir == null ? null : childDir(scopeDir, draft, create);
    }

    private static boolean validName(String name) {
        return name != null && name.matches("machine-[a-f0-9-]{36}\\.jpg");
    }

    private File file(String scope, String draft, String name, boolean create) throws IOException {
        if (!validName(name)) throw new IOException("Çekim adı doğrulanamadı.");
        File parent = dir(scope, draft, create);
        if (parent == null) return null;
        File file = new File(parent, name);
        // The check also runs for a file that does not exist yet, since getCanonicalFile resolves
        // non-existent paths.
        if (Files.isSymbolicLink(file.toPath())
                || !parent.equals(file.getCanonicalFile().getParentFile())) {
            throw new IOException("Çekim yolu doğrulanamadı.");
        }
        return file;
    }

    File allocate(String scope, String draft) throws IOException {
        File file = file(scope, draft, "machine-" + UUID.randomUUID() + ".jpg", true);
        // createNewFile fails when the name already exists, so a repeated UUID throws instead of
        // reusing a file.
        if (!file.createNewFile()) throw new IOException("Çekim dosyası oluşturulamadı.");
        return file;
    }

    File existing(String scope, String draft, String name) throws IOException {
        File file = file(scope, draft, name, false);
        return file != null && file.isFile() ? file : null;
    }

    List<File> pending(String scope, String draft) throws IOException {
        File parent = dir(scope, draft, false);
        List<File> files = new ArrayList<>();
        if (parent == null) return files;
        File[] matches = parent.listFiles();
        if (matches == null) throw new IOException("Çekimler okunamadı.");
        // Oldest first by modification time, with ties broken by name. The filter below keeps only
        // regular, non-empty files matching the capture name pattern, so zero-length files just
        // allocated are skipped.
        Arrays.sort(matches, Comparator.comparingLong(File::lastModified)
                .thenComparing(File::getName));
        for (File match : matches) {
            if (validName(match.getName())
                    && !Files.isSymbolicLink(match.toPath())
                    && match.isFile()
                    && match.length() > 0L
                    && parent.equals(match.getCanonicalFile().getParentFile())) {
                files.add(match);
            }
        }
        return files;
    }

    void discardEmpty(String scope, String draft, String name) throws IOException {
        File file = file(scope, draft, name, false);
        // Only a file that exists and is still zero-length is deleted; a missing file or one with
        // content is left alone without an error.
        if (file != null && file.exists() && file.isFile() && file.length() == 0L
                && !file.delete()) {
            throw new IOException("Boş çekim kaldırılamadı.");
        }
    }

    boolean removeIfConfirmed(String scope, String draft, String name, String expectedSha256)
            throws Exception {
        // The hash must be 64 lowercase hex digits; an uppercase hash returns false without
        // reading the file.
        if (expectedSha256 == null || !expectedSha256.matches("[a-f0-9]{64}")) return false;
        File file = file(scope, draft, name, false);
        if (file == null || !file.isFile() || file.length() == 0L) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder actual = new StringBuilder();
        // Each byte becomes two lowercase hex digits, with the mask turning byte -1 into "ff", to
        // match the expected format.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // delete runs only on a match, and the result is false on a mismatch or a failed delete.
        return expectedSha256.equals(actual.toString()) && file.delete();
    }
}
