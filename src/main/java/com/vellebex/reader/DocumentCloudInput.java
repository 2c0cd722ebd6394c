/*
 * Copies the document behind a content URI into a cache temp file while hashing it, then turns it
 * into JPEG pages stored as Base64 strings in a JSON array. PDFs, recognised by their five-byte
 * header, are rendered page by page onto white bitmaps whose long edge is 2400 px. Other files are
 * decoded as photos, with power-of-two subsampling and EXIF orientation correction. Every page
 * passes through append, which applies the caller's extra rotation and enforces size caps,
 * tracking a running byte total in a one-element array shared across calls. The result holds the
 * pages, a SHA-256 fingerprint of the raw bytes, and a hash over both.
 */
package com.vellebex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;

final class DocumentCloudInput {
  private static final int MAX_SOURCE_BYTES = 20 * 1024 * 1024;
  private static final int MAX_PAGES = 5;
  private static final int MAX_PHOTO_LONG_EDGE = 3000;
  private static final int PDF_TARGET_LONG_EDGE = 2400;

  static final class Result {
    final JSONArray pages;
    final String fingerprint;
    final String hash;

    Result(JSONArray pages, String fingerprint) throws Exception {
      this.pages = pages;
      this.fingerprint = fingerprint;
      // The hash covers the fingerprint plus the JSON text of the pages, so the same source
      // prepared with a different rotation gets the same fingerprint but a different hash.
      this.hash =
          hex(
              MessageDigest.getInstance("SHA-256")
                  .digest((fingerprint + pages.toString()).getBytes(StandardCharsets.UTF_8)));
    }
  }

