/*
 * Runs one document provider operation at a time on a daemon worker, while the caller waits no
 * longer than its deadline. A global ACTIVE flag refuses a new call until the previous worker has
 * finished, including one the caller gave up on. Ticket carries the deadline and a cancel flag
 * that the operation can poll. This class runs release only when no value is returned: at once if
 * busy or the thread fails to start, by the caller if the worker already finished, or by the
 * worker itself once an abandoned operation completes.
 */
package com.gallavex.worldcalendars;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a document provider operation on a daemon thread, bounded by a deadline.
 */
final class BoundedProviderTransfer {
    static final long TIMEOUT_MS = 180_000L;
    static final int MAX_ZERO_READS = 8;
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();

    interface Operation<T> { T run(Ticket ticket) throws Exception; }

    static final class Ticket {
        final long deadline;
        /**
         * Set under the state lock when the caller gives up; volatile so the worker sees it in
         * check().
         */
        volatile boolean cancelled;

        Ticket(long timeoutMs) {
            deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        }

        /**
         * Comparing the difference with zero, rather than comparing two instants, stays correct if
         * nanoTime wraps.
         */
        void check() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()
                    || deadline - System.nanoTime() <= 0) {
                throw new InterruptedIOException("PDF transfer cancelled or timed out");
            }
        }

        /**
         * Any non-zero count, including -1 at end of stream, resets the counter to 0. Starting
         * from 0, the eighth zero read in a row arrives with zeroReads 7 and throws.
         */
        int progress(int readBytes, int zeroReads) throws IOException {
            check();
            if (readBytes != 0) return 0;
            if (zeroReads >= MAX_ZERO_READS - 1) {
                throw new IOException("Document provider made no progress");
            }
            return zeroReads + 1;
        }
    }

    /**
     * Shared by caller and worker; every field is read and written under this object's lock.
     */
    private static final class State<T> {
        boolean done;
        boolean abandoned;
        T value;
        Throwable error;
    }

    static <T> T run(Operation<T> operation, Runnable release, long timeoutMs)
            throws Exception {
        // Only 1 to 180000 ms is accepted.
        if (timeoutMs <= 0 || timeoutMs > TIMEOUT_MS) {
            throw new IllegalArgumentException("Invalid provider deadline");
        }
        if (!ACTIVE.compareAndSet(false, true)) {
            release.run();
            throw new IOException("Previous document provider is still busy. Retry later or restart the app.");
        }
        Ticket ticket = new Ticket(timeoutMs);
        State<T> state = new State<>();
        Thread thread;
        boolean joined = false;
        try {
            thread = new Thread(() -> {
                T result = null;
                Throwable failure = null;
                try {
                    // Checking both before and after the operation turns a result that arrives
                    // after cancellation or the deadline into a failure.
                    ticket.check();
                    result = operation.run(ticket);
                    ticket.check();
                } catch (Throwable error) {
                    failure = error;
                }
                boolean abandoned;
                synchronized (state) {
                    state.value = result;
                    state.error = failure;
                    state.done = true;
                    abandoned = state.abandoned;
                    // While the caller still waits, it owns release, so only the flag is cleared
                    // here; an abandoned worker releases first and clears the flag afterwards.
                    if (!abandoned) ACTIVE.set(false);
                    state.notifyAll();
                }
                if (abandoned) {
                    try { release.run(); } finally { ACTIVE.set(false); }
                }
            }, "gallavex-pdf-provider");
            thread.setDaemon(true);
            thread.start();
        } catch (RuntimeException | Error startFailure) {
            try { release.run(); } finally { ACTIVE.set(false); }
            throw startFailure;
        }
        try {
            synchronized (state) {
                // Loops over spurious wakeups and waits only for the time that remains.
                while (!state.done && ticket.deadline - System.nanoTime() > 0) {
                    TimeUnit.NANOSECONDS.timedWait(
                            state, ticket.deadline - System.nanoTime());
                }
                ticket.check(); // Catches interruption before consuming a late result.
                if (!state.done) {
                    throw new InterruptedIOException("Document provider timed out");
                }
                // Other worker failures are wrapped, so this path reports them as IOException.
                if (state.error instanceof IOException) throw (IOException) state.error;
                if (state.error != null) {
                    throw new IOException("Document transfer failed", state.error);
                }
                joined = true;
                return state.value;
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the wait cleared, then reports the interruption as
            // I/O.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Document transfer interrupted");
        } finally {
            if (!joined) {
                boolean releaseNow;
                synchronized (state) {
                    ticket.cancelled = true;
                    state.abandoned = true;
                    releaseNow = state.done;
                }
                // The interrupt may unblock a worker stuck in provider I/O.
                thread.interrupt();
                // An unfinished worker releases on its own once it completes.
                if (releaseNow) release.run();
            }
        }
    }
}
