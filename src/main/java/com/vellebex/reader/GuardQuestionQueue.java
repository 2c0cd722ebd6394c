/*
 * Keeps up to LIMIT help questions in a small binary file, where they wait on the phone until they
 * are acknowledged by id. Each question passes through redact() when it is enqueued and again when
 * it is read back, and the file is validated on every read. Writes go through a temporary file and
 * a move. The non-private operations are synchronized on the queue instance, so each
 * read-modify-write finishes before the next one starts.
 */
package com.vellebex.reader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class GuardQuestionQueue {
    static final int LIMIT = 50;
    private static final int MAGIC = 0x47485131; // GHQ1
    private final File file;

    static final class Entry {
        final String id;
        final String question;
        final boolean unresolved;
        Entry(String id, String question, boolean unresolved) {
            this.id = id; this.question = question; this.unresolved = unresolved;
        }
    }

    GuardQuestionQueue(File file) { this.file = file; }

    /**
     * Runs GuardSecretRedactor first, then replaces control characters and masks labelled secrets,
     * bearer values, three-part eyJ tokens, web addresses, drive-letter paths, e-mail addresses
     * and runs of six or more digits.
     */
    static String redact(String value) {
        return GuardSecretRedactor.redact(value)
                .replaceAll("[\\p{Cntrl}]", " ")
                .replaceAll("(?iu)\\b(?:parola(?:m)?|şifre(?:m)?|sifre(?:m)?|pin(?:im)?|password|secret|token|api[_ -]?key)\\s*[:=]\\s*\\S+", "[gizlendi]")
                .replaceAll("(?i)\\bBearer\\s+\\S+", "[gizlendi]")
                .replaceAll("\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+(?:\\.[A-Za-z0-9_-]+)?", "[gizlendi]")
                .replaceAll("(?i)https?://\\S+", "[adres]")
                .replaceAll("(?i)[A-Z]:\\\\\\S+", "[dosya]")
                .replaceAll("[\\w.+-]+@[\\w.-]+\\.[A-Za-z]{2,}", "[e-posta]")
                .replaceAll("\\b\\d{6,}\\b", "[numara]")
                .trim();
    }

    synchronized List<Entry> read() throws IOException {
        ArrayList<Entry> result = new ArrayList<>();
        if (!file.exists()) return result;
        if (file.length() > 100_000) throw new IOException("Yardım kuyruğu doğrulanamadı.");
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            // The layout is a magic int and an entry count, followed for each entry by the id and
            // question in modified UTF-8 and then the unresolved flag.
            if (input.readInt() != MAGIC) throw new IOException("Yardım kuyruğu doğrulanamadı.");
            int count = input.readInt(); if (count < 0 || count > LIMIT) throw new IOException("Yardım kuyruğu sınırı.");
            for (int i = 0; i < count; i++) {
                String id = input.readUTF(), question = input.readUTF();
                // An id must be 36 characters of lowercase hex digits and hyphens, which is the
                // length of a UUID string.
                if (!id.matches("[a-f0-9-]{36}") || question.length() > 800) throw new IOException("Yardım kuyruğu doğrulanamadı.");
                result.add(new Entry(id, redact(question), input.readBoolean()));
            }
            // Any byte left after the counted entries marks the file as invalid.
            if (input.read() != -1) throw new IOException("Yardım kuyruğu doğrulanamadı.");
        }
        return result;
    }

    // Writes to a temporary file first, then replaces the queue file.
    private void write(List<Entry> entries) throws IOException {
        // The random suffix keeps temporary files apart, and building it on the queue file's path
        // keeps the move inside one directory.
        File temp = new File(file.getPath() + ".tmp-" + UUID.randomUUID());
        try {
            try (FileOutputStream out = new FileOutputStream(temp); DataOutputStream data = new DataOutputStream(out)) {
                data.writeInt(MAGIC); data.writeInt(entries.size());
                for (Entry entry : entries) { data.writeUTF(entry.id); data.writeUTF(entry.question); data.writeBoolean(entry.unresolved); }
                // Syncing before the move puts the new contents on disk before the file takes the
                // queue file's name.
                data.flush(); out.getFD().sync();
            }
            try { Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException error) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable error) { Files.deleteIfExists(temp.toPath()); throw error; }
        Files.deleteIfExists(temp.toPath());
    }

    synchronized Entry enqueue(String raw) throws IOException { return enqueue(raw, false); }

    synchronized Entry enqueue(String raw, boolean unresolved) throws IOException {
        String question = redact(raw);
        // Truncation to 800 characters happens after redaction, and the minimum-length check
        // applies to the shortened text.
        if (question.length() > 800) question = question.substring(0, 800);
        if (question.length() < 3) throw new IOException("Soruyu ayrıntılandırın.");
        List<Entry> entries = read();
        for (int i = 0; i < entries.size(); i++) {
            Entry existing = entries.get(i);
            // Duplicates are found by normalized text, so "Yazıcı çalışmıyor?" and "yazici
            // calismiyor" count as the same question.
            if (GuardKnowledge.normalize(existing.question).equals(GuardKnowledge.normalize(question))) {
                // A duplicate can only be upgraded to unresolved, never downgraded, and the file
                // is rewritten only in that case.
                if (unresolved && !existing.unresolved) {
                    existing = new Entry(existing.id, existing.question, true);
                    entries.set(i, existing); write(entries);
                }
                return existing;
            }
        }
        // The limit is checked after the duplicate scan, so repeating an existing question still
        // succeeds when the queue is full.
        if (entries.size() >= LIMIT) throw new IOException("50 yardım sorusu telefonda bekliyor. Bağlanınca gönderilecek.");
        Entry added = new Entry(UUID.randomUUID().toString(), question, unresolved); entries.add(added); write(entries); return added;
    }

    synchronized void acknowledge(String id) throws IOException {
        List<Entry> entries = read();
        // An unknown id removes nothing and leaves the file untouched.
        if (entries.removeIf(entry -> entry.id.equals(id))) write(entries);
    }
}
