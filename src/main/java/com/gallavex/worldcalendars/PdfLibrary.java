/*
 * Builds the PdfLibraryStore used for bundled documents and reports their metadata as JSON. create
 * binds factory, through the application context, as the store's Factory callback. factory maps
 * each of the three known slots to a page count, byte size and version text, and LocalFiles
 * supplies validity checks, the hash and, on request, the verified file. info fetches metadata
 * without preparing the file and serializes it.
 */
package com.gallavex.worldcalendars;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

final class PdfLibrary {
    private PdfLibrary() {
    }

    static PdfLibraryStore create(Context context) {
        // The lambda captures the application context rather than the caller's context, so the
        // store does not keep a shorter-lived context alive.
        Context application = context.getApplicationContext();
        return new PdfLibraryStore(
                (slot, prepareFile) -> factory(application, slot, prepareFile));
    }

    static PdfLibraryStore.Edition factory(Context context, String slot,
                                           boolean prepareFile) throws Exception {
        // LocalFiles can reject a slot before the switch, and the switch's default rejects any
        // slot outside guide, history and atlas.
        if (!LocalFiles.validDoc(slot)) {
            throw new IOException("Document unavailable in this edition");
        }
        int pages;
        long bytes;
        String version;
        switch (slot) {
            case "guide":
                pages = EditorialBookIndex.GUIDE_PAGES;
                bytes = EditorialBookIndex.GUIDE_BYTES;
                version = "Android 2.3.12 · Guide R18";
                break;
            case "history":
                pages = EditorialBookIndex.HISTORY_PAGES;
                bytes = EditorialBookIndex.HISTORY_BYTES;
                version = "Android 2.2 · Complete edition";
                break;
            case "atlas":
                pages = EditorialBookIndex.ATLAS_PAGES;
                bytes = EditorialBookIndex.ATLAS_BYTES;
                version = "Public Review Edition 1 · R05";
                break;
            default:
                throw new IOException("Document unavailable in this edition");
        }
        // The id FACTORY makes Edition.factory() true, which the store requires. added and
        // sequence are zero, and the file is resolved and verified only when prepareFile is set;
        // otherwise it stays null.
        return new PdfLibraryStore.Edition(PdfLibraryStore.FACTORY, slot, version,
                LocalFiles.hash(slot), "bundled", bytes, pages, 0L, 0L,
                prepareFile ? LocalFiles.verifiedPdf(context, slot) : null,
                PdfIndex.entries(slot));
    }

    static String info(Context context, String slot) {
        try {
            PdfLibraryStore.Edition edition = create(context).metadata(slot);
            JSONObject result = new JSONObject()
                    .put("factory", true)
                    .put("version", edition.version)
                    .put("origin", edition.origin)
                    .put("pages", edition.pages)
                    .put("bytes", edition.bytes)
                    .put("chapters", edition.index.length)
                    .put("sha256", edition.hash)
                    .put("fileName", LocalFiles.name(slot))
                    .put("title", LocalFiles.title(slot));
            // Only the atlas also gets a fixed chapterCount of 60, beside chapters, which is
            // counted from its index.
            if ("atlas".equals(slot)) {
                result.put("chapterCount", 60);
            }
            return result.toString();
        } catch (Exception ignored) {
            return "{\"error\":\"Bundled document unavailable\"}";
        }
    }

    static String exportName(String slot, PdfLibraryStore.Edition edition) {
        // The edition is ignored, so the name depends on the slot alone.
        return LocalFiles.name(slot);
    }

    static String provenance(PdfLibraryStore.Edition edition) {
        return "Bundled document · verified checksum";
    }
}
