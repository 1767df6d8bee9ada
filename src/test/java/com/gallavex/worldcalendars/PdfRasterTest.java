/*
 * Checks PdfRasterProtocol's framing and pixel packing, and the order in which PdfRenderWindow
 * picks pages. sent writes a header or an error marker into memory and hands back a stream, so
 * read can be exercised without a real renderer. read accepts or refuses that stream depending on
 * the values the caller expects.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PdfRasterTest {
    /**
     * A null header stands for the renderer's error marker.
     */
    private static DataInputStream sent(PdfRasterProtocol.Header header) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (header == null) PdfRasterProtocol.error(new DataOutputStream(bytes));
        else PdfRasterProtocol.write(new DataOutputStream(bytes), header);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test public void thumbnailHeaderRoundTripsAndIsChecked() throws IOException {
        // For a 595 by 842 page, thumbnail mode is expected to give 170 by 240.
        int[] size = PdfRasterProtocol.dimensions(PdfRasterProtocol.THUMBNAIL, 595, 842, 0, 0);
        assertArrayEquals(new int[]{170, 240}, size);
        PdfRasterProtocol.Header header = new PdfRasterProtocol.Header(91, 595, 842, 170, 240);
        // The same header is accepted with one set of expected values and refused with others,
        // with read raising IOException instead of returning.
        assertEquals(91, PdfRasterProtocol.read(sent(header), PdfRasterProtocol.THUMBNAIL, 90, 0, 0, 91).count);
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(sent(header), PdfRasterProtocol.THUMBNAIL, 91, 0, 0, 0));
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(sent(header), PdfRasterProtocol.THUMBNAIL, 0, 0, 0, 28));
        // A width one off from the computed 170 is refused.
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(sent(
                new PdfRasterProtocol.Header(91, 595, 842, 171, 240)), PdfRasterProtocol.THUMBNAIL, 0, 0, 0, 0));
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(sent(null), PdfRasterProtocol.INFO, 0, 0, 0, 0));
        assertThrows(IOException.class, () -> PdfRasterProtocol.validateRequest(PdfRasterProtocol.INFO, 1, 0, 0));
        assertThrows(IOException.class, () -> PdfRasterProtocol.stripBytes(2401, 1));
    }

    @Test public void pixelsSurviveTheStrip() {
        // These values cover a half-transparent pixel and -1, with every bit set. Three pixels
        // take 12 bytes, four per pixel, and must come back bit for bit.
        int[] pixels = {0xff102030, 0x80ffffff, -1};
        byte[] bytes = new byte[12];
        PdfRasterProtocol.encode(pixels, bytes, 3);
        int[] back = new int[3];
        PdfRasterProtocol.decode(bytes, back, 3);
        assertArrayEquals(pixels, back);
    }

    @Test public void renderWindowFillsVisiblePagesThenNeighboursOnce() {
        PdfRenderWindow window = new PdfRenderWindow();
        boolean[] present = new boolean[10];
        present[4] = true;
        // Only page 4 is present, and 3 is offered. With 3 and 4 present, 5 then 2 then -1 follow,
        // even though present is never updated for them, so each neighbour is offered once. A
        // count of 0 gives -1.
        assertEquals(3, window.next(3, 4, 10, page -> present[page]));
        present[3] = true;
        assertEquals(5, window.next(3, 4, 10, page -> present[page]));
        assertEquals(2, window.next(3, 4, 10, page -> present[page]));
        assertEquals(-1, window.next(3, 4, 10, page -> present[page]));
        assertEquals(-1, window.next(0, 4, 0, page -> false));
        // With the fourth argument false, nothing is requested. With it true and page 0 matching
        // the last predicate, page 1 is asked for.
        PdfRenderWindow.Request request = window.progressive(0, 1, 2, false, page -> true, page -> false);
        assertNull(request);
        assertEquals(1, window.progressive(0, 1, 2, true, page -> true, page -> page == 0).page);
    }
}
