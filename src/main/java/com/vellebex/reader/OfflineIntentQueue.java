/*
 * Keeps up to 100 queued operations in a byte store tied to one binding string, and moves each
 * through the phases pending, review, submitting, saved and blocked. Each change builds a new list
 * and hands it to persist, which writes the whole queue to the store before replacing the
 * in-memory list. All non-private methods synchronize on the instance. The constructor decodes
 * what the store already holds and refuses data written under a different binding or in a shape
 * decode cannot verify.
 */
package com.vellebex.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class OfflineIntentQueue {
    /**
     * The store always holds the entire serialized queue. A null from read is treated as an empty
     * queue.
     */
    interface Store { byte[] read() throws Exception; void write(byte[] value) throws Exception; }
    /**
     * Entries are never modified. A phase change builds a new Entry that replace swaps in at the
     * same position. The receipt field holds the saved result for saved entries and the reason for
     * blocked ones.
     */
    static final class Entry {
        final String id;
        final String payload;
        final String phase;
        final String quoteId;
        final String receipt;
        Entry(String id, String payload, String phase, String quoteId, String receipt) {
            this.id = id;
            this.payload = payload;
            this.phase = phase;
            this.quoteId = quoteId;
            this.receipt = receipt;
        }
    }

    private final Store store;
    private final String binding;
    /**
     * Replaced as a whole by persist and never edited in place.
     */
    private List<Entry> entries;

    /**
     * The binding must be 1 to 500 characters. It is checked before the store is read, because
     * decode compares it against the stored binding.
     */
    OfflineIntentQueue(Store store, String binding) throws Exception {
        if (binding == null || binding.isEmpty() || binding.length() > 500) throw new IOException("Kuyruk şirket ve cihaz kimliği gerekli.");
        this.store = store;
        this.binding = binding;
        entries = decode(store.read());
    }

    /**
     * Returns a copy, so later queue changes do not show up in a snapshot already taken.
     */
    synchronized List<Entry> snapshot() { return Collections.unmodifiableList(new ArrayList<>(entries)); }
    synchronized Entry get(String id) throws IOException {
        return entries.stream().filter(entry -> entry.id.equals(id)).findFirst().orElseThrow(() -> new IOException("Bekleyen işlem bulunamadı."));
    }

    /**
     * A malformed id makes UUID.fromString throw IllegalArgumentException rather than IOException.
     * Adding the same id again with an identical payload returns the existing entry unchanged,
     * whatever its phase, while a different payload under that id fails. The limit of 100 matches
     * the count decode accepts.
     */
    synchronized Entry add(String id, String payload) throws Exception {
        UUID.fromString(id);
        bounded(payload, 16000);
        for (Entry entry : entries) if (entry.id.equals(id)) {
            if (!entry.payload.equals(payload)) throw new IOException("İşlem kimliği farklı veri içeriyor.");
            return entry;
        }
        if (entries.size() >= 100) throw new IOException("Kuyruk dolu. Kaydedilenleri listeden temizleyin veya bekleyenleri kontrol edin.");
        Entry added = new Entry(id, payload, "pending", "", "");
        List<Entry> next = new ArrayList<>(entries);
        next.add(added);
        persist(next);
        return added;
    }

    /**
     * Allowed from pending, review or blocked. It stores the new non-empty quote and clears any
     * receipt or hold reason.
     */
    synchronized void review(String id, String quoteId) throws Exception {
        bounded(quoteId, 100);
        Entry current = get(id);
        if (current.phase.equals("saved") || current.phase.equals("submitting")) throw new IOException("Önce gönderilen işlemin sonucunu kontrol edin.");
        replace(new Entry(current.id, current.payload, "review", quoteId, ""));
    }

    /**
     * Calling this again on an entry that is already submitting is allowed and keeps its quote.
     */
    synchronized Entry approve(String id) throws Exception {
        Entry current = get(id);
        if (!current.phase.equals("review") && !current.phase.equals("submitting")) throw new IOException("Güncel önizlemeyi inceleyip onaylayın.");
        Entry next = new Entry(current.id, current.payload, "submitting", current.quoteId, "");
        replace(next);
        return next;
    }

    /**
     * Returns any entry that is not yet saved to pending and clears its quote and receipt.
     */
    synchronized void notSaved(String id) throws Exception {
        Entry current = get(id);
        if (current.phase.equals("saved")) throw new IOException("Kaydedilen işlem geri alınamaz.");
        replace(new Entry(current.id, current.payload, "pending", "", ""));
    }

    /**
     * A null reason gets default text. Longer reasons are cut to their first 1500 characters and
     * kept in the receipt field, and the quote is cleared.
     */
    synchronized void hold(String id, String reason) throws Exception {
        Entry current = get(id);
        if (current.phase.equals("saved") || current.phase.equals("submitting")) throw new IOException("Gönderim sonucu doğrulanmadan beklemeye alınamaz.");
        replace(new Entry(current.id, current.payload, "blocked", "", reason == null ? "İşlem kontrol edilmeli." : reason.substring(0, Math.min(reason.length(), 1500))));
    }

    /**
     * A repeat with the same receipt on a saved entry does nothing, but a different receipt fails.
     * Any other phase, including pending, goes straight to saved and keeps its quote.
     */
    synchronized void received(String id, String receipt) throws Exception {
        bounded(receipt, 32000);
        Entry current = get(id);
        if (current.phase.equals("saved")) {
            if (!current.receipt.equals(receipt)) throw new IOException("İşlem sonucu değişti.");
            return;
        }
        replace(new Entry(current.id, current.payload, "saved", current.quoteId, receipt));
    }

    /**
     * Only entries that cannot have been sent (pending, review, blocked) may be removed.
     */
    synchronized void cancel(String id) throws Exception {
        Entry current = get(id);
        if (!current.phase.equals("pending") && !current.phase.equals("review") && !current.phase.equals("blocked")) {
            throw new IOException("Gönderilen işlemin sonucu doğrulanmadan kaldırılamaz.");
        }
        List<Entry> next = new ArrayList<>(entries);
        next.removeIf(entry -> entry.id.equals(id));
        persist(next);
    }

    /**
     * This writes to the store even when no saved entry exists.
     */
    synchronized void clearSaved() throws Exception {
        List<Entry> next = new ArrayList<>(entries);
        next.removeIf(entry -> entry.phase.equals("saved"));
        persist(next);
    }

    /**
     * Counts every entry that is not saved, so blocked and submitting entries are included.
     */
    synchronized int pendingCount() { return (int) entries.stream().filter(entry -> !entry.phase.equals("saved")).count(); }

    private void replace(Entry replacement) throws Exception {
        List<Entry> next = new ArrayList<>();
        for (Entry entry : entries) next.add(entry.id.equals(replacement.id) ? replacement : entry);
        persist(next);
    }

    // Format: version, binding, count, then five UTF fields per entry.
    private void persist(List<Entry> next) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(1);
            out.writeUTF(binding);
            out.writeInt(next.size());
            for (Entry entry : next) {
                out.writeUTF(entry.id);
                out.writeUTF(entry.payload);
                out.writeUTF(entry.phase);
                out.writeUTF(entry.quoteId);
                out.writeUTF(entry.receipt);
            }
        }
        // The store is written before entries changes. If the write throws, memory keeps the old
        // list and stays in step with storage.
        store.write(bytes.toByteArray());
        entries = next;
    }

    /**
     * Null input means an empty queue. Otherwise the data must be at most 6,000,000 bytes, carry
     * version 1 and this binding, and hold 0 to 100 entries. Each entry needs a UUID id not seen
     * before, a payload of 1 to 16000 characters and a known phase. Review and submitting entries
     * need a quote, and saved entries need a receipt. Truncated data fails inside readInt or
     * readUTF with an EOFException, which is an IOException.
     */
    private List<Entry> decode(byte[] value) throws IOException {
        List<Entry> result = new ArrayList<>();
        if (value == null) return result;
        if (value.length > 6_000_000) throw new IOException("Kuyruk dosyası çok büyük.");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
            if (in.readInt() != 1 || !binding.equals(in.readUTF())) throw new IOException("Kuyruk başka şirket veya telefon eşleşmesine ait. Kayıtları yöneticiyle kontrol edin.");
            int count = in.readInt();
            if (count < 0 || count > 100) throw new IOException("Kuyruk sınırı geçersiz.");
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < count; index++) {
                String id = in.readUTF();
                String payload = in.readUTF();
                String phase = in.readUTF();
                String quote = in.readUTF();
                String receipt = in.readUTF();
                try { UUID.fromString(id); } catch (IllegalArgumentException error) { throw new IOException("İşlem kimliği geçersiz."); }
                bounded(payload, 16000);
                if (!ids.add(id) || !Arrays.asList("pending", "review", "submitting", "saved", "blocked").contains(phase)
                        || ((phase.equals("review") || phase.equals("submitting")) && quote.isEmpty())
                        || (phase.equals("saved") && receipt.isEmpty())) throw new IOException("Kuyruk kaydı doğrulanamadı.");
                result.add(new Entry(id, payload, phase, quote, receipt));
            }
            // Extra bytes after the last entry are rejected.
            if (in.available() != 0) throw new IOException("Kuyruk kaydı tamamlanmamış.");
        }
        return result;
    }

    /**
     * Rejects null, empty, or longer than maximum characters.
     */
    private static void bounded(String value, int maximum) throws IOException {
        if (value == null || value.isEmpty() || value.length() > maximum) throw new IOException("Kuyruk bilgisi geçersiz.");
    }
}
