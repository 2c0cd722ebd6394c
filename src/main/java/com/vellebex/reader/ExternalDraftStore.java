package com.vellebex.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class ExternalDraftStore {
    enum Status { DRAFT, QUEUED, ACKNOWLEDGED, ARCHIVED, RETIRING, RECOVERY_DRAFT, RETIRED }
    interface Crypto { byte[] open(byte[] sealed) throws Exception; byte[] seal(byte[] payload) throws Exception; }
    interface Visitor { void accept(Record record) throws Exception; }
    static final class Binding {
        private static final String UNKNOWN_USER = "__legacy_owner_unknown__";
        final String centerId, companyId, deviceId, userId;
        Binding(String centerId, String companyId, String deviceId, String userId) { this(centerId, companyId, deviceId, userId, false); }
        private Binding(String centerId, String companyId, String deviceId, String userId, boolean allowUnknown) {
            this.centerId = id(centerId); this.companyId = id(companyId); this.deviceId = id(deviceId); this.userId = id(userId);
            if (!allowUnknown && UNKNOWN_USER.equals(userId)) throw new IllegalArgumentException("Taslak kullanıcı kimliği geçersiz.");
        }
        private static Binding legacy(String centerId, String companyId, String deviceId) { return new Binding(centerId, companyId, deviceId, UNKNOWN_USER, true); }
        private boolean unknownOwner() { return UNKNOWN_USER.equals(userId); }
        boolean matches(Binding other) { return other != null && !unknownOwner() && !other.unknownOwner() && centerId.equals(other.centerId) && companyId.equals(other.companyId) && deviceId.equals(other.deviceId) && userId.equals(other.userId); }
    }

    static final class Record {
        final Binding binding; final String requestId; final Status status; final byte[] payload; final byte[] localMetadata; final String serverDraftId; final long revision; final String replacementId; final String replacementHash;
        private Record(Binding binding, String requestId, Status status, byte[] payload, String serverDraftId, long revision, byte[] localMetadata) { this(binding, requestId, status, payload, serverDraftId, revision, localMetadata, "", ""); }
        private Record(Binding binding, String requestId, Status status, byte[] payload, String serverDraftId, long revision, byte[] localMetadata, String replacementId, String replacementHash) { this.binding = binding; this.requestId = requestId; this.status = status; this.payload = payload.clone(); this.serverDraftId = serverDraftId; this.revision = revision; this.localMetadata = localMetadata.clone(); this.replacementId = replacementId; this.replacementHash = replacementHash; }
    }
    private static final int MAGIC = 0x45534431, VERSION = 4, MAX_BYTES = 16 * 1024 * 1024, MAX_METADATA = 128 * 1024;
    private static final Object LOCK = new Object();
    private final File directory; private final Crypto crypto;
    ExternalDraftStore(File directory, Crypto crypto) throws IOException {
        if (directory == null || crypto == null) throw new IllegalArgumentException("Taslak deposu eksik.");
        this.directory = directory; this.crypto = crypto;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Taslak klasörü açılamadı.");
        if (!directory.isDirectory()) throw new IOException("Taslak klasörü geçersiz.");
    }
    private static String id(String value) { if (value == null || !value.matches("[A-Za-z0-9_.:-]{1,128}")) throw new IllegalArgumentException("Taslak kimliği geçersiz."); return value; }
    private static void payload(byte[] value) { if (value == null || value.length < 1 || value.length > MAX_BYTES) throw new IllegalArgumentException("Taslak boyutu geçersiz."); }
    private static String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString(); }
    private File file(String requestId) throws Exception { return new File(directory, hex(MessageDigest.getInstance("SHA-256").digest(id(requestId).getBytes(StandardCharsets.UTF_8))) + ".sealed"); }
    private byte[] encode(Record record) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(MAGIC); out.writeInt(VERSION); out.writeUTF(record.binding.centerId); out.writeUTF(record.binding.companyId); out.writeUTF(record.binding.deviceId); out.writeUTF(record.binding.userId); out.writeUTF(record.requestId); out.writeUTF(record.status.name());
        out.writeInt(record.payload.length); out.write(record.payload); out.writeUTF(record.serverDraftId); out.writeLong(record.revision); out.writeInt(record.localMetadata.length); out.write(record.localMetadata); out.writeUTF(record.replacementId); out.writeUTF(record.replacementHash); out.flush(); return buffer.toByteArray();
    }
    private Record decode(byte[] value) throws Exception {
        if (value == null || value.length > MAX_BYTES + MAX_METADATA + 4096) throw new IOException("Taslak içeriği geçersiz.");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(value)); if (in.readInt() != MAGIC) throw new IOException("Taslak sürümü geçersiz.");
        int version = in.readInt(); if (version < 1 || version > VERSION) throw new IOException("Taslak sürümü geçersiz.");
        String centerId = in.readUTF(), companyId = in.readUTF(), deviceId = in.readUTF(); Binding binding = version >= 4 ? new Binding(centerId, companyId, deviceId, in.readUTF()) : Binding.legacy(centerId, companyId, deviceId); String requestId = id(in.readUTF()); Status status = Status.valueOf(in.readUTF()); int length = in.readInt();
        if (length < 1 || length > MAX_BYTES || length > in.available()) throw new IOException("Taslak boyutu geçersiz."); byte[] payload = new byte[length]; in.readFully(payload); String serverDraftId = in.readUTF(); long revision = in.readLong(); byte[] localMetadata = new byte[0];
        if (version >= 2) { int metadataLength = in.readInt(); if (metadataLength < 0 || metadataLength > MAX_METADATA || metadataLength > in.available()) throw new IOException("Taslak bilgi boyutu geçersiz."); localMetadata = new byte[metadataLength]; in.readFully(localMetadata); }
        String replacementId = "", replacementHash = ""; if (version >= 3) { replacementId = in.readUTF(); replacementHash = in.readUTF(); }
        if (in.available() != 0) throw new IOException("Taslakta beklenmeyen veri var.");
        if (status == Status.ACKNOWLEDGED) { id(serverDraftId); if (revision < 1) throw new IOException("Taslak onayı geçersiz."); } else if (!serverDraftId.isEmpty() || revision != 0) throw new IOException("Taslak durumu geçersiz.");
        if (status == Status.RETIRING || status == Status.RETIRED || status == Status.RECOVERY_DRAFT) { id(replacementId); if (!replacementHash.matches("[a-f0-9]{64}")) throw new IOException("Taslak kurtarma bilgisi geçersiz."); } else if (!replacementId.isEmpty() || !replacementHash.isEmpty()) throw new IOException("Taslak durumu geçersiz.");
        return new Record(binding, requestId, status, payload, serverDraftId, revision, localMetadata, replacementId, replacementHash);
    }
    private Record read(File file) throws Exception {
        long size = file.length(); if (!file.isFile() || size < 1 || size > MAX_BYTES + MAX_METADATA + 8192) throw new IOException("Şifreli taslak okunamadı; dosya korundu.");
        byte[] sealed = new byte[(int) size]; try (DataInputStream in = new DataInputStream(new FileInputStream(file))) { in.readFully(sealed); if (in.read() != -1) throw new IOException("Taslak değişti."); }
        return decode(crypto.open(sealed));
    }
    private Record getInternal(Binding binding, String requestId) throws Exception {
        if (binding == null) throw new IllegalArgumentException("Merkez, şirket ve cihaz kimliği gerekli.");
        File file = file(requestId); if (!file.exists()) return null; Record record = read(file);
        if (!record.requestId.equals(requestId) || !record.binding.matches(binding)) throw new SecurityException("Taslak bu merkez, şirket veya cihaza ait değil; kayıt korundu.");
        return record;
    }
    private void write(Record record) throws Exception {
        byte[] sealed = crypto.seal(encode(record)); if (sealed == null || sealed.length < 1 || sealed.length > MAX_BYTES + MAX_METADATA + 8192) throw new IOException("Taslak şifrelenemedi."); File target = file(record.requestId); File temp = File.createTempFile("draft-", ".tmp", directory);
        // A leftover .tmp file is reported as an unresolved draft by hasUnresolvedAnywhere.
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(sealed); out.flush(); out.getFD().sync(); }
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
    Record get(Binding binding, String requestId) throws Exception { synchronized (LOCK) { return getInternal(binding, id(requestId)); } }
    List<Record> list(Binding binding) throws Exception {
        synchronized (LOCK) { if (binding == null) throw new IllegalArgumentException("Kimlik gerekli."); File[] files = directory.listFiles((dir, name) -> name.endsWith(".sealed")); if (files == null) throw new IOException("Taslaklar okunamadı."); Arrays.sort(files, Comparator.comparing(File::getName)); List<Record> records = new ArrayList<>();
        for (File file : files) { Record record = read(file); if (!file(record.requestId).getName().equals(file.getName())) throw new IOException("Taslak kimliği uyuşmuyor; dosya korundu."); if (record.binding.matches(binding)) records.add(record); } return records; }
    }
    void visit(Binding binding, Visitor visitor) throws Exception {
        synchronized (LOCK) { if (binding == null || visitor == null) throw new IllegalArgumentException("Kimlik gerekli."); File[] files = directory.listFiles((dir, name) -> name.endsWith(".sealed")); if (files == null) throw new IOException("Taslaklar okunamadı."); Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) { Record record = read(file); if (!file(record.requestId).getName().equals(file.getName())) throw new IOException("Taslak kimliği uyuşmuyor; dosya korundu."); if (record.binding.matches(binding)) visitor.accept(record); } }
    }
    boolean hasUnresolvedAnywhere() throws Exception {
        synchronized (LOCK) { File[] files = directory.listFiles((dir, name) -> name.endsWith(".sealed") || name.endsWith(".tmp")); if (files == null) throw new IOException("Taslak durumu okunamadı."); boolean unresolved = false;
        for (File file : files) { if (file.getName().endsWith(".tmp")) throw new IOException("Kurtarılmayı bekleyen şifreli taslak var."); Record record = read(file); if (!file(record.requestId).getName().equals(file.getName())) throw new IOException("Taslak kimliği uyuşmuyor."); if (record.binding.unknownOwner() || record.status == Status.DRAFT || record.status == Status.QUEUED || record.status == Status.RETIRING || record.status == Status.RECOVERY_DRAFT) unresolved = true; } return unresolved; }
    }
    Record saveDraft(Binding binding, String requestId, byte[] payloadValue) throws Exception {
        synchronized (LOCK) { id(requestId); payload(payloadValue); Record existing = getInternal(binding, requestId); if (existing != null && existing.status != Status.DRAFT) throw new IllegalStateException("Gönderime alınmış taslak değiştirilemez."); Record record = new Record(binding, requestId, Status.DRAFT, payloadValue, "", 0, existing == null ? new byte[0] : existing.localMetadata); write(record); return record; }
    }
    Record saveDraftIfUnchanged(Binding binding, String requestId, byte[] expectedPayload, byte[] payloadValue) throws Exception { synchronized (LOCK) { payload(expectedPayload); payload(payloadValue); Record existing = getInternal(binding, id(requestId)); if (existing == null || existing.status != Status.DRAFT || !Arrays.equals(existing.payload, expectedPayload)) throw new IllegalStateException("Taslak değişti; son düzenlemeler korundu."); return saveDraft(binding, requestId, payloadValue); } }
    Record queue(Binding binding, String requestId, byte[] payloadValue) throws Exception { return queue(binding, requestId, payloadValue, new byte[0]); }
    Record queue(Binding binding, String requestId, byte[] payloadValue, byte[] localMetadata) throws Exception {
        synchronized (LOCK) { payload(payloadValue); if (localMetadata == null || localMetadata.length > MAX_METADATA) throw new IllegalArgumentException("Yerel belge bilgisi çok büyük."); Record existing = getInternal(binding, id(requestId)); if (existing == null) throw new IOException("Önce taslağı kaydedin."); if (existing.status == Status.QUEUED || existing.status == Status.ACKNOWLEDGED) { if (!Arrays.equals(existing.payload, payloadValue) || !Arrays.equals(existing.localMetadata, localMetadata)) throw new IllegalStateException("Gönderilmiş istek değiştirilemez."); return existing; } if (existing.status != Status.DRAFT) throw new IllegalStateException("Bu taslak doğrudan gönderilemez."); Record record = new Record(binding, requestId, Status.QUEUED, payloadValue, "", 0, localMetadata); write(record); return record; }
    }
    Record queueIfUnchanged(Binding binding, String requestId, byte[] expectedPayload, byte[] payloadValue, byte[] localMetadata) throws Exception { synchronized (LOCK) { payload(expectedPayload); Record existing = getInternal(binding, id(requestId)); if (existing == null) throw new IOException("Önce taslağı kaydedin."); if (existing.status == Status.DRAFT && !Arrays.equals(existing.payload, expectedPayload)) throw new IllegalStateException("Taslak değişti; son bilgileri kontrol edin. Gönderim yapılmadı."); if (existing.status == Status.DRAFT || existing.status == Status.QUEUED) return queue(binding, requestId, payloadValue, localMetadata); throw new IllegalStateException("Bu taslak gönderilemez."); } }
    Record archiveDraft(Binding binding, String requestId) throws Exception {
        synchronized (LOCK) { Record existing = getInternal(binding, id(requestId)); if (existing == null) throw new IOException("Taslak bulunamadı."); if (existing.status == Status.ARCHIVED) return existing; if (existing.status != Status.DRAFT) throw new IllegalStateException("Gönderimi başlamış kayıt arşivlenemez; sonucu doğrulayın."); Record archived = new Record(binding, requestId, Status.ARCHIVED, existing.payload, "", 0, existing.localMetadata); write(archived); return archived; }
    }
    Record restoreDraft(Binding binding, String requestId) throws Exception {
        synchronized (LOCK) { Record existing = getInternal(binding, id(requestId)); if (existing == null) throw new IOException("Taslak bulunamadı."); if (existing.status == Status.DRAFT) return existing; if (existing.status != Status.ARCHIVED) throw new IllegalStateException("Bu kayıt taslak olarak geri açılamaz."); Record restored = new Record(binding, requestId, Status.DRAFT, existing.payload, "", 0, existing.localMetadata); write(restored); return restored; }
    }
    Record acknowledge(Binding binding, String requestId, String serverDraftId, long revision) throws Exception {
        synchronized (LOCK) { id(serverDraftId); if (revision < 1) throw new IllegalArgumentException("Sunucu onayı geçersiz."); Record existing = getInternal(binding, id(requestId)); if (existing == null || (existing.status != Status.QUEUED && existing.status != Status.ACKNOWLEDGED)) throw new IllegalStateException("Gönderilmemiş taslak onaylanamaz."); if (existing.status == Status.ACKNOWLEDGED) { if (!existing.serverDraftId.equals(serverDraftId) || existing.revision != revision) throw new IllegalStateException("Sunucu onayı uyuşmuyor."); return existing; } Record acknowledged = new Record(binding, requestId, Status.ACKNOWLEDGED, existing.payload, serverDraftId, revision, existing.localMetadata); write(acknowledged); return acknowledged; }
    }
    Record retireAndCopy(Binding binding, String sourceRequestId, String replacementRequestId, byte[] replacementPayload, boolean centerCancelled) throws Exception {
        synchronized (LOCK) { if (!centerCancelled) throw new SecurityException("Merkez isteğin iptalini kesinleştirmedi."); id(sourceRequestId); id(replacementRequestId); if (sourceRequestId.equals(replacementRequestId)) throw new IllegalArgumentException("Yeni istek kimliği gerekli."); payload(replacementPayload); String replacementHash = hex(MessageDigest.getInstance("SHA-256").digest(replacementPayload)); Record source = getInternal(binding, sourceRequestId); if (source == null) throw new IOException("Bekleyen istek bulunamadı."); if (source.status == Status.QUEUED) { if (getInternal(binding, replacementRequestId) != null) throw new IllegalStateException("Yeni istek kimliği kullanımda."); source = new Record(binding, sourceRequestId, Status.RETIRING, source.payload, "", 0, source.localMetadata, replacementRequestId, replacementHash); write(source); } else if (source.status != Status.RETIRING && source.status != Status.RETIRED) throw new IllegalStateException("Yalnız merkezde kesin iptal edilmiş bekleyen istek kopyalanabilir."); if (!source.replacementId.equals(replacementRequestId) || !source.replacementHash.equals(replacementHash)) throw new IllegalStateException("Taslak kurtarma bilgisi uyuşmuyor."); Record replacement = getInternal(binding, replacementRequestId); if (replacement == null) { replacement = new Record(binding, replacementRequestId, Status.RECOVERY_DRAFT, replacementPayload, "", 0, source.localMetadata, sourceRequestId, replacementHash); write(replacement); } else if (replacement.status != Status.RECOVERY_DRAFT) { if (source.status != Status.RETIRED) throw new IOException("Kurtarma taslağı beklenmedik durumda; dosyalar korundu."); return replacement; } else if (!replacement.replacementId.equals(sourceRequestId) || !replacement.replacementHash.equals(replacementHash) || !Arrays.equals(replacement.payload, replacementPayload)) throw new IOException("Kurtarma taslağı uyuşmuyor; dosyalar korundu."); if (source.status == Status.RETIRING) { Record retired = new Record(binding, sourceRequestId, Status.RETIRED, source.payload, "", 0, source.localMetadata, replacementRequestId, replacementHash); write(retired); } if (replacement.status == Status.RECOVERY_DRAFT) { replacement = new Record(binding, replacementRequestId, Status.DRAFT, replacement.payload, "", 0, replacement.localMetadata); write(replacement); } return replacement; }
    }
}
