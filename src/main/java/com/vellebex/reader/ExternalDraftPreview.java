/*
 * Shows the source document read-only in a secure dialog. For xml it only shows a notice.
 * Otherwise it decodes the base64 payload: a pdf is written to an anonymous memory file and opened
 * with PdfRenderer, with buttons to page through it, and any other format is decoded as a
 * downscaled image. A shared render task draws into the holder through showPreviewBitmap, which
 * recycles the bitmap it replaces. Dismissing the dialog releases the bitmap, renderer and
 * descriptor.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;

import org.json.JSONObject;

final class ExternalDraftPreview {

    static void open(Activity activity, JSONObject doc) throws Exception {
        String fmt = doc.optString("format");
        if ("xml".equals(fmt)) {
            new AlertDialog.Builder(activity).setTitle("XML belgesi")
                    .setMessage("XML alanları taslakta gösterilir. Belgenin imzası ve GİB durumu bu ekranda doğrulanmaz; orijinal dosyayı ayrıca kontrol edin.")
                    .setPositiveButton("Kapat", null).show();
            return;
        }
        // A missing base64 key or malformed Base64 text throws from here before any view is built.
        byte[] data = Base64.decode(doc.getString("base64"), Base64.NO_WRAP);
        if (data.length < 1 || data.length > 8_388_608) throw new IOException("Evrak boyutu geçersiz.");
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(activity); label.setText("Asıl evrak · iki parmakla büyütün"); body.addView(label);
        final LinearLayout holder = new LinearLayout(activity); holder.setOrientation(LinearLayout.VERTICAL);
        // 420 dp is converted to pixels, so a density of 2.0 gives an 840 px holder.
        body.addView(holder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(420 * activity.getResources().getDisplayMetrics().density)));
        // One-element arrays let the render task and listeners read and replace these values after
        // creation.
        final Bitmap[] bitmap = {null}; final PdfRenderer[] pdf = {null};
        final FileDescriptor[] fd = {null};
        final int[] page = {0};
        Runnable render;
        if ("pdf".equals(fmt)) {
            // Os.memfd_create is only available from API 30, so older versions refuse the pdf
            // preview.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) throw new IOException(
                    "Bu Android sürümünde PDF önizlemesi desteklenmiyor. Asıl belgeyi ayrıca kontrol edin."
            );
            try {
            fd[0] = Os.memfd_create("vellebex-preview", 0);
            // write may store fewer bytes than asked, so the loop continues from the count
            // written; a result of zero or less aborts.
            for (int written = 0; written < data.length;) {
                int n = Os.write(fd[0], data, written, data.length - written);
                if (n <= 0) throw new IOException("PDF önizlemesi açılamadı.");
                written += n;
            }
            // Writing leaves the offset at the end, so it is moved back to the start before the
            // renderer reads.
            Os.lseek(fd[0], 0, OsConstants.SEEK_SET);
            // The renderer gets its own duplicate, while fd[0] stays ours to close on dismiss. A
            // renderer that cannot be opened leaves the duplicate to be closed here.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd[0]);
            try { pdf[0] = new PdfRenderer(pfd); } catch (Exception e) { pfd.close(); throw e; }
            // Only 1 to 5 pages are accepted. Any failure in this block closes whatever was opened
            // before rethrowing, because no dismiss listener exists yet.
            if (pdf[0].getPageCount() < 1 || pdf[0].getPageCount() > 5) throw new IOException("PDF 1–5 sayfa olmalı.");
            } catch (Exception e) {
                if (pdf[0] != null) try { pdf[0].close(); } catch (Exception ignored) {}
                if (fd[0] != null) try { Os.close(fd[0]); } catch (Exception ignored) {}
                throw e;
            }
            render = () -> {
                try {
                    Bitmap bmp;
                    // try-with-resources closes each page, since PdfRenderer allows only one open
                    // page at a time.
                    try (PdfRenderer.Page p = pdf[0].openPage(page[0])) {
                        // The longer side is scaled to 1800 px. For example, a 595×842 page gives
                        // a scale of about 2.138 and a 1271×1800 bitmap; Math.max(1, …) avoids a
                        // zero size.
                        double scale = 1800d / Math.max(p.getWidth(), p.getHeight());
                        bmp = Bitmap.createBitmap(Math.max(1, (int) (p.getWidth() * scale)),
                                Math.max(1, (int) (p.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                        // render draws over the existing pixels, so the bitmap is cleared to white
                        // first to keep transparent areas from staying transparent.
                        bmp.eraseColor(Color.WHITE);
                        p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                    label.setText("Asıl evrak · " + (page[0] + 1) + " / " + pdf[0].getPageCount() + " · iki parmakla büyütün");
                    showPreviewBitmap(activity, holder, bmp, bitmap);
                } catch (Exception e) { label.setText("Önizleme açılamadı; kaynak belgeyi ayrıca kontrol edin."); }
            };
        } else {
            render = () -> {
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // This first pass reads only the dimensions, without allocating pixels.
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // The sample size doubles until the longer side divided by it is at most 2000.
                    // For example, 4032 px needs 4 (4032/2 = 2016 is still too large), which gives
                    // 1008 px. An unreadable image decodes to null and only changes the label.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2_000)
                        options.inSampleSize *= 2;
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (bmp == null) throw new IOException("Fotoğraf açılamadı.");
                    showPreviewBitmap(activity, holder, bmp, bitmap);
                } catch (Exception e) { label.setText("Önizleme açılamadı; kaynak belgeyi ayrıca kontrol edin."); }
            };
        }
        // Only a pdf gets page buttons; pdf[0] is still null for images.
        if (pdf[0] != null) {
            LinearLayout nav = new LinearLayout(activity);
            Button prev = new Button(activity), next = new Button(activity);
            prev.setText("‹ Önceki"); next.setText("Sonraki ›");
            nav.addView(prev, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            nav.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            body.addView(nav);
            prev.setOnClickListener(v -> { if (page[0] > 0) { page[0]--; render.run(); } });
            next.setOnClickListener(v -> { if (page[0] + 1 < pdf[0].getPageCount()) { page[0]++; render.run(); } });
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Kaynak evrak").setView(body)
                .setPositiveButton("Kapat", null).create();
        // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Closing the renderer also closes its duplicate descriptor, and fd[0] is closed
        // separately.
        dialog.setOnDismissListener(ignored -> {
            if (bitmap[0] != null) bitmap[0].recycle();
            if (pdf[0] != null) try { pdf[0].close(); } catch (Exception ignored2) {}
            if (fd[0] != null) try { Os.close(fd[0]); } catch (Exception ignored2) {}
        });
        // The first page or image is drawn before show, so the dialog opens with content.
        render.run();
        dialog.show();
    }

    private static void showPreviewBitmap(Activity a, LinearLayout holder, Bitmap incoming,
                                          Bitmap[] held) {
        // The old view is removed before its bitmap is recycled, so nothing draws a recycled
        // bitmap; held[0] then tracks the new one for dismissal.
        holder.removeAllViews();
        Bitmap previous = held[0]; if (previous != null) previous.recycle();
        held[0] = incoming;
        holder.addView(new DocumentPreviewView(a, incoming),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
