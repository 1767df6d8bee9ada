/*
 * Stand-in for the platform PDF renderer, which Robolectric lacks: a Robolectric shadow of
 * android.graphics.pdf.PdfRenderer and its Page that hands the document to Apache PDFBox for the
 * page count, the page sizes (in points, as the platform gives them) and the rendering into the
 * Bitmap. robolectric.properties registers it.
 */
package com.gallavex.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument document;
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor's own file, read through the process's descriptor table.
        byte[] bytes = Files.readAllBytes(Paths.get("/proc/self/fd/" + input.getFd()));
        try {
            document = Loader.loadPDF(bytes);
        } catch (IOException unreadable) {
            throw new IOException("file not in PDF format or corrupted", unreadable);
        }
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        // After close this stub fails with a NullPointerException, unlike the platform, which
        // throws IllegalStateException once the renderer is closed.
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike the platform, this stub does not require the previously opened page to be closed
        // before another one is opened.
        if (document == null) throw new IllegalStateException("Already closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ((ShadowPage) Shadow.extract(page)).open(this, index);
        return page;
    }

    /**
     * Closing twice, or closing while a page is still open, is allowed here, whereas the platform
     * throws IllegalStateException in both cases.
     */
    @Implementation
    protected void close() {
        try {
            if (document != null) document.close();
            if (input != null) input.close();
        } catch (IOException ignored) {
            // Nothing is left to release.
        }
        document = null;
        input = null;
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;
        private PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) {
        }

        void open(ShadowPdfRenderer renderer, int index) {
            this.renderer = renderer;
            this.index = index;
            box = renderer.document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box.getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box.getHeight());
        }

        /** Draws the page over the bitmap's pixels, scaled to fill it when no transform is given. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            // The mode argument is ignored, and the bitmap's config, the clip and the matrix are
            // not checked, whereas the platform rejects unsupported values with
            // IllegalArgumentException.
            int width = destination.getWidth(), height = destination.getHeight();
            BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = page.createGraphics();
            // PDFBox clears the page area with the background first; a clear one keeps the bitmap's.
            graphics.setBackground(new Color(0, 0, 0, 0));
            if (clip != null) graphics.clipRect(clip.left, clip.top, clip.width(), clip.height());
            if (transform != null) {
                float[] m = new float[9];
                transform.getValues(m);
                graphics.transform(new AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]));
            } else {
                graphics.scale(width / box.getWidth(), height / box.getHeight());
            }
            try {
                new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics);
            } catch (IOException failed) {
                throw new IllegalStateException(failed);
            } finally {
                graphics.dispose();
            }
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            result.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D over = result.createGraphics();
            over.drawImage(page, 0, 0, null);
            over.dispose();
            result.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
            renderer = null;
        }
    }
}
