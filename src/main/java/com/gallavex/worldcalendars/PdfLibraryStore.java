/*
 * Hands out Edition records for bundled documents and checks every record that the Factory returns
 * before passing it on. metadata asks for the record only, while acquire also requires the backing
 * file. Both go through bundled, which rejects unknown slots and mismatched or implausible
 * metadata and, when a file is needed, a file whose length differs from the declared size. Edition
 * holds the document's identity, size, file and chapter index in final fields.
 */
package com.gallavex.worldcalendars;

import java.io.File;
import java.io.IOException;

final class PdfLibraryStore {
    interface Factory {
        Edition get(String slot, boolean prepareFile) throws Exception;
    }

    static final int MAX_PAGES = 5000;
    static final String FACTORY = "factory";

    private final Factory factory;

    PdfLibraryStore(Factory factory) {
        this.factory = factory;
    }

    static boolean validSlot(String slot) {
        return "guide".equals(slot) || "history".equals(slot) || "atlas".equals(slot);
    }

    static void release(Edition edition) {
    }

    Edition metadata(String slot) throws Exception {
        return bundled(slot, false);
    }

    Edition acquire(String slot, String documentId) throws Exception {
        // A null id is taken as the bundled document; any id other than FACTORY is refused.
        if (documentId != null && !FACTORY.equals(documentId)) {
            throw new IOException("This document is not available. Reopen the bundled document from the library.");
        }
        return bundled(slot, true);
    }

    private Edition bundled(String slot, boolean prepareFile) throws Exception {
        if (!validSlot(slot)) throw new IOException("Document unavailable in this edition");
        Edition edition = factory.get(slot, prepareFile);
        // A valid record has the id FACTORY, echoes the slot, has origin bundled, has 1..5000
        // pages and at least 5 bytes, and carries a hash of 64 lowercase hex characters.
        if (edition == null || !edition.factory() || !slot.equals(edition.slot)
                || !"bundled".equals(edition.origin) || edition.pages < 1
                || edition.pages > MAX_PAGES || edition.bytes < 5
                || edition.hash == null || !edition.hash.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid bundled document");
        }
        // The file must exist and match the declared size exactly; for example, a declared 2048
        // bytes against a 2000-byte file fails.
        if (prepareFile && (edition.file == null || !edition.file.isFile()
                || edition.file.length() != edition.bytes)) {
            throw new IOException("Cannot prepare bundled document");
        }
        return edition;
    }

    static final class Edition {
        final String id;
        final String slot;
        final String version;
        final String hash;
        final String origin;
        final long bytes;
        final int pages;
        final long added;
        final long sequence;
        final File file;
        final PdfIndex.Entry[] index;

        Edition(String id, String slot, String version, String hash,
                String origin, long bytes, int pages, long added, long sequence,
                File file, PdfIndex.Entry[] index) {
            this.id = id;
            this.slot = slot;
            this.version = version;
            this.hash = hash;
            this.origin = origin;
            this.bytes = bytes;
            this.pages = pages;
            this.added = added;
            this.sequence = sequence;
            this.file = file;
            // The index array is cloned, so later changes to the caller's array do not reach this
            // record; a null index throws here.
            this.index = index.clone();
        }

        boolean factory() {
            return PdfLibraryStore.FACTORY.equals(id);
        }

        boolean signed() {
            return false;
        }
    }
}
