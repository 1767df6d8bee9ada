/*
 * Holds byte helpers for downloading an update. hex writes a digest as lowercase hex, and sha256
 * returns a digest engine. copy streams a download to its output while hashing it, counting its
 * bytes and reporting progress. It accepts the data only when the byte count and hash both match
 * the expected metadata.
 */
package com.gallavex.worldcalendars;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class UpdateBytes {
    /**
     * Two characters per byte, high nibble first; & 0xff makes negative bytes map to 0–255, so
     * (byte) 0x0f becomes "0f".
     */
    static String hex(byte[] value) {
        char[] out = new char[value.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < value.length; i++) {
            int b = value[i] & 0xff;
            out[i * 2] = digits[b >>> 4];
            out[i * 2 + 1] = digits[b & 15];
        }
        return new String(out);
    }

    static MessageDigest sha256() {
        // SHA-256 is a standard JCA algorithm, so the checked exception is rethrown unchecked.
        try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    interface Progress { void percent(int value); }
    interface Cancel { boolean cancelled(); }

    // The deadline is checked before every read.
    static void copy(InputStream in, OutputStream out,
                     UpdatePolicy.Download metadata, Cancel cancel, Progress progress,
                     long deadlineNanos) throws IOException {
        // The whole stream is hashed incrementally, so no second pass is needed.
        MessageDigest digest = sha256();
        byte[] buffer = new byte[65536];
        long total = 0; int previous = -1;
        // Comparing the nanoTime difference with zero stays correct even if nanoTime values wrap.
        while (!cancel.cancelled() && System.nanoTime() - deadlineNanos < 0L) {
            int read = in.read(buffer);
            // At end of stream, cancellation and the deadline are checked again, and the total and
            // the hex digest must match the metadata exactly, or the copy fails.
            if (read < 0) {
                if (cancel.cancelled() || System.nanoTime() - deadlineNanos >= 0L
                        || total != metadata.bytes || !metadata.sha256.equals(hex(digest.digest()))) throw new IOException("Incomplete or invalid APK");
                return;
            }
            if (read == 0) continue;
            // Stops as soon as the data exceeds the expected size, before the surplus is written.
            total += read; if (total > metadata.bytes) throw new IOException("Unexpected APK size");
            digest.update(buffer, 0, read); out.write(buffer, 0, read);
            // Progress fires only when the integer percent changes; for example, 32768 of 65536
            // bytes gives 50.
            int percent = (int) (total * 100 / metadata.bytes); if (percent != previous) { progress.percent(percent); previous = percent; }
        }
        // Reached only when the loop exits because of cancellation or the deadline.
        throw new IOException("Transfer cancelled or timed out");
    }
}
