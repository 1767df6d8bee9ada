/*
 * Rasterizes one page of a PDF for a bound client and streams the result through a pipe, with both
 * the PDF and the pipe passed as file descriptors in a Messenger request. Requests arrive on the
 * main thread, where busy, pending and closed are kept; renders run one at a time on a single
 * worker thread, and at most one more request waits. When a render ends, complete runs back on the
 * main thread and starts the waiting request. The worker reuses the cached PdfRenderer while the
 * file's stat is unchanged, and a watchdog ends the process if a render outlasts its timeout.
 */
package com.gallavex.worldcalendars;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfRendererService extends Service {
    /**
     * Holds one request's descriptors and parameters. Missing op or page read as -1, and missing
     * target or budget as 0. It owns both descriptors until serve takes them, and close releases
     * them when a request is dropped.
     */
    private static final class PendingRequest {
        final ParcelFileDescriptor source;
        final ParcelFileDescriptor sink;
        final int op;
        final int page;
        final int target;
        final int budget;

        PendingRequest(Bundle data) {
            source = data.getParcelable("pdf");
            sink = data.getParcelable("pixels");
            op = data.getInt("op", -1);
            page = data.getInt("page", -1);
            target = data.getInt("target");
            budget = data.getInt("budget");
        }

        void close() {
            closeFd(source);
            closeFd(sink);
        }
    }

    /**
     * Null-tolerant close that swallows IOException, so cleanup paths cannot throw.
     */
    private static void closeFd(ParcelFileDescriptor value) {
        if (value != null) {
            try {
                value.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so renders and the renderer and identity cache they share are never used by
     * two tasks at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Messenger messenger =
            new Messenger(new Handler(Looper.getMainLooper(), this::request));
    /**
     * Posted by dispatch and removed by complete, so it fires only when one render outlasts
     * SERVICE_TIMEOUT_MS.
     */
    private final Runnable watchdog = () ->
            Process.killProcess(Process.myPid());
    /**
     * Cached document and the stat it was opened from, read and changed only by tasks on the
     * worker thread.
     */
    private PdfRenderer renderer;
    private boolean busy;
    private PendingRequest pending;
    private boolean closed;
    private StructStat identity;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Runs on the main thread and always returns true. It drops, and closes the descriptors of,
     * any message with the wrong what, any message after onDestroy, any message arriving while one
     * request already waits, and any message missing a descriptor. For example, if A is rendering,
     * B waits and C is dropped.
     */
    private boolean request(Message message) {
        PendingRequest work = new PendingRequest(message.getData());
        if (message.what != PdfRasterProtocol.REQUEST || closed || pending != null ||
                work.source == null || work.sink == null) {
            work.close();
            return true;
        }
        if (busy) pending = work;
        else dispatch(work);
        return true;
    }

    private void dispatch(PendingRequest work) {
        ParcelFileDescriptor acknowledgement;
        try {
            // A second write end of the pipe, closed only in complete, so the reader sees end of
            // stream only after the main thread has cleared busy.
            acknowledgement = ParcelFileDescriptor.dup(work.sink.getFileDescriptor());
        } catch (IOException exception) {
            work.close();
            return;
        }
        busy = true;
        ui.postDelayed(watchdog, PdfRasterProtocol.SERVICE_TIMEOUT_MS);
        worker.execute(() -> {
            try {
                serve(work.source, work.sink, work.op, work.page, work.target, work.budget);
            } finally {
                // Posted in finally, so busy is cleared and the watchdog removed even when serve
                // throws.
                ui.post(() -> complete(acknowledgement));
            }
        });
    }

    private void complete(ParcelFileDescriptor acknowledgement) {
        ui.removeCallbacks(watchdog);
        busy = false;
        closeFd(acknowledgement);
        // Starts the waiting request only after busy is cleared, because dispatch sets it again.
        PendingRequest next = pending;
        if (next != null) {
            pending = null;
            dispatch(next);
        }
    }

    /**
     * The try-with-resources closes source and sink on every path. The transaction flag marks that
     * the response has begun; after that, a failure writes no error marker into a partly written
     * stream.
     */
    private void serve(ParcelFileDescriptor source, ParcelFileDescriptor sink,
                       int op, int index, int target, int budget) {
        try (ParcelFileDescriptor ignoredSource = source;
             DataOutputStream output = new DataOutputStream(
                     new ParcelFileDescriptor.AutoCloseOutputStream(sink))) {
            boolean transaction = false;
            try {
                PdfRasterProtocol.validateRequest(op, index, target, budget);
                StructStat stat = Os.fstat(source.getFileDescriptor());
                // The PDF must be a regular file of 1 byte to 1 GiB (MAX_FILE_BYTES = 2^30 bytes).
                if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_size < 1L
                        || stat.st_size > PdfRasterProtocol.MAX_FILE_BYTES) {
                    throw new IOException("Invalid PDF descriptor");
                }
                if (!OsConstants.S_ISFIFO(Os.fstat(sink.getFileDescriptor()).st_mode)) {
                    throw new IOException("Invalid output descriptor");
                }
                // Access-mode checks run only from API level R upward; older versions skip them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int sourceAccess = Os.fcntlInt(source.getFileDescriptor(),
                            OsConstants.F_GETFL, 0) & OsConstants.O_ACCMODE;
                    if (sourceAccess != OsConstants.O_RDONLY) throw new IOException("PDF descriptor is not read-only");
                    int sinkAccess = Os.fcntlInt(sink.getFileDescriptor(),
                            OsConstants.F_GETFL, 0) & OsConstants.O_ACCMODE;
                    if (sinkAccess != OsConstants.O_WRONLY) throw new IOException("Invalid pipe access");
                }
                PdfRenderer open = open(source, stat);
                int pages = open.getPageCount();
                if (pages < 1 || pages > PdfRasterProtocol.MAX_PAGES || index >= pages) {
                    throw new IOException("Invalid page count");
                }
                try (PdfRenderer.Page page = open.openPage(index)) {
                    int width = page.getWidth();
                    int height = page.getHeight();
                    // Index 0 is the fitted output width and index 1 its height.
                    int[] fitted = PdfRasterProtocol.dimensions(op, width, height, target, budget);
                    PdfRasterProtocol.Header header =
                            new PdfRasterProtocol.Header(pages, width, height, fitted[0], fitted[1]);
                    PdfRasterProtocol.validate(header, op, index, target, budget, 0);
                    if (op == PdfRasterProtocol.INFO) {
                        // Header only: page count and sizes, no pixels.
                        transaction = true;
                        PdfRasterProtocol.write(output, header);
                    } else {
                        Bitmap bitmap = Bitmap.createBitmap(fitted[0], fitted[1], Bitmap.Config.ARGB_8888);
                        try {
                            // Fills the bitmap with opaque white first, so areas the page leaves
                            // transparent come out white.
                            bitmap.eraseColor(0xFFFFFFFF);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            transaction = true;
                            PdfRasterProtocol.write(output, header);
                            writePixels(output, bitmap);
                        } finally {
                            bitmap.recycle();
                        }
                    }
                }
                output.flush();
            } catch (Exception | OutOfMemoryError exception) {
                // A failed request drops the cached document.
                try {
                    closeDocument();
                } catch (RuntimeException ignored) {
                }
                // Writes an error marker only if nothing was written yet, so the client gets
                // either a whole response or the marker.
                if (!transaction) {
                    try {
                        PdfRasterProtocol.error(output);
                        output.flush();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Reuses the cached renderer when device, inode, size, mtime and ctime all equal the stored
     * stat. Otherwise it drops the old document and opens a duplicate descriptor, so the renderer
     * keeps its own descriptor after serve closes the source. If opening fails, the duplicate is
     * closed and the cache stays empty.
     */
    private PdfRenderer open(ParcelFileDescriptor source, StructStat stat) throws IOException {
        if (renderer != null && identity != null && identity.st_dev == stat.st_dev
                && identity.st_ino == stat.st_ino && identity.st_size == stat.st_size
                && identity.st_mtime == stat.st_mtime && identity.st_ctime == stat.st_ctime) {
            return renderer;
        }
        closeDocument();
        ParcelFileDescriptor replica = ParcelFileDescriptor.dup(source.getFileDescriptor());
        try {
            renderer = new PdfRenderer(replica);
            identity = stat;
            return renderer;
        } catch (IOException | RuntimeException | Error exception) {
            closeFd(replica);
            throw exception;
        }
    }

    private void closeDocument() {
        // Clears the fields before closing, so a close that throws still leaves the cache empty.
        PdfRenderer value = renderer;
        renderer = null;
        identity = null;
        if (value != null) value.close();
    }

    /**
     * Sends pixels in strips of up to 16 rows and reuses one buffer. With a height of 40, strips
     * start at y 0, 16 and 32 with 16, 16 and 8 rows, and the last strip writes stripBytes(width,
     * 8) bytes.
     */
    private static void writePixels(DataOutputStream output, Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rows = Math.min(16, height);
        int[] pixels = new int[width * rows];
        byte[] opaque = new byte[PdfRasterProtocol.stripBytes(width, rows)];
        for (int y = 0; y < height; y += rows) {
            int count = Math.min(rows, height - y);
            bitmap.getPixels(pixels, 0, width, 0, y, width, count);
            PdfRasterProtocol.encode(pixels, opaque, width * count);
            output.write(opaque, 0, PdfRasterProtocol.stripBytes(width, count));
        }
    }

    @Override
    public void onDestroy() {
        closed = true;
        // Removes the watchdog and any complete callbacks already posted, so no waiting request
        // starts after this.
        ui.removeCallbacksAndMessages(null);
        PendingRequest next = pending;
        if (next != null) {
            next.close();
            pending = null;
        }
        if (busy) {
            // A render is still running on the worker; end the process instead of
            // closing the document underneath it.
            worker.shutdownNow();
            super.onDestroy();
            Process.killProcess(Process.myPid());
            return;
        }
        // Closes the document on the worker, since only worker tasks use the renderer, and lets
        // that task finish before the executor stops.
        worker.execute(() -> {
            try {
                closeDocument();
            } catch (RuntimeException ignored) {
            }
        });
        worker.shutdown();
        super.onDestroy();
    }
}
