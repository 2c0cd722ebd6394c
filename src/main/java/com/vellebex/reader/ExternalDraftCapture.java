/*
 * Keeps one camera capture recoverable: beginReserved writes a sealed record (requestId, file
 * name, kind and binding context) to private preferences and returns a FileProvider Uri for a JPEG
 * in the app's external-draft-camera folder. While that record exists, pending reports true and no
 * new capture can begin. read unseals and validates the record, and file resolves the photo's
 * path. complete deletes the photo and then the record, but only if the stored requestId still
 * matches; clearMissing runs the same cleanup only when the photo is absent or empty.
 */
package com.vellebex.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

final class ExternalDraftCapture {
  private static final String PREFS = "external-draft-camera";
  private static final String KEY = "pending";

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Presence of the key alone counts, whether or not its contents can be unsealed.
   */
  static boolean pending(Context context) {
    return prefs(context).contains(KEY);
  }

  static JSONObject read(Context context) throws Exception {
    String value = prefs(context).getString(KEY, "");
    if (value.isEmpty()) throw new IOException("Bekleyen fotoğraf bilgisi bulunamadı.");
    // Uses the same draft folder and pending callback as ExternalDraftBridge.store, so the record
    // is opened with the draft crypto.
    AndroidExternalDraftCrypto vault = new AndroidExternalDraftCrypto(
        new File(context.getFilesDir(), "external-document-drafts"),
        () -> pending(context));
    JSONObject object = new JSONObject(new String(vault.open(
        Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8));
    // Re-validates the unsealed record: the name must fit the pattern beginReserved builds from a
    // UUID, and kind must be invoice or despatch.
    if (!object.optString("name").matches("capture-[a-f0-9-]{36}\\.jpg")
        || !object.optString("requestId").matches("[a-f0-9-]{36}")
        || !Arrays.asList("invoice", "despatch").contains(object.optString("kind"))) {
      throw new IOException("Fotoğraf kurtarma bilgisi geçersiz; dosya korundu.");
    }
    return object;
  }

  static File file(Context context, JSONObject pending) throws Exception {
    String name = pending.getString("name");
    // The pattern admits only hex digits and hyphens between fixed parts, so no path separator can
    // appear; the canonical-parent check below also requires the file to sit directly in the
    // camera folder.
    if (!name.matches("capture-[a-f0-9-]{36}\\.jpg")) {
      throw new IOException("Fotoğraf yolu geçersiz.");
    }
    File directory = new File(context.getFilesDir(), "external-draft-camera");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Fotoğraf klasörü açılamadı.");
    }
    File result = new File(directory, name);
    if (!result.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) {
      throw new IOException("Fotoğraf yolu geçersiz.");
    }
    return result;
  }

  static Uri begin(Context context, ExternalDraftStore.Binding binding,
      String kind) throws Exception {
    // The capture is set up inside ExternalDraftMaintenance.reserve, which receives the work as a
    // callback.
    return ExternalDraftMaintenance.reserve(
        () -> beginReserved(context, binding, kind));
  }

  private static Uri beginReserved(Context context,
      ExternalDraftStore.Binding binding, String kind) throws Exception {
    // Only one capture may be outstanding, so the previous one must be completed first.
    if (pending(context)) {
      throw new IOException("Önce bekleyen çekimi şifreleyip kurtarın.");
    }
    if (!Arrays.asList("invoice", "despatch").contains(kind)) {
      throw new IOException("Belge türünü seçin.");
    }
    String requestId = UUID.randomUUID().toString();
    JSONObject object = new JSONObject()
        .put("requestId", requestId)
        .put("name", "capture-" + requestId + ".jpg")
        .put("kind", kind)
        .put("context", ExternalDraftBridge.context(binding));
    File output = file(context, object);
    // An existing file with this name is refused rather than overwritten.
    if (output.exists()) throw new IOException("Fotoğraf yolu zaten var.");
    String sealed = Base64.encodeToString(new AndroidExternalDraftCrypto(
        new File(context.getFilesDir(), "external-document-drafts"),
        () -> pending(context)).seal(
            object.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    // commit writes synchronously and reports failure, so the Uri is handed out only after the
    // recovery record is stored.
    if (!prefs(context).edit().putString(KEY, sealed).commit()) {
      throw new IOException("Fotoğraf kurtarma bilgisi kaydedilemedi.");
    }
    // The FileProvider authority is the package name plus .documents.
    return FileProvider.getUriForFile(context, context.getPackageName()
        + ".documents", output);
  }

  /**
   * getString throws if any context field is missing.
   */
  static ExternalDraftStore.Binding binding(JSONObject pending) throws Exception {
    JSONObject context = pending.getJSONObject("context");
    return new ExternalDraftStore.Binding(
        context.getString("centerId"), context.getString("companyId"),
        context.getString("deviceId"), context.getString("userId"));
  }

  static void complete(Context context, JSONObject pending) throws Exception {
    // The stored record is re-read and its requestId compared, so a stale pending object cannot
    // clear a newer capture.
    JSONObject latest = read(context);
    if (!latest.getString("requestId").equals(pending.getString("requestId"))) {
      throw new IOException("Fotoğraf kurtarma kimliği değişti.");
    }
    File file = file(context, pending);
    // The photo is deleted before the record is removed; if deletion fails the record stays, so
    // recovery can be retried.
    if (file.exists() && !file.delete()) {
      throw new IOException("Şifreli taslak korundu; geçici fotoğraf silinemedi. Tekrar kurtarmayı deneyin.");
    }
    // If this commit fails, the photo is already gone but the record remains, and clearMissing can
    // later finish the cleanup.
    if (!prefs(context).edit().remove(KEY).commit()) {
      throw new IOException("Şifreli taslak korundu; kurtarma durumu temizlenemedi.");
    }
  }

  static void clearMissing(Context context, JSONObject pending) throws Exception {
    File file = file(context, pending);
    // Clears only when the photo is absent or zero bytes; a photo with data must be recovered
    // first.
    if (!file.exists() || file.length() <= 0) complete(context, pending);
    else throw new IOException("Fotoğrafta veri var; önce şifreleyerek kurtarın.");
  }
}
