// STAND-IN for ML Kit's com.google.mlkit.vision.text.TextRecognition (play-services-mlkit-text-recognition-common
// 19.1.0), on the test class path only, where it comes before the library's class of the same name. ML Kit's
// on-device engine cannot run on the JVM, so getClient returns a TextRecognizer that writes the bitmap as PNG to a
// temporary file, runs Debian's tesseract on it (through TesseractOcr) and answers with a completed Task holding
// the library's own Text, TextBlock, Line and Element objects, built through their public constructors.
// Only this one library class is replaced.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.interfaces.Detector;
import com.vellebex.reader.stubs.TesseractOcr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TextRecognition {
    private TextRecognition() {}

    /** The options are ignored: tesseract reads Turkish and English Latin text. */
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TesseractRecognizer();
    }

    private static final class TesseractRecognizer implements TextRecognizer {
        @Override public Task<Text> process(InputImage image) {
            if (image.getBitmapInternal() == null) {
                return Tasks.forException(new UnsupportedOperationException("Only bitmap images are read here."));
            }
            return process(image.getBitmapInternal(), image.getRotationDegrees());
        }

        @Override public Task<Text> process(Bitmap bitmap, int rotationDegrees) {
            try {
                return Tasks.forResult(recognise(bitmap, rotationDegrees));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }

        @Override public Task<Text> process(MlImage image) { return unsupported(); }
        @Override public Task<Text> process(Image image, int rotationDegrees) { return unsupported(); }
        @Override public Task<Text> process(Image image, int rotationDegrees, Matrix matrix) { return unsupported(); }
        @Override public Task<Text> process(ByteBuffer buffer, int width, int height, int rotation, int format) { return unsupported(); }
        @Override public int getDetectorType() { return Detector.TYPE_TEXT_RECOGNITION; }
        @Override public Feature[] getOptionalFeatures() { return new Feature[0]; }
        @Override public void close() {}

        private static Task<Text> unsupported() {
            return Tasks.forException(new UnsupportedOperationException("Only bitmap images are read here."));
        }
    }

    /** Reads the bitmap (turned by rotationDegrees first) with tesseract and builds ML Kit's Text from its words. */
    private static Text recognise(Bitmap bitmap, int rotationDegrees) throws IOException, InterruptedException {
        Bitmap upright = bitmap;
        if (rotationDegrees % 360 != 0) {
            Matrix turn = new Matrix();
            turn.setRotate(rotationDegrees);
            upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
        }
        File png = File.createTempFile("mlkit-stand-in-", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!upright.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG could not be written");
            }
            return text(TesseractOcr.read(png.toPath()));
        } finally {
            if (upright != bitmap) upright.recycle();
            png.delete();
        }
    }

    /** Words of one tesseract paragraph make a TextBlock, words of one tesseract line a Line. */
    private static Text text(List<TesseractOcr.Word> words) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<String> blockTexts = new ArrayList<>();
        int index = 0;
        while (index < words.size()) {
            TesseractOcr.Word first = words.get(index);
            List<Text.Line> lines = new ArrayList<>();
            List<String> lineTexts = new ArrayList<>();
            Rect blockBox = null;
            while (index < words.size() && words.get(index).block() == first.block()
                    && words.get(index).paragraph() == first.paragraph()) {
                TesseractOcr.Word lineStart = words.get(index);
                List<Text.Element> elements = new ArrayList<>();
                List<String> texts = new ArrayList<>();
                Rect lineBox = null;
                float confidence = 0;
                while (index < words.size() && words.get(index).sameLine(lineStart)) {
                    TesseractOcr.Word word = words.get(index++);
                    Rect box = new Rect(word.left(), word.top(), word.left() + word.width(), word.top() + word.height());
                    elements.add(new Text.Element(word.text(), box, corners(box), "tr", null, word.confidence(), 0f,
                            new ArrayList<>()));
                    texts.add(word.text());
                    confidence += word.confidence();
                    lineBox = union(lineBox, box);
                }
                String lineText = String.join(" ", texts);
                lines.add(new Text.Line(lineText, lineBox, corners(lineBox), "tr", null, elements,
                        confidence / elements.size(), 0f));
                lineTexts.add(lineText);
                blockBox = union(blockBox, lineBox);
            }
            String blockText = String.join("\n", lineTexts);
            blocks.add(new Text.TextBlock(blockText, blockBox, corners(blockBox), "tr", null, lines));
            blockTexts.add(blockText);
        }
        return new Text(String.join("\n", blockTexts), blocks);
    }

    private static Rect union(Rect sum, Rect box) {
        if (sum == null) return new Rect(box);
        sum.union(box);
        return sum;
    }

    /** Top-left, top-right, bottom-right, bottom-left, as ML Kit orders corner points. */
    private static List<Point> corners(Rect box) {
        return List.of(new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom));
    }
}
