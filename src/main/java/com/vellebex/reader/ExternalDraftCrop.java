/*
 * Decodes a base64 photo taken from a JSON object into a bitmap that is size-bounded and turned
 * upright using its EXIF orientation. It then shows a dialog in which the user drags a rectangle
 * over the drawn image, and on confirmation maps that rectangle to bitmap pixels, crops, enlarges
 * small crops and passes the result to the callback. Picker computes its display rectangle in
 * onDraw, and both onTouchEvent and crop rely on it, so a selection only makes sense after the
 * view has been drawn. The bitmap given to show is recycled whenever the dialog is dismissed.
 */
package com.vellebex.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;

final class ExternalDraftCrop {
    /**
     * Receives the final crop; it runs after the dialog is dismissed, so the bitmap it gets is
     * never the recycled source.
     */
    interface Selected { void accept(Bitmap bitmap); }

    /**
     * Accepts only the "photo" format and decoded payloads of 1 byte to 8 MiB. Every failure
     * surfaces as an exception; on success the caller owns the returned bitmap.
     */
    static Bitmap prepare(JSONObject image) throws Exception {
        if (!"photo".equals(image.optString("format"))) throw new IOException("Tablo seçimi fotoğraflarda kullanılabilir.");
        byte[] input = Base64.decode(image.getString("base64"), Base64.NO_WRAP);
        if (input.length == 0 || input.length > 8 * 1024 * 1024) throw new IOException("Fotoğraf boyutu geçersiz.");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the dimensions without allocating pixels; undecodable data
        // leaves outWidth or outHeight below 1.
        BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Fotoğraf açılamadı.");
        // Downsample until the longest side is at most 3000 pixels.
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 3000) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
        if (decoded == null) throw new IOException("Fotoğraf açılamadı.");
        try {
            // The orientation is read from the original bytes because the decoded bitmap does not
            // carry EXIF data; unlisted values leave the matrix as identity.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(input));
            int turn = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (turn) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose is built as a 90-degree rotation followed by a horizontal mirror;
                // transverse uses 270 degrees and the same mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
            }
            if (matrix.isIdentity()) return decoded;
            Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            // createBitmap may return the same instance, so the decoded bitmap is recycled only
            // when a new one was produced.
            if (oriented != decoded) decoded.recycle();
            return oriented;
        } catch (Exception | OutOfMemoryError error) {
            // Frees the decoded pixels on any failure, including out-of-memory, before rethrowing,
            // so a failed call leaves no bitmap behind.
            decoded.recycle();
            throw error;
        }
    }

    static void show(Activity activity, Bitmap bitmap, Selected callback) {
        Picker picker = new Picker(activity, bitmap);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(activity);
        hint.setText("Tablonun bir köşesinden karşı köşesine parmağınızı sürükleyin. Sütun başlıklarını ve tüm satırları seçin.");
        hint.setPadding(20, 16, 20, 16);
        layout.addView(hint);
        // The picker is 500 density-independent pixels tall, converted to physical pixels with the
        // screen density.
        layout.addView(picker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(500 * activity.getResources().getDisplayMetrics().density)));

        // The positive button gets a null listener here and its real handler is set after showing.
        // A handler set on the button itself does not auto-dismiss, so the dialog stays open when
        // cropping fails.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Tablo alanını seç")
                .setView(layout)
                .setNegativeButton("Vazgeç", null)
                .setPositiveButton("Seçili alanı oku", null)
                .create();
        // FLAG_SECURE keeps the document image out of screenshots and non-secure displays.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                Bitmap cropped = picker.crop();
                // Dismissing triggers the recycle of the source bitmap, which is why crop never
                // returns that same instance.
                dialog.dismiss();
                callback.accept(cropped);
            } catch (OutOfMemoryError error) {
                Toast.makeText(activity, "Tablo belleğe sığmadı; daha küçük bir fotoğraf seçin.", Toast.LENGTH_LONG).show();
            } catch (Exception error) {
                Toast.makeText(activity, error.getMessage() == null ? "Tablo alanını seçin." : error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }));
        // Runs on every dismissal, cancel included, so the source bitmap is always released.
        dialog.setOnDismissListener(ended -> bitmap.recycle());
        dialog.show();
    }

    static final class Picker extends View {
        private final Bitmap image;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * display is where the bitmap is drawn in view coordinates; chosen is the normalized
         * selection in the same coordinates.
         */
        private final RectF display = new RectF();
        private final RectF chosen = new RectF();
        private float startX, startY;
        private boolean hasSelection;

        Picker(Activity activity, Bitmap bitmap) {
            super(activity);
            image = bitmap;
            setContentDescription("Evrak üzerindeki tabloyu parmağınızla seçin");
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fit-inside scaling: a 1000x1500 view and a 2000x1000 image give min(0.5, 1.5) = 0.5,
            // so the image is drawn 1000x500, centered from y 500 to 1000.
            float scale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
            float width = image.getWidth() * scale, height = image.getHeight() * scale;
            display.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                    (getWidth() + width) / 2f, (getHeight() + height) / 2f);
            canvas.drawBitmap(image, null, display, paint);
            if (hasSelection) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setColor(Color.RED);
                canvas.drawRect(chosen, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Clamp the touch point to the drawn image area.
            float x = Math.max(display.left, Math.min(display.right, event.getX()));
            float y = Math.max(display.top, Math.min(display.bottom, event.getY()));
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = x;
                startY = y;
                hasSelection = true;
            } else if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            // Ordering the corners with min and max lets the drag go in any direction while chosen
            // keeps left ≤ right and top ≤ bottom.
            chosen.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
            invalidate();
            return true;
        }

        Bitmap crop() throws IOException {
            // The minimum is 30x20 view pixels, checked before any mapping.
            if (!hasSelection || chosen.width() < 30f || chosen.height() < 20f) throw new IOException("Tabloyu kapsayan bir alan seçin.");
            if (display.width() <= 0f || display.height() <= 0f) throw new IOException("Tabloyu kapsayan bir alan seçin.");
            int[] rect;
            try {
                // The four returned values are used as x, y, width and height for createBitmap. An
                // IllegalArgumentException is rewrapped so the dialog's toast shows a readable
                // message.
                rect = CropGeometry.map(image.getWidth(), image.getHeight(), display.left, display.top,
                        display.right, display.bottom, chosen.left, chosen.top, chosen.right, chosen.bottom);
            } catch (IllegalArgumentException error) {
                throw new IOException("Tablo alanı geçersiz.", error);
            }
            Bitmap cropped = Bitmap.createBitmap(image, rect[0], rect[1], rect[2], rect[3]);
            // Never hand out the source bitmap, which is recycled when the dialog closes.
            if (cropped == image) cropped = image.copy(Bitmap.Config.ARGB_8888, false);
            // Enlarge small selections (up to 3x, longest side at most 2400 pixels).
            float scale = Math.min(3f, 2400f / Math.max(cropped.getWidth(), cropped.getHeight()));
            if (scale > 1f) {
                Bitmap enlarged = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                        Math.max(1, Math.round(cropped.getHeight() * scale)), true);
                // The intermediate crop is recycled only if scaling produced a distinct bitmap.
                if (enlarged != cropped) cropped.recycle();
                return enlarged;
            }
            return cropped;
        }
    }
}
