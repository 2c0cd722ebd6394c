package com.vellebex.reader.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * STAND-IN for the device's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), whose
 * native part Robolectric lacks: Apache PDFBox reads the document from the app's descriptor and
 * draws each page into the app's bitmap; MemoryFile below gives the in-memory file the app fills
 * for it. Robolectric shadows, registered in src/test/resources/robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // Read from byte 0 whatever the descriptor's offset; the descriptor stays open until close().
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) { }
        document = Loader.loadPDF(bytes.array());
    }

    @Implementation protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation protected void close() throws IOException {
        document.close();
        input.close();
    }

    /** A page: its size in points (1/72 inch), as the device gives it, and its drawing. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private PDDocument document;
        private int index;

        @Implementation protected void __constructor__(PdfRenderer owner, int index) {
            this.document = ((PdfRendererStandIn) Shadow.extract(owner)).document;
            this.index = index;
        }

        private PDRectangle size() {
            PDRectangle box = document.getPage(index).getCropBox();
            return document.getPage(index).getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
        }

        @Implementation protected int getWidth() { return (int) size().getWidth(); }

        @Implementation protected int getHeight() { return (int) size().getHeight(); }

        /**
         * Draws the page over the bitmap's pixels, scaled to fill it (the callers pass no clip or
         * transform); where the page has no content the bitmap stays as it was.
         */
        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
            int width = destination.getWidth(), height = destination.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(new Color(0, true)); // PDFBox first clears the page to this
            new PDFRenderer(document).renderPageToGraphics(index, graphics,
                    width / size().getWidth(), height / size().getHeight());
            graphics.dispose();
            new Canvas(destination).drawBitmap(Bitmap.createBitmap(image.getRGB(0, 0, width, height, null, 0, width),
                    width, height, Bitmap.Config.ARGB_8888), 0, 0, null);
        }

        @Implementation protected void close() { }
    }

    /**
     * The device's write into the in-memory file (Os.memfd_create, a temporary file under
     * Robolectric) that the app fills before handing it to the renderer; Robolectric's own Linux
     * shadow, extended here, lacks it. Writes at the descriptor's offset.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class MemoryFile extends ShadowLinux {
        @Implementation protected int write(FileDescriptor fd, byte[] bytes, int offset, int count) throws IOException {
            new FileOutputStream(fd).write(bytes, offset, count); // not closed: the descriptor stays the app's
            return count;
        }
    }
}

