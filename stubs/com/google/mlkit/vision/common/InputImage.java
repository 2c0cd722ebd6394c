// STAND-IN for ML Kit's com.google.mlkit.vision.common.InputImage (com.google.mlkit:vision-common 17.3.0), on the
// test class path only, where it comes before the library's class of the same name. The library's factories log
// each image through MlKitContext, which on a device is started by ML Kit's init provider and needs Firebase's
// component runtime; neither exists on the JVM, so the first InputImage.fromBitmap would throw. This class keeps
// the library's public API and only holds the image; the recognizer stand-in (TextRecognition) reads its bitmap.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Image;
import android.net.Uri;

import com.google.mlkit.common.sdkinternal.MLTaskInput;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class InputImage implements MLTaskInput {
    public static final int IMAGE_FORMAT_NV21 = 17;
    public static final int IMAGE_FORMAT_YV12 = 842094169;
    public static final int IMAGE_FORMAT_BITMAP = -1;
    public static final int IMAGE_FORMAT_YUV_420_888 = 35;

    private final Bitmap bitmap;
    private final ByteBuffer buffer;
    private final Image image;
    private final int width, height, rotation, format;
    private final Matrix matrix;

    private InputImage(Bitmap bitmap, ByteBuffer buffer, Image image, int width, int height, int rotation, int format,
                       Matrix matrix) {
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
        this.bitmap = bitmap; this.buffer = buffer; this.image = image;
        this.width = width; this.height = height; this.rotation = rotation; this.format = format; this.matrix = matrix;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees,
                IMAGE_FORMAT_BITMAP, null);
    }

    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        return fromByteBuffer(ByteBuffer.wrap(data), width, height, rotationDegrees, format);
    }

    public static InputImage fromByteBuffer(ByteBuffer data, int width, int height, int rotationDegrees, int format) {
        return new InputImage(null, data, null, width, height, rotationDegrees, format, null);
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("Image could not be decoded: " + uri);
            return fromBitmap(bitmap, 0);
        }
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return fromMediaImage(image, rotationDegrees, null);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees, Matrix matrix) {
        return new InputImage(null, null, image, image.getWidth(), image.getHeight(), rotationDegrees, image.getFormat(),
                matrix);
    }

    public int getFormat() { return format; }
    public int getHeight() { return height; }
    public int getRotationDegrees() { return rotation; }
    public int getWidth() { return width; }
    public Bitmap getBitmapInternal() { return bitmap; }
    public Matrix getCoordinatesMatrix() { return matrix; }
    public Image getMediaImage() { return image; }
    public ByteBuffer getByteBuffer() { return buffer; }
    public Image.Plane[] getPlanes() { return image == null ? null : image.getPlanes(); }
}
