/*
 * Caps memory for raster buffers. A caller reserves bytes, then attaches the created object, which
 * turns the reservation into a live entry. Live entries are held weakly and pruned once collected
 * or once the release predicate accepts them. Closing a lease returns any bytes not yet attached,
 * so try-with-resources frees a reservation whose allocation failed.
 */
package com.gallavex.worldcalendars;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.function.Predicate;

/** Admission gate for PDF raster allocations: leases reserve bytes up front, and attached objects
    count as live until they are collected or reported as released. */
final class RasterAllocationLedger<T> {
    /**
     * At most 96 MiB or a third of the heap, never below 1; a 256 MiB heap gives about 85.3 MiB.
     */
    static long limitForHeap(long heapBytes) { return Math.max(1, Math.min(96L << 20, heapBytes / 3)); }
    private static final class Entry<T> {
        final WeakReference<T> ref; final long bytes;
        Entry(T value, long bytes) { ref = new WeakReference<>(value); this.bytes = bytes; }
    }
    private final long limit; private final Predicate<T> released;
    private final ArrayList<Entry<T>> entries = new ArrayList<>();
    private long reserved, live;
    RasterAllocationLedger(long limit, Predicate<T> released) {
        if (limit <= 0) throw new IllegalArgumentException(); this.limit = limit; this.released = released;
    }
    private void prune() { for (var it = entries.iterator(); it.hasNext();) { var e = it.next(); var v = e.ref.get(); if (v == null || released.test(v)) { live -= e.bytes; it.remove(); } } }
    synchronized Lease reserve(long bytes) throws IOException {
        // Comparing against limit − live − reserved avoids adding bytes to the used total, and
        // zero or negative requests are refused.
        prune(); if (bytes <= 0 || bytes > limit - live - reserved) throw new IOException("PDF raster memory budget reached; retry after closing previews or pages");
        reserved += bytes; return new Lease(bytes);
    }
    synchronized long used() { prune(); return live + reserved; }
    synchronized long available() { return limit - used(); }
    synchronized int rasterPixels(int maximumPixels) throws IOException {
        // Four bytes per ARGB pixel; refuse when not even the minimum pixel count fits.
        long afford = Math.min(maximumPixels, available() / 4);
        // The floor is 250,000 pixels, or maximumPixels if smaller; with 10,000,000 bytes free and
        // a 4,000,000 maximum the result is 2,500,000.
        if (afford < Math.min(maximumPixels, 250_000))
            throw new IOException("PDF raster memory budget reached; retry after closing previews or pages");
        return (int) afford;
    }
    final class Lease implements AutoCloseable {
        private long bytes; Lease(long bytes) { this.bytes = bytes; }
        void attach(T value, long actual) throws IOException {
            synchronized (RasterAllocationLedger.this) {
                prune();
                // A lease whose bytes are zero was already attached or closed and is refused. The
                // size check counts this lease's own reservation as free, because that reservation
                // is released in the same step.
                if (bytes == 0 || value == null || actual <= 0 || actual > limit - live - (reserved - bytes))
                    throw new IOException("Invalid raster allocation size");
                entries.add(new Entry<>(value, actual)); live += actual; reserved -= bytes; bytes = 0;
            }
        }
        /**
         * After a successful attach bytes is zero, so closing then releases nothing.
         */
        @Override public void close() { synchronized (RasterAllocationLedger.this) { reserved -= bytes; bytes = 0; } }
    }
}
