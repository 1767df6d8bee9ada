/*
 * Reassembles one string from chunks delivered in order and hands it to the Destination only when
 * exactly the announced length has arrived. begin, append and commit share one buffer under the
 * instance lock, and any failed step discards it, so the caller must begin again.
 */
package com.gallavex.worldcalendars;

/** Controls a bounded, chunked JavaScript bridge transfer. */
final class WebAgendaTransfer {
    interface Destination {
        boolean publish(String value, boolean initial);
    }

    private final Destination destination;
    private StringBuilder buffer;
    private int expected;
    private boolean initial;

    WebAgendaTransfer(Destination destination) {
        this.destination = destination;
    }

    synchronized boolean begin(int totalLength, boolean initialBoot) {
        abort();
        // Accepted totals run from 1 to 12,582,912 characters; a rejected begin still drops any
        // transfer in progress.
        if (totalLength < 1 || totalLength > 12_582_912) return false;
        buffer = new StringBuilder(Math.min(totalLength, 24_000));
        expected = totalLength;
        initial = initialBoot;
        return true;
    }

    synchronized boolean append(String value) {
        if (buffer == null || value == null || value.length() > 24_000
                || buffer.length() + value.length() > expected) {
            abort();
            return false;
        }
        buffer.append(value);
        return true;
    }

    synchronized boolean commit() {
        if (buffer == null || buffer.length() != expected) {
            abort();
            return false;
        }
        String value = buffer.toString();
        // The buffer is cleared before publishing, so a second commit fails instead of
        // republishing.
        abort();
        return destination.publish(value, initial);
    }

    synchronized void abort() {
        buffer = null;
    }
}
