/*
 * Defines the binary framing of a page-render exchange over data streams. A reply starts with
 * MAGIC and a status; on success it continues with the page count, page size and output size as
 * big-endian ints. Pixel strips of up to 16 rows are sized by stripBytes and converted by encode
 * and decode as big-endian ARGB ints. The reading side recomputes the expected output size from
 * the page size and the same limits and rejects any reply that disagrees, so both sides must size
 * pages through dimensions.
 */
package com.gallavex.worldcalendars;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PdfRasterProtocol {
    static final int MAGIC = 1397379121;

    static final int OK = 0;
    static final int ERROR = 1;
    static final int REQUEST = 1;
    static final int INFO = 0;
    static final int RASTER = 1;
    static final int THUMBNAIL = 2;
    static final int STRIP_ROWS = 16;
    /**
     * Equals 2400 × 4096, the largest raster allowed by the width and height caps in
     * PdfReadingPosition.raster.
     */
    static final int MAX_PIXELS = 9_830_400;
    static final int MAX_PAGES = 100_000;
    static final int MAX_DIMENSION = 1_000_000;
    static final long MAX_FILE_BYTES = 1_073_741_824L;
    static final long PIPE_TIMEOUT_MS = 40_000L;
    static final long SERVICE_TIMEOUT_MS = 35_000L;

    static void validateRequest(int mode, int page, int maxWidth, int maxPixels)
            throws IOException {
        // The page must be 0..99999. Width and pixel limits are checked only for RASTER, and INFO
        // must ask for page 0.
        if (mode < INFO || mode > THUMBNAIL || page < 0 || page >= MAX_PAGES) {
            throw new IOException("Invalid render request");
        }
        if (mode == RASTER && (maxWidth < 1 || maxWidth > 10000 || maxPixels < 1
                || maxPixels > MAX_PIXELS)) {
            throw new IOException("Invalid raster limits");
        }
        if (mode == INFO && page != 0) {
            throw new IOException("Invalid inspection request");
        }
    }

    static int[] dimensions(int mode, int pageWidth, int pageHeight, int maxWidth, int maxPixels)
            throws IOException {
        if (pageWidth < 1 || pageHeight < 1 || pageWidth > MAX_DIMENSION
                || pageHeight > MAX_DIMENSION) {
            throw new IOException("Unsupported page dimensions");
        }
        if (mode == INFO) {
            // INFO replies carry no pixels, so a width and height of zero are expected.
            return new int[]{0, 0};
        }
        if (mode == THUMBNAIL) {
            float width = pageWidth;
            float height = pageHeight;
            // Thumbnails fit a 180×240 box. For example, a 600×800 page gives round(240 × 0.75) =
            // 180 wide and 240 high, and an 800×600 page is capped at 180 wide and 135 high.
            int thumbWidth = Math.max(1, Math.min(180, Math.round(240.0F * width / height)));
            int thumbHeight = Math.max(1, Math.min(240, Math.round(height * thumbWidth / width)));
            return new int[]{thumbWidth, thumbHeight};
        }
        return PdfReadingPosition.raster(pageWidth, pageHeight, maxWidth, maxPixels);
    }

    static void validate(Header header, int mode, int page, int maxWidth,
                         int maxPixels, int expectedCount) throws IOException {
        validateRequest(mode, page, maxWidth, maxPixels);
        // An expectedCount of zero or below skips the match against a known page count.
        if (header.count < 1 || header.count > MAX_PAGES || page >= header.count
                || (expectedCount > 0 && header.count != expectedCount)) {
            throw new IOException("Invalid page count");
        }
        int[] expected = dimensions(mode, header.pageWidth, header.pageHeight,
                maxWidth, maxPixels);
        // The long product keeps width × height from overflowing an int before it is compared.
        if (header.width != expected[0] || header.height != expected[1]
                || (long) header.width * header.height > MAX_PIXELS) {
            throw new IOException("Invalid raster dimensions");
        }
    }

    static void write(DataOutputStream output, Header header) throws IOException {
        output.writeInt(MAGIC);
        output.writeInt(OK);
        output.writeInt(header.count);
        output.writeInt(header.pageWidth);
        output.writeInt(header.pageHeight);
        output.writeInt(header.width);
        output.writeInt(header.height);
    }

    static void error(DataOutputStream output) throws IOException {
        output.writeInt(MAGIC);
        output.writeInt(ERROR);
    }

    static Header read(DataInputStream input, int mode, int page, int maxWidth,
                       int maxPixels, int expectedCount) throws IOException {
        // An error reply (MAGIC then ERROR) ends here with an IOException, as does a stream that
        // does not start with MAGIC.
        if (input.readInt() != MAGIC || input.readInt() != OK) {
            throw new IOException("PDF unavailable, damaged or protected");
        }
        // Java evaluates the arguments left to right, so the fields are read in the order write
        // sends them: count, page width, page height, output width, output height.
        Header header = new Header(input.readInt(), input.readInt(), input.readInt(),
                input.readInt(), input.readInt());
        validate(header, mode, page, maxWidth, maxPixels, expectedCount);
        return header;
    }

    static int stripBytes(int width, int rows) throws IOException {
        // The 2400 width cap matches the one in raster; for example, 2400 × 16 rows gives 153,600
        // bytes.
        if (width < 1 || width > 2400 || rows < 1 || rows > STRIP_ROWS) {
            throw new IOException("Invalid pixel strip");
        }
        return width * rows * Integer.BYTES;
    }

    static void encode(int[] pixels, byte[] bytes, int count) {
        // bytes must hold at least count × 4 bytes; each pixel is written high byte first, so
        // alpha leads.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, count * Integer.BYTES)
                .order(ByteOrder.BIG_ENDIAN);
        buffer.asIntBuffer().put(pixels, 0, count);
    }

    static void decode(byte[] bytes, int[] pixels, int count) {
        // This is the inverse of encode, and pixels must have room for count ints.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, count * Integer.BYTES)
                .order(ByteOrder.BIG_ENDIAN);
        buffer.asIntBuffer().get(pixels, 0, count);
    }

    static final class Header {
        final int count;
        final int pageWidth;
        final int pageHeight;
        final int width;
        final int height;

        Header(int count, int pageWidth, int pageHeight, int width, int height) {
            this.count = count;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.width = width;
            this.height = height;
        }
    }
}
