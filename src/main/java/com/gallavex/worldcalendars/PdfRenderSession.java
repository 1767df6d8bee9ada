/*
 * Runs PDF inspection, page rasterising and thumbnail requests against a bound PdfRendererService,
 * one request at a time across the process. Each request checks the thread and arguments, takes
 * the fair GATE permit, and shrinks raster budgets to what the shared MEMORY ledger grants. It
 * then binds or reuses the service connection and sends the read-only PDF descriptor plus the
 * write end of a fresh pipe. The reply is read from the pipe's read end through DeadlinePipe: a
 * protocol header, then, for raster and thumbnail requests, pixel strips into a bitmap whose
 * allocation is recorded in MEMORY. Any failure closes the connection so the next request binds
 * anew.
 */
package com.gallavex.worldcalendars;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class PdfRenderSession implements AutoCloseable {
    /**
     * Result of a raster or thumbnail request: the filled bitmap together with the pageWidth and
     * pageHeight reported in the protocol header.
     */
    static final class Raster {
        final Bitmap bitmap;
        final int pageWidth;
        final int pageHeight;

        Raster(Bitmap bitmap, int pageWidth, int pageHeight) {
            this.bitmap = bitmap;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }
    }

    /**
     * Pairs the parsed header with the raster; raster stays null for inspect requests.
     */
    private static final class Response {
        final PdfRasterProtocol.Header header;
        final Raster raster;

        Response(PdfRasterProtocol.Header header, Raster raster) {
            this.header = header;
            this.raster = raster;
        }
    }

    /**
     * A fair single permit serves waiting requests in arrival order; being static, it serialises
     * requests across every session instance.
     */
    private static final Semaphore GATE = new Semaphore(1, true);
    /**
     * Shared by all sessions; its limit is derived from the VM's maximum heap, and it is given
     * Bitmap::isRecycled as its predicate for tracked bitmaps.
     */
    private static final RasterAllocationLedger<Bitmap> MEMORY = new RasterAllocationLedger<>(
            RasterAllocationLedger.limitForHeap(Runtime.getRuntime().maxMemory()), Bitmap::isRecycled);
    /**
     * Starts ten seconds in the past so the first low-memory check always passes: at
     * elapsedRealtime 1000, 1000 - (-10000) = 11000 >= 5000. It is only read and written while
     * GATE is held.
     */
    private static long lastReclaimMs = -10_000L;

    private final Context context;
    /**
     * Current binding, or null after close; replaced whenever it is found dead.
     */
    private Connection connection;

    PdfRenderSession(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the live remote Messenger, or tears down any stale connection and binds a new one.
     * The new Connection is stored before bindService so that close, called from request's failure
     * paths, can unbind it. Waits up to ten seconds on the ready latch, which a connect, a
     * disconnect or close releases; a false bind result, a timeout, or a latch released without a
     * binder all raise IOException.
     */
    private Messenger connect() throws Exception {
        Connection existing = connection;
        if (existing != null && !existing.dead && existing.remote != null) return existing.remote;
        close();
        Connection fresh = new Connection();
        connection = fresh;
        fresh.bound = context.bindService(new Intent(context, PdfRendererService.class),
                fresh, Context.BIND_AUTO_CREATE);
        if (!fresh.bound || !fresh.ready.await(10, TimeUnit.SECONDS)
                || fresh.dead || fresh.remote == null)
            throw new IOException("Isolated PDF renderer unavailable");
        return fresh.remote;
    }

    PdfRasterProtocol.Header inspect(File file) throws IOException {
        return request(file, PdfRasterProtocol.INFO, 0, 0, 0, 0).header;
    }

    Raster raster(File file, int pageIndex, int maxDimension, int maxBudgetPixels,
                  int maxSurfacePixels) throws IOException {
        return request(file, PdfRasterProtocol.RASTER, pageIndex, maxDimension,
                maxBudgetPixels, maxSurfacePixels).raster;
    }

    Raster thumbnail(File file, int pageIndex, int maxDimension) throws IOException {
        return request(file, PdfRasterProtocol.THUMBNAIL, pageIndex, 0, 0,
                maxDimension).raster;
    }

    // Operations: 0 = inspect, 1 = raster, 2 = thumbnail.
    private Response request(File file, int operation, int pageIndex,
                             int maxDimension, int maxBudgetPixels,
                             int maxSurfacePixels) throws IOException {
        // The request blocks on GATE, the binding latch and the pipe, so it is refused on the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IOException("PDF requests must run off the UI thread");
        PdfRasterProtocol.validateRequest(operation, pageIndex, maxDimension,
                maxBudgetPixels);
        boolean acquired = false;
        Bitmap failureBitmap = null;
        try {
            // Only one request renders at a time across the process.
            acquired = GATE.tryAcquire(45, TimeUnit.SECONDS);
            if (!acquired) throw new IOException("PDF renderer busy; retry");
            // Under memory pressure, ask for a GC at most once every five seconds.
            if (operation != PdfRasterProtocol.INFO
                    && MEMORY.available() < 8L * 1024 * 1024) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastReclaimMs >= 5_000L) {
                    lastReclaimMs = now;
                    Runtime.getRuntime().gc();
                }
            }
            // The caller's pixel budget is replaced by whatever the ledger grants for it.
            if (operation == PdfRasterProtocol.RASTER)
                maxBudgetPixels = MEMORY.rasterPixels(maxBudgetPixels);
            Messenger remote = connect();
            try (ParcelFileDescriptor pdf = ParcelFileDescriptor.open(
                         file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                ParcelFileDescriptor[] pair = ParcelFileDescriptor.createPipe();
                try (ParcelFileDescriptor reader = pair[0];
                     ParcelFileDescriptor writer = pair[1]) {
                    Bundle data = new Bundle();
                    data.putParcelable("pdf", pdf);
                    data.putParcelable("pixels", writer);
                    data.putInt("op", operation);
                    data.putInt("page", pageIndex);
                    data.putInt("target", maxDimension);
                    data.putInt("budget", maxBudgetPixels);
                    Message message = Message.obtain(null, PdfRasterProtocol.REQUEST);
                    message.setData(data);
                    remote.send(message);
                    // Drops this side's copy of the write end so that, once the service closes its
                    // own copy, the pipe reports hang-up and reads see end of stream instead of
                    // waiting out the deadline.
                    writer.close();
                    // One deadline covers the whole reply, header and pixels together.
                    DataInputStream input = new DataInputStream(new DeadlinePipe(
                            reader.getFileDescriptor(), PdfRasterProtocol.PIPE_TIMEOUT_MS));
                    PdfRasterProtocol.Header header = PdfRasterProtocol.read(input,
                            operation, pageIndex, maxDimension, maxBudgetPixels,
                            maxSurfacePixels);
                    Raster raster = null;
                    if (operation != 0) {
                        // Reserves 4 bytes per pixel, computed in long: a 2000x3000 header
                        // reserves 24,000,000 bytes without int overflow.
                        RasterAllocationLedger.Lease lease = MEMORY.reserve(
                                (long) header.width * header.height * 4L);
                        Bitmap bitmap;
                        // Reserve the ARGB_8888 size, then record the bitmap's
                        // actual allocation before pixels are received.
                        try (RasterAllocationLedger.Lease reserved = lease) {
                            bitmap = Bitmap.createBitmap(header.width, header.height,
                                    Bitmap.Config.ARGB_8888);
                            // Set before the lease is attached so that any later failure,
                            // including a short pixel stream, recycles this bitmap in finally.
                            failureBitmap = bitmap;
                            reserved.attach(bitmap, bitmap.getAllocationByteCount());
                        }
                        readPixels(input, bitmap);
                        raster = new Raster(bitmap, header.pageWidth, header.pageHeight);
                    }
                    // The stream must end exactly after the expected data; trailing bytes fail the
                    // request.
                    if (input.read() != -1) throw new IOException("Unexpected raster payload");
                    Response response = new Response(header, raster);
                    // Cleared only on success, so the returned bitmap is not recycled.
                    failureBitmap = null;
                    return response;
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that tryAcquire or await cleared before reporting
            // cancellation.
            Thread.currentThread().interrupt();
            close();
            throw new InterruptedIOException("PDF request cancelled");
        } catch (Exception ex) {
            // Drops the binding so the next request starts with a fresh service connection rather
            // than one left mid-reply.
            close();
            throw new IOException("Isolated PDF request failed or timed out", ex);
        } catch (OutOfMemoryError ex) {
            // The connection is dropped here too, but the error itself propagates unchanged.
            close();
            throw ex;
        } finally {
            // Runs on every exit path; the permit is released only if it was actually taken.
            if (failureBitmap != null) failureBitmap.recycle();
            if (acquired) GATE.release();
        }
    }

    /**
     * Reads the pixel payload in strips of at most 16 rows, decoding each strip into ARGB ints and
     * copying it into the bitmap. Buffers are sized for a full strip and reused; a 40-row bitmap
     * reads strips of 16, 16 and 8 rows, the last using only part of each buffer.
     */
    private static void readPixels(DataInputStream input, Bitmap bitmap)
            throws IOException {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int rows = Math.min(16, height);
        int[] pixels = new int[width * rows];
        byte[] bytes = new byte[PdfRasterProtocol.stripBytes(width, rows)];
        for (int y = 0; y < height; y += rows) {
            int count = Math.min(rows, height - y);
            input.readFully(bytes, 0, PdfRasterProtocol.stripBytes(width, count));
            PdfRasterProtocol.decode(bytes, pixels, width * count);
            bitmap.setPixels(pixels, 0, width, 0, y, width, count);
        }
    }

    @Override
    public void close() {
        Connection old = connection;
        connection = null;
        if (old == null) return;
        old.dead = true;
        old.remote = null;
        old.ready.countDown();
        if (old.bound) {
            old.bound = false;
            try { context.unbindService(old); }
            catch (IllegalArgumentException ignored) { }
        }
    }

    /**
     * Bridges binder callbacks to the session; remote and dead are volatile because the callback
     * thread writes them and the requesting thread reads them.
     */
    private static final class Connection implements ServiceConnection {
        volatile Messenger remote;
        volatile boolean dead;
        boolean bound;
        final CountDownLatch ready = new CountDownLatch(1);

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder arriving after close has set dead is ignored, so a closed connection never
            // revives.
            if (!dead) remote = new Messenger(service);
            ready.countDown();
        }

        /**
         * Each failure callback marks the connection dead and releases the latch so connect stops
         * waiting at once.
         */
        private void disconnected() {
            dead = true;
            remote = null;
            ready.countDown();
        }

        @Override public void onServiceDisconnected(ComponentName name) { disconnected(); }
        @Override public void onBindingDied(ComponentName name) { disconnected(); }
        @Override public void onNullBinding(ComponentName name) { disconnected(); }
    }

    /**
     * InputStream over the pipe's read end that fails once a fixed deadline, set at construction,
     * has passed.
     */
    private static final class DeadlinePipe extends InputStream {
        private final FileDescriptor fd;
        private final long deadline;
        private final StructPollfd[] pollfd = { new StructPollfd() };
        private final byte[] one = new byte[1];

        DeadlinePipe(FileDescriptor fd, long timeoutMs) throws ErrnoException {
            this.fd = fd;
            deadline = SystemClock.elapsedRealtime() + timeoutMs;
            pollfd[0].fd = fd;
            pollfd[0].events = (short) (OsConstants.POLLIN
                    | OsConstants.POLLHUP | OsConstants.POLLERR);
            // Non-blocking mode is only set from API level R; on older releases reads rely on poll
            // reporting data first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int flags = Os.fcntlInt(fd, OsConstants.F_GETFL, 0);
                Os.fcntlInt(fd, OsConstants.F_SETFL,
                        flags | OsConstants.O_NONBLOCK);
            }
        }

        @Override public int read() throws IOException {
            // Masks to 0..255 so a byte of 0xFF is not mistaken for end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] buffer, int offset, int length)
                throws IOException {
            if (length == 0) return 0;
            // Polls in slices of at most 250 ms so both the deadline and thread interruption are
            // checked at least that often; with 100 ms left the poll waits 100 ms, then the next
            // pass throws.
            while (!Thread.currentThread().isInterrupted()) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) throw new IOException("PDF rendering deadline exceeded");
                try {
                    pollfd[0].revents = 0;
                    int ready = Os.poll(pollfd, (int) Math.min(250, remaining));
                    if (ready == 0) continue;
                    // A wake with only POLLERR, or nothing readable, is treated as a broken pipe.
                    if ((pollfd[0].revents
                            & (OsConstants.POLLIN | OsConstants.POLLHUP)) == 0)
                        throw new IOException("PDF raster pipe closed");
                    int read = Os.read(fd, buffer, offset, length);
                    // A zero-byte read means the writer has closed, and it is reported as end of
                    // stream.
                    return read <= 0 ? -1 : read;
                } catch (ErrnoException ex) {
                    // EAGAIN (no data yet in non-blocking mode) and EINTR just loop back to poll
                    // again.
                    if (ex.errno != OsConstants.EAGAIN
                            && ex.errno != OsConstants.EINTR)
                        throw new IOException("PDF raster pipe failed", ex);
                }
            }
            throw new InterruptedIOException("PDF request cancelled");
        }
    }
}
