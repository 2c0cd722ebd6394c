/*
 * Moves an externally sourced invoice or despatch document through a local draft: the source is
 * read from a content Uri, typed by its leading bytes, hashed with SHA-256 and embedded as Base64
 * in a JSON envelope built by initial, then persisted encrypted through ExternalDraftStore. Each
 * later step (readStored for on-device OCR, parseStored for the server parse, save, forSend) first
 * rebuilds the Binding from TerminalViewModel and compares it with the envelope's context. The
 * steps that use the embedded bytes also re-hash them against the stored digest. parseStored
 * expects readStored to have put _localOcrText into non-XML drafts first, and forSend strips such
 * _local keys and normalizes numbers before the draft leaves the device.
 */
package com.vellebex.reader;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExternalDraftBridge {
  /**
   * Upper bound for a source file in bytes (8 × 1024 × 1024); readSource and forSend both enforce
   * it, while source adds a tighter limit for XML.
   */
  private static final int MAX_SOURCE = 8_388_608;

  /**
   * Produces lowercase hex SHA-256; masking with 255 turns each signed byte into 0–255 so it
   * prints as exactly two digits, giving the 64 characters that matchesFingerprint's pattern and
   * the stored sha256 fields rely on.
   */
  private static String sha(byte[] data) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format(Locale.ROOT, "%02x", value & 255));
    return out.toString();
  }

  static boolean matchesFingerprint(byte[] data, String expected) throws Exception {
    // A null, uppercase or wrong-length fingerprint is rejected by the pattern before any hashing.
    return expected != null && expected.matches("[a-f0-9]{64}") && expected.equals(sha(data));
  }

  static ExternalDraftStore store(Context context) throws Exception {
    File root = new File(context.getFilesDir(), "external-document-drafts");
    // The crypto object receives a callback that reports whether a camera capture is still
    // pending, read from ExternalDraftCapture's preferences at call time.
    return new ExternalDraftStore(root, new AndroidExternalDraftCrypto(root,
        () -> ExternalDraftCapture.pending(context)));
  }

  static ExternalDraftStore.Binding binding(TerminalViewModel vm) throws Exception {
    // Fails before any draft work when no bootstrap has been loaded or the view model disallows
    // opening invoices.
    if (vm.bootstrap == null || !vm.mayOpenInvoice()) {
      throw new IOException("Yetkili ana terminal bağlantısını doğrulayın.");
    }
    JSONObject draft = vm.bootstrap.optJSONObject("externalDraftContext");
    // Only version 1 of the server's externalDraftContext is accepted; a missing version reads as
    // 0 and fails too.
    if (draft == null || draft.optInt("version") != 1) {
      throw new IOException("Dış iş taslağı için merkez güncellemesi gerekli.");
    }
    String centerId = draft.optString("centerId");
    String companyId = draft.optString("companyId");
    String userId = draft.optString("userId");
    String deviceId = vm.client.prefs.getString("deviceId", "");
    // With no stored identity the default {} yields an empty desktopId, which can never equal the
    // non-empty centerId required below.
    JSONObject identity = new JSONObject(vm.client.prefs.getString("identity", "{}"));
    if (centerId.isEmpty() || !centerId.equals(identity.optString("desktopId"))
        || companyId.isEmpty() || deviceId.isEmpty() || userId.isEmpty()) {
      throw new IOException("Merkez, şirket, kullanıcı veya terminal eşleşmesi doğrulanamadı.");
    }
    return new ExternalDraftStore.Binding(centerId, companyId, deviceId, userId);
  }

  /**
   * Serializes a Binding into the four-key object that checkContext later compares field by field.
   */
  static JSONObject context(ExternalDraftStore.Binding binding) throws Exception {
    return new JSONObject().put("centerId", binding.centerId)
        .put("companyId", binding.companyId)
        .put("deviceId", binding.deviceId)
        .put("userId", binding.userId);
  }

  static void checkContext(ExternalDraftStore.Binding binding, JSONObject context) throws IOException {
    // Each field must match exactly; a missing key reads as an empty string, so a draft lacking
    // any context field fails against a binding built by binding(vm), whose fields are all
    // non-empty.
    if (!binding.centerId.equals(context.optString("centerId"))
        || !binding.companyId.equals(context.optString("companyId"))
        || !binding.deviceId.equals(context.optString("deviceId"))
        || !binding.userId.equals(context.optString("userId"))) {
      throw new IOException("Taslak farklı kullanıcıya veya bağlantıya ait; belge korundu.");
    }
  }

  static byte[] readSource(Context context, Uri uri) throws Exception {
    if (uri == null) throw new IOException("Evrak dosyasını tekrar seçin.");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      if (input == null) throw new IOException("Evrak açılamadı; tekrar seçin.");
      byte[] buffer = new byte[16384];
      int total = 0;
      for (int read; (read = input.read(buffer)) != -1;) {
        // The running total is checked before writing, so the buffer never grows past MAX_SOURCE:
        // a file of exactly 8,388,608 bytes is accepted, and one more byte aborts the read.
        total += read;
        if (total > MAX_SOURCE) throw new IOException("Taslak için belge en fazla 8 MB olabilir.");
        output.write(buffer, 0, read);
      }
    }
    byte[] data = output.toByteArray();
    // A zero-byte stream is refused here, so later steps can assume at least one byte.
    if (data.length == 0) throw new IOException("Evrak boş.");
    return data;
  }

  /**
   * Binary signatures are tested before the text check, so JPEG, PNG or PDF data is never classed
   * as XML; both image types map to photo.
   */
  static String format(byte[] data) throws IOException {
    // JPEG signature
    if (data.length >= 3 && (data[0] & 255) == 255 && (data[1] & 255) == 216 && (data[2] & 255) == 255) {
      return "photo";
    }
    // PNG signature
    if (data.length >= 8 && (data[0] & 255) == 137 && data[1] == 80 && data[2] == 78
        && data[3] == 71 && data[4] == 13 && data[5] == 10 && data[6] == 26 && data[7] == 10) {
      return "photo";
    }
    // "%PDF-"
    if (data.length >= 5 && data[0] == 37 && data[1] == 80 && data[2] == 68
        && data[3] == 70 && data[4] == 45) {
      return "pdf";
    }
    // Only the first 256 bytes are decoded, and a leading byte-order mark and surrounding
    // whitespace are removed, so any text whose first non-blank character is < is classed as XML.
    String head = new String(data, 0, Math.min(data.length, 256), StandardCharsets.UTF_8)
        .replace("\uFEFF", "").trim();
    if (head.startsWith("<?xml") || head.startsWith("<")) return "xml";
    throw new IOException("JPEG, PNG, PDF veya XML evrakı seçin.");
  }

  static JSONObject source(byte[] data, String kind) throws Exception {
    // kind is restricted to invoice or despatch before the bytes are typed.
    if (!"invoice".equals(kind) && !"despatch".equals(kind)) {
      throw new IOException("Fatura veya irsaliye türünü seçin.");
    }
    String format = format(data);
    // XML gets a 2 MiB (2,097,152 byte) limit on top of the 8 MiB read limit; photos and PDFs keep
    // the larger one.
    if (format.equals("xml") && data.length > 2_097_152) {
      throw new IOException("XML dosyası en fazla 2 MB olabilir.");
    }
    // This digest is what readStored, parseStored and forSend recompute from the Base64 to detect
    // a changed payload.
    return new JSONObject().put("kind", kind).put("format", format)
        .put("sha256", sha(data))
        .put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
  }

  static JSONObject initial(ExternalDraftStore.Binding binding, byte[] data, String kind)
      throws Exception {
    // A fresh random requestId identifies this draft, and save passes it to the store for
    // saveDraftIfUnchanged; the source-side and user-side header and line slots start empty and
    // parseStored fills them.
    return new JSONObject().put("context", context(binding))
        .put("requestId", UUID.randomUUID().toString())
        .put("source", source(data, kind))
        .put("sourceHeader", new JSONObject())
        .put("sourceLines", new JSONArray())
        .put("header", new JSONObject())
        .put("lines", new JSONArray());
  }

  static JSONObject readStored(TerminalViewModel vm, JSONObject draft) throws Exception {
    ExternalDraftStore.Binding binding = binding(vm);
    JSONObject stored = draft.getJSONObject("context");
    JSONObject source = draft.getJSONObject("source");
    // Binding and digest are checked before any OCR, so a draft from another context or with
    // altered bytes is never read.
    checkContext(binding, stored);
    byte[] data = Base64.decode(source.getString("base64"), Base64.NO_WRAP);
    if (!sha(data).equals(source.optString("sha256"))) {
      throw new IOException("Evrak özeti uyuşmuyor; taslak korundu.");
    }
    // Round-tripping through toString gives a deep copy, leaving the caller's draft untouched if
    // OCR fails.
    JSONObject next = new JSONObject(draft.toString());
    // The server parses XML from its bytes, so no local text is needed.
    if ("xml".equals(source.optString("format"))) return next;
    String text = ExternalDocumentOcr.read(vm.getApplication(), data, null);
    if (text.trim().isEmpty()) throw new IOException("Yazı okunamadı; dosya şifreli taslakta korundu.");
    // The text is kept under an underscore-prefixed key that forSend removes, so it only leaves
    // the device through parseStored's text route.
    next.put("_localOcrText", text);
    return next;
  }

  static JSONObject parseStored(TerminalViewModel vm, JSONObject draft) throws Exception {
    ExternalDraftStore.Binding binding = binding(vm);
    JSONObject stored = draft.getJSONObject("context");
    JSONObject source = draft.getJSONObject("source");
    checkContext(binding, stored);
    String sha = sha(Base64.decode(source.getString("base64"), Base64.NO_WRAP));
    if (!sha.equals(source.optString("sha256"))) {
      throw new IOException("Evrak özeti uyuşmuyor; taslak korundu.");
    }
    JSONObject request = new JSONObject().put("context", context(binding));
    String path;
    // XML sends the raw bytes and their digest; other formats send only the locally read text with
    // the chosen kind, so readStored must have run first.
    if ("xml".equals(source.optString("format"))) {
      request.put("base64", source.getString("base64")).put("sha256", sha);
      path = "external-service-draft/parse";
    } else {
      String text = draft.optString("_localOcrText");
      if (text.trim().isEmpty()) {
        throw new IOException("Önce belgeyi okuyun; şifreli kaynak korunuyor.");
      }
      request.put("text", text).put("kind", source.getString("kind"));
      path = "external-service-draft/parse-text";
    }
    JSONObject response = vm.client.terminalRequest(path, request);
    // The reply is accepted only if its kind is invoice or despatch and, for XML, its documentId
    // equals the digest sent, or for text, its kind equals the one the user chose.
    if (!Arrays.asList("invoice", "despatch").contains(response.optString("kind"))
        || ("xml".equals(source.optString("format"))
            && !sha.equals(response.optString("documentId")))
        || (!"xml".equals(source.optString("format"))
            && !source.optString("kind").equals(response.optString("kind")))) {
      throw new IOException("Belge türü uyuşmuyor; dosya korundu.");
    }
    JSONObject parsed = response.optJSONObject("draft");
    if (parsed == null) throw new IOException("Evrak alanları okunamadı; dosya korundu.");
    JSONObject sourceHeader = new JSONObject(parsed.toString());
    // When documentDate is null or empty but date has a value, date is copied over; for example, a
    // reply with documentDate null and date set ends with both holding the same string.
    if ((sourceHeader.isNull("documentDate")
        || sourceHeader.optString("documentDate").isEmpty())
        && !sourceHeader.isNull("date") && !sourceHeader.optString("date").isEmpty()) {
      sourceHeader.put("documentDate", sourceHeader.optString("date"));
    }
    // Lines are mapped while the parsed lines array is still present; the removals below then
    // strip lines, review issues and evidence so only header fields remain in sourceHeader.
    JSONArray sourceLines = ExternalDraftMerge.mapLines(sourceHeader);
    JSONArray reviewIssues = sourceHeader.optJSONArray("reviewIssues");
    sourceHeader.remove("lines");
    sourceHeader.remove("reviewIssues");
    sourceHeader.remove("fieldEvidence");
    sourceHeader.remove("lineEvidence");
    JSONObject next = ExternalDraftMerge.apply(draft, sourceHeader, sourceLines, reviewIssues);
    // For XML the server's kind replaces the kind chosen at capture.
    if ("xml".equals(source.optString("format"))) {
      next.getJSONObject("source").put("kind", response.getString("kind"));
    }
    return next;
  }

  static void save(TerminalViewModel vm, byte[] sourceData, JSONObject envelope) throws Exception {
    ExternalDraftStore.Binding binding = binding(vm);
    // The context is checked before writing, so an envelope whose context differs from the current
    // binding is never stored.
    checkContext(binding, envelope.getJSONObject("context"));
    String requestId = envelope.getString("requestId");
    store(vm.getApplication()).saveDraftIfUnchanged(
        binding, requestId, sourceData, envelope.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Replaces a field with its ExternalDraftNumbers.normalize result at the given maximum scale. A
   * missing or JSON-null field is passed as null, and a null result is stored as JSON null.
   * Exceptions from normalize propagate to the caller.
   */
  private static void decimal(JSONObject object, String key, int maxScale) throws Exception {
    Object value = ExternalDraftNumbers.normalize(
        object.isNull(key) ? null : object.optString(key), maxScale);
    object.put(key, value == null ? JSONObject.NULL : value);
  }

  static JSONObject forSend(TerminalViewModel vm, ExternalDraftStore.Binding binding,
      JSONObject source) throws Exception {
    // Works on a deep copy, so the saved draft keeps its local OCR fields while the returned
    // envelope drops them.
    JSONObject envelope = new JSONObject(source.toString());
    JSONObject stored = envelope.getJSONObject("context");
    JSONObject document = envelope.getJSONObject("source");
    envelope.remove("_localOcrText");
    envelope.remove("_localWarnings");
    envelope.remove("_localOriginalOcrText");
    envelope.remove("_localCropOcrText");
    checkContext(binding, stored);
    byte[] data = Base64.decode(document.getString("base64"), Base64.NO_WRAP);
    // Besides matching the digest, the decoded payload must be 1 to MAX_SOURCE bytes.
    if (data.length == 0 || data.length > MAX_SOURCE
        || !sha(data).equals(document.optString("sha256"))) {
      throw new IOException("Belge özeti uyuşmuyor; taslak korundu.");
    }
    JSONObject header = envelope.getJSONObject("header");
    JSONArray lines = envelope.getJSONArray("lines");
    // money becomes true if any header total or any line amount is non-blank; only then is the
    // currency enforced.
    boolean money = false;
    for (String key : Arrays.asList("subtotal", "documentDiscount", "vatTotal", "total", "payable")) {
      money = money || (!header.isNull(key) && !header.optString(key).trim().isEmpty());
    }
    for (int i = 0; i < lines.length(); i++) {
      JSONObject line = lines.optJSONObject(i);
      if (line == null) continue;
      for (String key : Arrays.asList("unitPrice", "discount", "net", "vat")) {
        money = money || (!line.isNull(key) && !line.optString(key).trim().isEmpty());
      }
    }
    String headerCurrency = header.optString("currency", "").trim().toUpperCase(Locale.ROOT);
    String sourceCurrency = envelope.getJSONObject("sourceHeader").optString("currency", "")
        .trim().toUpperCase(Locale.ROOT);
    // With amounts present, the header currency must be TRY after trimming and uppercasing (so "
    // try " passes), and a source currency, if one was read, must also be TRY.
    if (money && (!"TRY".equals(headerCurrency) || (!sourceCurrency.isEmpty()
        && !"TRY".equals(sourceCurrency)))) {
      throw new IOException("Evraktaki para birimini kontrol edin. Merkez bu işlemde yalnızca TRY destekliyor.");
    }
    // When the document gave no currency, the user must have set currencyConfirmed; the flag is
    // then removed so it is not sent.
    if (money && sourceCurrency.isEmpty()
        && !header.optBoolean("currencyConfirmed", false)) {
      throw new IOException("Evraktaki para biriminin TRY olduğunu doğrulayın.");
    }
    header.remove("currencyConfirmed");
    if (!headerCurrency.isEmpty()) header.put("currency", headerCurrency);
    // A header value that fails normalization aborts the send, since decimal's exception is not
    // caught here.
    for (String key : Arrays.asList("vehicleKm", "serviceKm", "engineHours")) {
      decimal(header, key, 6);
    }
    for (String key : Arrays.asList("subtotal", "documentDiscount", "discountedSubtotal", "vatTotal",
        "total", "payable", "withholding", "otv", "gekap", "otherTaxes")) {
      decimal(header, key, 2);
    }
    JSONObject sourceHeader = envelope.getJSONObject("sourceHeader");
    // For the parsed source values, a value that fails normalization is replaced by null rather
    // than blocking the send.
    for (String key : Arrays.asList("vehicleKm", "serviceKm", "engineHours")) {
      try {
        decimal(sourceHeader, key, 6);
      } catch (Exception unused) {
        sourceHeader.put(key, JSONObject.NULL);
      }
    }
    for (String key : Arrays.asList("subtotal", "documentDiscount", "discountedSubtotal", "vatTotal",
        "total", "payable", "withholding", "otv", "gekap", "otherTaxes")) {
      try {
        decimal(sourceHeader, key, 2);
      } catch (Exception unused) {
        sourceHeader.put(key, JSONObject.NULL);
      }
    }
    JSONArray mappedLines = envelope.getJSONArray("lines");
    JSONArray vehicles = vm.bootstrap.optJSONArray("vehicles");
    // Between 1 and 100 lines are accepted.
    if (mappedLines.length() < 1 || mappedLines.length() > 100) {
      throw new IOException("En az bir kalem ekleyin.");
    }
    for (int i = 0; i < mappedLines.length(); i++) {
      JSONObject mapped = mappedLines.getJSONObject(i);
      // Each line must reference a vehicle from the bootstrap list that is not marked inactive (a
      // missing active flag counts as active), and must have a non-blank description and unit.
      JSONObject vehicle = TerminalViewModel.find(vehicles, mapped.optString("vehicleId"));
      if (vehicle == null || !vehicle.optBoolean("active", true)
          || mapped.optString("description").trim().isEmpty()
          || mapped.optString("unit").trim().isEmpty()) {
        throw new IOException((i + 1) + ". kalemde etkin araç, açıklama ve birim gerekli.");
      }
      decimal(mapped, "qty", 6);
      // Quantity is normalized first, then must be present and above zero; for example, 0 or -1
      // fails.
      if (mapped.isNull("qty") || Double.parseDouble(mapped.getString("qty")) <= 0) {
        throw new IOException((i + 1) + ". kalemde geçerli miktar gerekli.");
      }
      for (String key : Arrays.asList("warehouseQty", "unitPrice")) decimal(mapped, key, 6);
      for (String key : Arrays.asList("vatRate", "discount", "discountRate", "net", "vat")) {
        decimal(mapped, key, 2);
      }
      // After normalization, a VAT or discount rate above 100 fails; exactly 100 is allowed.
      for (String key : Arrays.asList("vatRate", "discountRate")) {
        if (!mapped.isNull(key) && Double.parseDouble(mapped.getString(key)) > 100) {
          throw new IOException((i + 1) + ". kalemde yüzde 100'den büyük olamaz.");
        }
      }
    }
    return envelope;
  }
}
