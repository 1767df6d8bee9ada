package com.gallavex.worldcalendars;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Names stored agenda copies by the SHA-256 of their bytes. */
final class AgendaBackupSeries {
    private AgendaBackupSeries() {
    }

    /** 64 lowercase hex digits; the same bytes always give the same name. */
    static String digest(byte[] bytes) {
        try {
            return LocalFiles.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