  static String hex(byte[] value) {
    StringBuilder out = new StringBuilder();
    // Masking with 0xff stops negative bytes from sign-extending, so each byte gives exactly two
    // lowercase digits, for example -1 becomes "ff".
    for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  static Result prepare(Context context, Uri source, int rotationDegrees) throws Exception {
    // The copy is needed because PdfRenderer and BitmapFactory read from a file path or
    // descriptor; the finally block at the end deletes it on success and on every failure.
    File original =
        File.createTempFile("cloud-document-", ".scan", context.getCacheDir());
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = context.getContentResolver().openInputStream(source);
          OutputStream out = new FileOutputStream(original)) {
        if (in == null) {
          throw new IOException("Evrak dosyası açılamadı. Yeniden seçin.");
        }
        byte[] buffer = new byte[16 * 1024];
        int read;
        int total = 0;
        while ((read = in.read(buffer)) != -1) {
          total += read;
          // The total includes the chunk just read and is checked before that chunk is written, so
          // the copy stops as soon as the source passes 20 MiB.
          if (total > MAX_SOURCE_BYTES) {
            throw new IOException("Evrak en fazla 20 MB olabilir.");
          }
          out.write(buffer, 0, read);
          digest.update(buffer, 0, read);
        }
      }
      // The fingerprint is built from the raw streamed bytes, so it does not depend on how the
      // file is later decoded.
      String fingerprint = hex(digest.digest());
      byte[] header = new byte[5];
      try (InputStream in = new FileInputStream(original)) {
        in.read(header);
      }
      JSONArray pages = new JSONArray();
      // A one-element array lets append add each page's JPEG size to a total that persists across
      // pages.
      int[] serializedBytes = new int[1];
      if (new String(header, StandardCharsets.US_ASCII).equals("%PDF-")) {
        try (ParcelFileDescriptor descriptor =
                ParcelFileDescriptor.open(original, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(descriptor)) {
          if (renderer.getPageCount() < 1 || renderer.getPageCount() > MAX_PAGES) {
            throw new IOException("Bir okumada 1–5 PDF sayfası seçin.");
          }
          for (int i = 0; i < renderer.getPageCount(); i++) {
            try (PdfRenderer.Page page = renderer.openPage(i)) {
              // For example, a 612 x 792 page gets a scale of 2400 / 792 ≈ 3.03, giving a 1854 x
              // 2400 bitmap; Math.max(1, ...) keeps very thin pages from producing a zero
              // dimension.
              double scale =
                  (double) PDF_TARGET_LONG_EDGE / Math.max(page.getWidth(), page.getHeight());
              Bitmap bitmap =
                  Bitmap.createBitmap(
                      Math.max(1, (int) (page.getWidth() * scale)),
                      Math.max(1, (int) (page.getHeight() * scale)),
                      Bitmap.Config.ARGB_8888);
              try {
                // Rendering paints only the page content, so the bitmap is filled white first and
                // unpainted areas do not come out transparent, which JPEG cannot store.
                bitmap.eraseColor(Color.WHITE);
                page.render(
                    bitmap,
                    null,
                    null,
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                append(pages, bitmap, rotationDegrees, serializedBytes);
              } finally {
                bitmap.recycle();
              }
            }
          }
        }
      } else {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getPath(), bounds);
        // Bounds decoding sets no positive size when the file is not a readable image, so anything
        // that is neither a PDF nor a photo is rejected here.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
          throw new IOException("Fotoğraf veya PDF seçin.");
        }
        int sample = 1;
        // Halving continues until the long edge fits; for example, 4000 x 3000 needs sample 2,
        // which gives a 2000-pixel long edge.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_PHOTO_LONG_EDGE) {
          sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap photo = BitmapFactory.decodeFile(original.getPath(), options);
        if (photo == null) throw new IOException("Fotoğraf açılamadı.");
        try {
          int orientation =
              new ExifInterface(original.getPath())
                  .getAttributeInt(
                      ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
          Matrix matrix = new Matrix();
          switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
            // Transpose is handled as a 90-degree rotation followed by a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
              matrix.setRotate(90);
              matrix.postScale(-1, 1);
            }
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
              matrix.setRotate(270);
              matrix.postScale(-1, 1);
            }
            default -> {}
          }
          if (!matrix.isIdentity()) {
            Bitmap corrected =
                Bitmap.createBitmap(
                    photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            // createBitmap can return the same instance; recycling it in that case would destroy
            // the bitmap still in use.
            if (corrected != photo) {
              photo.recycle();
              photo = corrected;
            }
          }
          append(pages, photo, rotationDegrees, serializedBytes);
        } finally {
          photo.recycle();
        }
      }
      return new Result(pages, fingerprint);
    } catch (OutOfMemoryError e) {
      // Running out of memory while decoding or rendering is reported as an ordinary IOException.
      throw new IOException("Evrak çok büyük. Sayfaları ayrı seçin.");
    } finally {
      original.delete();
    }
  }

  private static void append(
      JSONArray pages, Bitmap source, int rotationDegrees, int[] serializedBytes)
      throws Exception {
    Bitmap rotated = source;
    // Whole turns are dropped, so 450 becomes 90 and 360 skips the rotation entirely.
    int normalized = rotationDegrees % 360;
    if (normalized != 0) {
      Matrix rotation = new Matrix();
      rotation.setRotate(normalized);
      rotated =
          Bitmap.createBitmap(
              source,
              0,
              0,
              source.getWidth(),
              source.getHeight(),
              rotation,
              true);
    }
    try (ByteArrayOutputStream jpeg = new ByteArrayOutputStream()) {
      if (!rotated.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) {
        throw new IOException("Evrak hazırlanamadı.");
      }
      byte[] bytes = jpeg.toByteArray();
      serializedBytes[0] += bytes.length;
      // Each page may take at most 3 MiB of JPEG and all pages together at most 8 MiB; the total
      // is updated first, so the page that crosses the limit is the one rejected.
      if (bytes.length > 3 * 1024 * 1024 || serializedBytes[0] > 8 * 1024 * 1024) {
        throw new IOException("Hazırlanan evrak çok büyük. Sayfaları ayrı okutun.");
      }
      // NO_WRAP produces a single line with no embedded newlines.
      pages.put(Base64.encodeToString(bytes, Base64.NO_WRAP));
    } finally {
      // Only the temporary rotated copy is recycled here; the source bitmap is recycled by the
      // caller.
      if (rotated != source) rotated.recycle();
    }
  }
}
