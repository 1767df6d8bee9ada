/*
 * Locates the bundled manual PDFs and checks app assets against SHA-256 digests. A document key is
 * first checked by PdfLibraryStore.validSlot, and the switch methods then map it to its asset
 * path, download name, title and expected digest. verifiedPdf copies the asset into a cache file
 * named after the first 12 hex digits of that digest and returns the file only once its digest
 * matches. pruneObsoletePdfCache deletes cache files that carry other digests. verifyInventory
 * hashes every asset listed in a manifest, then walks the asset tree so that no unlisted file can
 * pass. insets pads a root view for the system bars and the keyboard.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class LocalFiles {
    /**
     * 6 × 1024 × 1024 = 6,291,456 bytes, the size that readBounded's error message calls the 6 MB
     * import limit.
     */
    static final int MAX_IMPORT = 6 * 1024 * 1024;
    static final int MAX_EXPORT_CHARS = 12 * 1024 * 1024;
    /**
     * Expected digests in lowercase hex, compared as strings with hex() output, so each must stay
     * 64 lowercase characters; the first 12 characters also form each cache file name.
     */
    static final String GUIDE_HASH = "20716e6f15fad755a456e50d7bd8f725f02baba5322b15f119516e499813ba48";
    static final String HISTORY_HASH = "c720fa950aa86657ac59f3662d2bc97ac1495c2849e7a0e3030f7f6e71c09f41";
    static final String ATLAS_HASH = "a3b37a081db94ce40e504137e62d83a44e943f4aaba22b551fa02700c16a2c94";
    private LocalFiles() {}
    /**
     * Every lookup method runs this check before its switch, so a key that passes validSlot but is
     * not one of the three cases still ends in the default throw.
     */
    static boolean validDoc(String doc) { return PdfLibraryStore.validSlot(doc); }
    static String asset(String doc) {
        if (!validDoc(doc)) throw new IllegalArgumentException("Unknown document");
        // For example "guide" maps to "www/manuals/guide.pdf".
        return "www/manuals/" + doc + ".pdf";
    }
    static String name(String doc) {
        if (!validDoc(doc)) throw new IllegalArgumentException("Unknown document");
        switch (doc) {
            case "guide":
                return "GALLAVEX-World-Calendars-Illustrated-User-Guide.pdf";
            case "history":
                return "GALLAVEX-World-Calendars-Project-History.pdf";
            case "atlas":
                return "The-Universal-Atlas-of-Time-Public-Review-Edition-1.pdf";
            default:
                throw new IllegalArgumentException("Unknown document");
        }
    }
    static String title(String doc) {
        if (!validDoc(doc)) throw new IllegalArgumentException("Unknown document");
        switch (doc) {
            case "guide":
                return "The Complete Illustrated User Guide";
            case "history":
                return "Project History";
            case "atlas":
                return "The Universal Atlas of Time";
            default:
                throw new IllegalArgumentException("Unknown document");
        }
    }
    static String hash(String doc) {
        if (!validDoc(doc)) throw new IllegalArgumentException("Unknown document");
        switch (doc) {
            case "guide":
                return GUIDE_HASH;
            case "history":
                return HISTORY_HASH;
            case "atlas":
                return ATLAS_HASH;
            default:
                throw new IllegalArgumentException("Unknown document");
        }
    }
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns a negative byte such as -1 into 255, so %02x prints "ff" and
        // every byte gives exactly two digits; a 32-byte digest therefore yields 64 characters.
        for (byte current : bytes) out.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        return out.toString();
    }
    static String sha256(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768]; int read;
        while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        return hex(digest.digest());
    }
    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32768]; int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }
    static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768]; int read;
        while ((read = input.read(buffer)) != -1) {
            // The check happens before the write, so the result never exceeds limit; with limit
            // 6,291,456 and 6,291,000 bytes already held, a 32,768-byte read throws, while a total
            // exactly at limit is accepted.
            if (out.size() + read > limit) throw new IOException("File exceeds the 6 MB import limit.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
    /**
     * Shares the class lock with verifiedPdf, so pruning cannot delete a cache file while one is
     * being written or renamed.
     */
    static synchronized void pruneObsoletePdfCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) return;
        for (String doc : new String[] {"guide", "history", "atlas"}) {
            String prefix = "wc-" + doc + "-";
            String keep = prefix + hash(doc).substring(0, 12) + ".pdf";
            for (File file : files) {
                String name = file.getName();
                // The pattern only matches names built by verifiedPdf, so temp files
                // ("wc-pdf-*.tmp") and unrelated cache files survive, and the file for the current
                // digest is kept.
                if (file.isFile() && name.matches(prefix + "[0-9a-f]{12}\\.pdf") && !name.equals(keep)) {
                    file.delete();
                }
            }
        }
    }
    static synchronized File verifiedPdf(Context context, String doc) throws Exception {
        // Calling hash(doc) here also rejects unknown keys before any file work; because the name
        // embeds the digest prefix, a changed bundled PDF gets a new file name.
        File output = new File(context.getCacheDir(), "wc-" + doc + "-" + hash(doc).substring(0, 12) + ".pdf");
        if (output.isFile()) {
            // The cached file is re-hashed on every call; a match returns at once, and a truncated
            // or altered file falls through to a rebuild.
            try (InputStream input = new FileInputStream(output)) { if (hash(doc).equals(sha256(input))) return output; }
        }
        // The temp file sits in the same cache directory, so renameTo stays on one filesystem and
        // the final name only appears after verification.
        File temp = File.createTempFile("wc-pdf-", ".tmp", context.getCacheDir());
        try {
            try (InputStream input = context.getAssets().open(asset(doc));
                 OutputStream output_stream = new FileOutputStream(temp)) { copy(input, output_stream); }
            try (InputStream input = new FileInputStream(temp)) {
                // The written copy is hashed rather than the asset stream, so the bytes checked
                // are the bytes that will be served.
                if (!hash(doc).equals(sha256(input))) throw new IOException("Bundled PDF checksum does not match.");
            }
            // The stale target is deleted first because renameTo can fail when the destination
            // exists.
            if (output.exists() && !output.delete()) throw new IOException("Unable to replace document cache.");
            if (!temp.renameTo(output)) throw new IOException("Unable to prepare PDF.");
            return output;
        } catch (Throwable failure) {
            if (temp.exists()) temp.delete();
            throw failure;
        }
    }
    static int verifyInventory(Context context) throws Exception {
        AssetManager assets = context.getAssets();
        Set<String> expected = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                assets.open("www/installed-sha256.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) continue;
                // Each line must read "<64 lowercase hex>  <path under www/>" with two spaces, as
                // sha256sum prints; a malformed line, "..", the manifest itself, or a duplicate
                // path (add returns false) aborts the whole check.
                String[] parts = line.split("  ", 2);
                if (parts.length != 2 || !parts[0].matches("[a-f0-9]{64}")
                        || !parts[1].matches("www/[a-zA-Z0-9_./-]+") || parts[1].contains("..")
                        || parts[1].equals("www/installed-sha256.txt")
                        || !expected.add(parts[1])) throw new IOException("Invalid asset manifest.");
                try (InputStream input = assets.open(parts[1])) {
                    if (!parts[0].equals(sha256(input))) throw new IOException("Checksum mismatch: " + parts[1]);
                }
            }
        }
        // The count is taken now because the tree walk below empties the set.
        int count = expected.size();
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.add("www");
        while (!pending.isEmpty()) {
            // removeLast makes the walk depth-first; order does not affect the result.
            String directory = pending.removeLast();
            String[] children = assets.list(directory);
            // AssetManager.list returns an empty array for a file, so any unlisted file is pushed,
            // listed here and rejected, as is an empty directory.
            if (children == null || children.length == 0) {
                throw new IOException("Unexpected installed resource: " + directory);
            }
            for (String child : children) {
                String path = directory + "/" + child;
                // Removing a matched path lets each listed file match only once; any other child
                // is treated as a directory to descend into.
                if (!(path.equals("www/installed-sha256.txt") || expected.remove(path))) {
                    pending.add(path);
                }
            }
        }
        // Fails on an empty manifest or on listed paths never found in the tree.
        if (count == 0 || !expected.isEmpty()) {
            throw new IOException("Incomplete asset manifest.");
        }
        return count;
    }
    static void insets(View root) {
        // The solid background fills the padded areas behind the system bars.
        root.setBackgroundColor(0xFF50182D);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                // The bottom padding takes the larger of the navigation bar and keyboard heights,
                // so content stays above the keyboard without stacking both; insets are returned
                // unconsumed for child views.
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
        }
        // Asks for a fresh insets pass so the listener applies at once; below Android 11 no
        // listener is set and the view keeps its existing padding.
        root.requestApplyInsets();
    }
}
