/*
 * Extracts text from a document's bytes with ML Kit's on-device Latin text recognizer. read first
 * checks the format value from ExternalDraftBridge.format and refuses "xml". For "pdf" it renders
 * each page to a bitmap through an in-memory file and PdfRenderer. For any other format it decodes
 * the bytes as a downsampled photo and turns it upright using the EXIF orientation. Every bitmap
 * goes through append, which joins the page texts and enforces the length limit. readTable
 * recognizes one bitmap and passes the word positions to DocumentLayout.arrange. Each call creates
 * its own recognizer and closes it when done.
 */
package com.vellebex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

final class ExternalDocumentOcr {
    /**
     * Returns the recognized text of all pages, separated by newlines. An OutOfMemoryError during
     * rendering or decoding is turned into an IOException with a message for the user.
     */
    static String read(Context context, byte[] data, Uri uri) throws Exception {
        String format = ExternalDraftBridge.format(data);
        if ("xml".equals(format)) throw new IOException("XML yazı okuyucuya gönderilmez.");
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        try {
            StringBuilder out = new StringBuilder();
            if ("pdf".equals(format)) {
                // Os.memfd_create exists only from API 30, which is why older versions are refused
                // before it is called.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) throw new IOException("Bu Android sürümünde PDF'i güvenli okumak için merkezden XML kullanın veya sayfayı fotoğraf olarak seçin.");
                // PdfRenderer needs a seekable file descriptor, so the bytes are copied into an
                // anonymous memory file instead of being read from a stream.
                FileDescriptor source = Os.memfd_create("vellebex-ocr", 0);
                try {
                    int written = 0;
                    // Os.write may write fewer bytes than requested, so the loop continues until
                    // every byte is written. A count of zero or less is treated as failure, which
                    // stops the loop from spinning forever.
                    while (written < data.length) {
                        int count = Os.write(source, data, written, data.length - written);
                        if (count <= 0) throw new IOException("PDF belleğe alınamadı.");
                        written += count;
                    }
                    // After the writes the file offset is at the end, so it is rewound to let the
                    // renderer read from the start.
                    Os.lseek(source, 0L, OsConstants.SEEK_SET);
                    // The duplicate descriptor is closed by this try-with-resources block, and the
                    // original is closed separately in the outer finally.
                    try (ParcelFileDescriptor pdf = ParcelFileDescriptor.dup(source);
                         PdfRenderer renderer = new PdfRenderer(pdf)) {
                        if (renderer.getPageCount() < 1 || renderer.getPageCount() > 5) throw new IOException("PDF 1–5 sayfa olmalı.");
                        for (int index = 0; index < renderer.getPageCount(); index++) {
                            try (PdfRenderer.Page page = renderer.openPage(index)) {
                                // Scales the longer side of the page to 2400 pixels. A 612 by 792
                                // page gives a ratio of about 3.03 and a bitmap of 1854 by 2400.
                                // Math.max(1, …) stops truncation from producing a zero size.
                                double ratio = 2400.0 / Math.max(page.getWidth(), page.getHeight());
                                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * ratio)),
                                        Math.max(1, (int) (page.getHeight() * ratio)), Bitmap.Config.ARGB_8888);
                                // render paints only the page content, so the bitmap is filled
                                // with white first so that empty areas are not transparent behind
                                // the text.
                                try { bitmap.eraseColor(Color.WHITE);
                                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                    append(out, recognizer, bitmap);
                                } finally { bitmap.recycle(); }
                            }
                        }
                    }
                } finally { Os.close(source); }
            } else {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only the dimensions are read and no pixels are
                // allocated. The out fields stay below 1 when the bytes cannot be decoded.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Fotoğraf okunamadı.");
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / opt.inSampleSize > 3000) opt.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                if (bitmap == null) throw new IOException("Fotoğraf okunamadı.");
                try {
                    // A missing orientation tag counts as normal, which leaves the matrix as
                    // identity, so no copy is made.
                    int orientation = new ExifInterface(new ByteArrayInputStream(data))
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                        case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                        case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                        // Transpose and transverse combine a rotation with a horizontal mirror
                        // applied after it.
                        case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                        case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
                    }
                    if (!matrix.isIdentity()) {
                        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // createBitmap can return the same object. The old bitmap is recycled only
                        // when a new one was made, and the finally block recycles whichever one is
                        // left.
                        if (upright != bitmap) {
                            bitmap.recycle();
                            bitmap = upright;
                        }
                    }
                    append(out, recognizer, bitmap);
                } finally { bitmap.recycle(); }
            }
            return out.toString();
        } catch (OutOfMemoryError low) {
            throw new IOException("Evrak çok büyük; daha küçük bir dosya seçin.");
        } finally {
            recognizer.close();
        }
    }

    private static void append(StringBuilder out, TextRecognizer recognizer, Bitmap bitmap) throws Exception {
        // Waits at most 30 seconds for recognition. A timeout or a recognizer failure is thrown
        // out of Tasks.await. The rotation is 0 because callers pass bitmaps that are already
        // upright.
        String text = com.google.android.gms.tasks.Tasks.await(
                recognizer.process(InputImage.fromBitmap(bitmap, 0)),
                30, java.util.concurrent.TimeUnit.SECONDS).getText();
        if (out.length() > 0) out.append('\n');
        out.append(text);
        // The limit is checked after the page is appended, so it applies to the running total
        // across pages.
        if (out.length() > 18000) throw new IOException("Okunan metin çok uzun; sayfaları ayrı seçin.");
    }

    /**
     * Recognizes a single bitmap. Each word that has a bounding box becomes a cell at its centre,
     * with its width and height. If no word has a box, the recognizer's plain text is used
     * instead. The method throws if the result is blank or longer than 18000 characters.
     */
    static String readTable(Bitmap bitmap) throws Exception {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        try {
            com.google.mlkit.vision.text.Text result = com.google.android.gms.tasks.Tasks.await(
                    recognizer.process(InputImage.fromBitmap(bitmap, 0)),
                    30, java.util.concurrent.TimeUnit.SECONDS);
            java.util.List<DocumentLayout.Cell> cells = new java.util.ArrayList<>();
            for (com.google.mlkit.vision.text.Text.TextBlock block : result.getTextBlocks())
                for (com.google.mlkit.vision.text.Text.Line line : block.getLines())
                    for (com.google.mlkit.vision.text.Text.Element element : line.getElements()) {
                        Rect box = element.getBoundingBox();
                        if (box != null) cells.add(new DocumentLayout.Cell(element.getText(),
                                box.exactCenterX(), box.exactCenterY(), box.width(), box.height(), 0));
                    }
            String out = cells.isEmpty() ? result.getText() : DocumentLayout.arrange(cells).text;
            if (out.trim().isEmpty()) throw new IOException("Seçili alanda yazı okunamadı.");
            if (out.length() > 18000) throw new IOException("Seçili alan çok uzun.");
            return out;
        } finally { recognizer.close(); }
    }

    /**
     * Builds a lowercase hex SHA-256 digest. Each byte is masked to an unsigned value and written
     * as two hex digits, giving 64 characters.
     */
    private static String hash(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data))
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
