/*
 * Turns a picked document into recognised text, a SHA-256 fingerprint of its bytes and JPEG page
 * previews. The content is copied into a cache file and hashed on the way in. Its first five bytes
 * then pick a route: a PDF with one to five pages is rendered page by page, and anything else is
 * decoded as one downsampled, EXIF-oriented photo. Each page image goes through appendBest, which
 * tries rotations, keeps the best-scoring one, appends its arranged text and writes a preview. One
 * 120-second deadline and the shared information array span all pages.
 */
package com.vellebex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class DocumentOcr {
    /** Döndürme seçilmediyse her turu dener; seçilmişse yalnızca onu uygular. */
    static Result read(Context context, Uri uri) throws Exception {
        // Zero means no rotation was chosen, so appendBest tries all four quarter turns.
        return read(context, uri, 0);
    }

    static Result read(Context context, Uri uri, int forcedRotation) throws Exception {
        // A seekable local copy is needed because PdfRenderer and BitmapFactory work on a file
        // path. The finally block deletes it whether reading succeeds or fails.
        File source = File.createTempFile("document-", ".scan", context.getCacheDir());
        TextRecognizer recognizer = null;
        // Becomes true only after every page has been processed, and decides whether the preview
        // folder survives.
        boolean saved = false;
        File previews = null;
        try {
            // The digest is fed exactly the bytes written to the copy, so the fingerprint depends
            // on the content, not on the URI.
            MessageDigest fingerprintDigest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(source)) {
                if (input != null) {
                    byte[] buffer = new byte[16384];
                    int read; int total = 0;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // The limit is checked before the chunk is written, so a chunk that passes
                        // 20971520 bytes never reaches the copy.
                        if (total > 20 * 1024 * 1024) throw new java.io.IOException("Evrak en fazla 20 MB olabilir.");
                        output.write(buffer, 0, read);
                        fingerprintDigest.update(buffer, 0, read);
                    }
                } else throw new java.io.IOException("Dosya açılamadı. Yeniden seçin.");
            }
            StringBuilder fingerprint = new StringBuilder();
            for (byte byteValue : fingerprintDigest.digest()) {
                // Each byte is masked to its unsigned value and printed as two hex digits, so the
                // 32-byte digest becomes 64 characters. Locale.ROOT keeps the digits ASCII.
                fingerprint.append(String.format(Locale.ROOT, "%02x", byteValue & 0xFF));
            }
            // Read the file signature to choose between the PDF and the image route.
            byte[] signature = new byte[5];
            // A file shorter than five bytes leaves trailing zeros in the array. Its header then
            // cannot match and it falls to the image route.
            try (InputStream header = new FileInputStream(source)) { header.read(signature); }
            previews = DocumentPreviews.begin(context.getCacheDir());
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            StringBuilder text = new StringBuilder();
            StringBuilder rawText = new StringBuilder();
            // A single deadline covers every page and rotation, so later pages get whatever time
            // earlier ones left.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
            // The information slots hold pages done, text rows found and the rotation of the first
            // page. pdfCells stays empty on the image route because appendBest gets null there.
            int[] information = {0, 0, 0}; List<List<DocumentLayout.Cell>> pdfCells = new java.util.ArrayList<>();
            String header = new String(signature, StandardCharsets.US_ASCII);
            if (header.equals("%PDF-")) {
                try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer renderer = new PdfRenderer(descriptor)) {
                    if (renderer.getPageCount() < 1 || renderer.getPageCount() > 5) throw new java.io.IOException("Tek evrakta 1–5 PDF sayfası seçin.");
                    for (int index = 0; index < renderer.getPageCount(); index++) {
                        try (PdfRenderer.Page page = renderer.openPage(index)) {
                            // Scales the longest side to 2400 px. For example, a 612×792 page
                            // gives a scale of about 3.03 and a 1854×2400 bitmap.
                            double scale = 2400d / Math.max(page.getWidth(), page.getHeight());
                            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)), Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                            // A new ARGB bitmap starts transparent, so it is filled white before
                            // rendering. The bitmap is recycled even if recognition throws.
                            try { bitmap.eraseColor(Color.WHITE); page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); appendBest(text, rawText, recognizer, bitmap, forcedRotation, deadline, information, previews, pdfCells); } finally { bitmap.recycle(); }
                        }
                    }
                }
            } else {
                // Bounds-only decoding reads the dimensions without allocating pixels. A file that
                // is not a decodable image leaves non-positive sizes and is rejected.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(source.getPath(), bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new java.io.IOException("Fotoğraf veya PDF seçin.");
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 3000) options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options); if (bitmap == null) throw new java.io.IOException("Fotoğraf okunamadı.");
                // EXIF orientation is applied before recognition, so rotation candidates start
                // from the displayed orientation. Transpose and transverse combine a turn with a
                // horizontal mirror. The decoded bitmap is recycled only when createBitmap
                // returned a new object, and the finally block recycles whichever bitmap is
                // current.
                try { ExifInterface exif = new ExifInterface(source.getPath()); Matrix matrix = new Matrix(); int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); switch (orientation) { case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90); case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); } case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180); case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270); case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270); matrix.postScale(-1, 1); } case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1); case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1); default -> { } } if (!matrix.isIdentity()) { Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); if (rotated != bitmap) bitmap.recycle(); bitmap = rotated; } appendBest(text, rawText, recognizer, bitmap, forcedRotation, deadline, information, previews, null); } finally { bitmap.recycle(); }
            }
            saved = true;
            // previewId is only the folder name, and the page count is reported both in details
            // and separately.
            return new Result(text.toString(), rawText.toString(), fingerprint.toString(), information[0] + " sayfa · " + information[1] + " metin satırı\nPlaka, tarih ve miktarları evrak görüntüsüyle karşılaştırın.", information[2], previews.getName(), information[0], pdfCells);
        } catch (OutOfMemoryError memory) { throw new java.io.IOException("Evrak çok büyük. Daha küçük bir fotoğraf seçin."); } finally {
            if (recognizer != null) recognizer.close(); source.delete();
            // On any failure, previews already written for earlier pages are removed with their
            // folder.
            if (!saved && previews != null) DocumentPreviews.remove(previews);
        }
    }
    private static void appendBest(StringBuilder text, StringBuilder rawText, TextRecognizer recognizer, Bitmap original, int forcedRotation, long deadline, int[] information, File previews, List<List<DocumentLayout.Cell>> pdfCells) throws Exception {
        // Starting bestScore at Integer.MIN_VALUE lets the first recognised candidate win unless
        // score returns that same minimum.
        int[] rotations = forcedRotation == 0 ? new int[]{0,90,180,270} : new int[]{forcedRotation}; int bestRotation = rotations[0]; int bestScore = Integer.MIN_VALUE; List<DocumentLayout.Cell> bestCells = null;
        for (int rotation : rotations) {
            // The deadline is checked before each rotation. Running out throws even when an
            // earlier rotation already produced cells.
            long nanos = deadline - System.nanoTime(); if (nanos <= 0) throw new java.io.IOException("Okuma zaman aşımına uğradı. Daha net bir sayfa seçin.");
            Bitmap candidate = rotate(original, rotation);
            try {
                // The wait is clamped to 1–30 seconds: 45 s left gives 30, and 0.4 s left
                // truncates to 0 and becomes 1. The image is passed with rotation 0 because the
                // candidate is already turned.
                Text result = Tasks.await(recognizer.process(InputImage.fromBitmap(candidate, 0)), Math.min(30, Math.max(1, TimeUnit.NANOSECONDS.toSeconds(nanos))), TimeUnit.SECONDS); List<DocumentLayout.Cell> cells = new java.util.ArrayList<>();
                // A line's angle comes from its first two corners, that is its top edge. With four
                // corners, an element's centre and size come from the corners rather than the
                // axis-aligned box, so tilted words keep their real width and height. Elements
                // with no box are skipped.
                for (Text.TextBlock block : result.getTextBlocks()) for (Text.Line line : block.getLines()) { Point[] lineCorners = line.getCornerPoints(); double lineAngle = lineCorners != null && lineCorners.length >= 2 ? Math.toDegrees(Math.atan2(lineCorners[1].y - lineCorners[0].y, lineCorners[1].x - lineCorners[0].x)) : 0d; for (Text.Element element : line.getElements()) { Rect box = element.getBoundingBox(); if (box == null) continue; Point[] corners = element.getCornerPoints(); double centreX = box.exactCenterX(); double centreY = box.exactCenterY(); double boxWidth = box.width(); double boxHeight = box.height(); if (corners != null && corners.length == 4) { centreX = (corners[0].x + corners[1].x + corners[2].x + corners[3].x) / 4d; centreY = (corners[0].y + corners[1].y + corners[2].y + corners[3].y) / 4d; boxWidth = Math.hypot(corners[1].x - corners[0].x, corners[1].y - corners[0].y); boxHeight = Math.hypot(corners[3].x - corners[0].x, corners[3].y - corners[0].y); } cells.add(new DocumentLayout.Cell(element.getText(), centreX, centreY, boxWidth, boxHeight, lineAngle)); } }
                int score = DocumentLayout.score(cells);
                // The comparison is strict, so a tie keeps the earlier rotation.
                if (score > bestScore) { bestRotation = rotation; bestScore = score; bestCells = cells; }
                String normalised = DocumentLayout.norm(result.getText()); int markers = 0; for (String marker : new String[]{"plaka", "baslangic", "bitis", "yaglama", "cinsi"}) if (normalised.contains(marker)) markers++;
                long knownDirection = cells.stream().filter(cell -> Math.abs(cell.angle) <= 15).count();
                boolean invoice = pdfCells != null && normalised.contains("fatura") && (normalised.contains("kdv") || normalised.contains("birim fiyat"));
                // Stop trying further rotations once a known form reads mostly upright.
                if ((markers >= 3 || invoice) && knownDirection > cells.size() * .85) break;
            }
            finally { if (candidate != original) candidate.recycle(); }
        }
        // Reached only when no candidate beat the starting score.
        if (bestCells == null) throw new java.io.IOException("Evrak okunamadı. Yeniden deneyin.");
        if (pdfCells != null) pdfCells.add(bestCells);
        DocumentLayout.Result layout = DocumentLayout.arrange(bestCells);
        // Pages after the first get a separator numbered from 2, and it is written into both
        // outputs.
        if (information[0] > 0) { text.append("\n--- SAYFA ").append(information[0] + 1).append(" ---\n"); rawText.append("\n--- SAYFA ").append(information[0] + 1).append(" ---\n"); }
        rawText.append(layout.rawText); text.append(layout.text); information[0]++; information[1] += layout.rows;
        // Only the first page's winning rotation is reported in the Result.
        if (information[0] == 1) information[2] = bestRotation;
        // Candidates were recycled inside the loop, so the winning orientation is rendered again
        // for the preview.
        Bitmap oriented = rotate(original, bestRotation);
        try {
            // Caps the longest side at 1600 px and never enlarges, because the scale is at most 1.
            double scale = Math.min(1d, 1600d / Math.max(oriented.getWidth(), oriented.getHeight()));
            Bitmap preview = Bitmap.createScaledBitmap(oriented, Math.max(1, (int) (oriented.getWidth() * scale)), Math.max(1, (int) (oriented.getHeight() * scale)), true);
            // The page counter was already incremented, so files are named page-1.jpg, page-2.jpg
            // and so on.
            try (OutputStream output = new FileOutputStream(new File(previews, "page-" + information[0] + ".jpg"))) {
                if (!preview.compress(Bitmap.CompressFormat.JPEG, 90, output)) throw new java.io.IOException("Evrak görüntüsü saklanamadı.");
            } finally { if (preview != oriented) preview.recycle(); }
        } finally { if (oriented != original) oriented.recycle(); }
        // Checked after the preview is written. Throwing here makes read discard the whole preview
        // folder.
        if (text.length() > 18000 || rawText.length() > 18000) throw new java.io.IOException("Evrak çok uzun. En fazla 18.000 karakterlik bölüm tarayın.");
    }
    /**
     * Angles are taken modulo 360, and zero returns the same object. This is why callers compare
     * identity before recycling.
     */
    private static Bitmap rotate(Bitmap source, int rotation) { int normalised = rotation % 360; if (normalised == 0) return source; Matrix matrix = new Matrix(); matrix.setRotate(normalised); return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true); }
    /**
     * pdfCells holds one list of cells per PDF page in page order, and is empty for photos.
     */
    static final class Result { final String text, rawText, fingerprint, details, previewId; final List<List<DocumentLayout.Cell>> pdfCells; final int rotation, pages; Result(String text, String rawText, String fingerprint, String details, int rotation, String previewId, int pages, List<List<DocumentLayout.Cell>> pdfCells) { this.pdfCells = pdfCells; this.text = text; this.rawText = rawText; this.fingerprint = fingerprint; this.details = details; this.rotation = rotation; this.previewId = previewId; this.pages = pages; } }
}
