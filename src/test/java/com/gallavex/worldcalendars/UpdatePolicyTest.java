/*
 * Unit-tests UpdatePolicy's parsing of the update feed and the download metadata, and its daily
 * check rule. FEED is a minimal valid release record. download builds a metadata record from a
 * chosen version code, hash and size, so each case changes one field. Parsing must throw
 * IOException for a different package, an unknown key, trailing text or a version code too large
 * for an int. A download must match the offered release's code, use a lowercase hash and give a
 * size within bounds.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class UpdatePolicyTest {
    private static final String FEED = "{\"schema\":1,\"package\":\"com.gallavex.worldcalendars.app\","
            + "\"versionCode\":42,\"versionName\":\"2.1.0\",\"minSdk\":26}";
    private static final String SHA = "0f".repeat(32);

    private static String download(String code, String sha, String bytes) {
        return "{\"schema\":1,\"package\":\"com.gallavex.worldcalendars.app\",\"versionCode\":" + code
                + ",\"versionName\":\"2.1.0\",\"bytes\":" + bytes + ",\"sha256\":\"" + sha + "\"}";
    }

    @Test public void feedOffersOnlyNewerCompatibleReleases() throws IOException {
        UpdatePolicy.Release release = UpdatePolicy.parse(FEED);
        assertEquals(42, release.code);
        // The cases show offered taking the installed version code and the device SDK. A release
        // is offered only when its code is higher than the installed one and the SDK is at least
        // minSdk.
        assertTrue(release.offered(41, 26));
        assertFalse(release.offered(42, 34));
        assertFalse(release.offered(41, 25));
        assertThrows(IOException.class, () -> UpdatePolicy.parse(FEED.replace(".app", ".other")));
        assertThrows(IOException.class, () -> UpdatePolicy.parse(FEED.replace("26}", "26,\"x\":1}")));
        assertThrows(IOException.class, () -> UpdatePolicy.parse(FEED + " trailing"));
        assertThrows(IOException.class, () -> UpdatePolicy.parse(FEED.replace("42", "9999999999")));
    }

    @Test public void downloadMustMatchTheOffer() throws IOException {
        UpdatePolicy.Release release = UpdatePolicy.parse(FEED);
        UpdatePolicy.Download download = UpdatePolicy.parseDownload(download("42", SHA, "1000"), release);
        assertEquals(1000, download.bytes);
        // The filename combines the version name and the code from the release.
        assertEquals("World-Calendars-2.1.0-42-PUBLICA.apk", download.filename());
        assertThrows(IOException.class, () -> UpdatePolicy.parseDownload(download("43", SHA, "1000"), release));
        // The same hash in uppercase is refused, so the hash must be lowercase hex.
        assertThrows(IOException.class, () -> UpdatePolicy.parseDownload(download("42", "0F".repeat(32), "1000"), release));
        assertThrows(IOException.class, () -> UpdatePolicy.parseDownload(download("42", SHA, "999999999999"), release));
    }

    @Test public void checksAreDueDaily() {
        // The timestamps are built from DAY_MS, so each case sits whole or half days apart.
        long day = UpdatePolicy.DAY_MS;
        assertTrue(UpdatePolicy.due(0, 0, 5, -1, 0, 5));
        assertFalse(UpdatePolicy.due(10 * day, day, 5, 10 * day - 1, day / 2, 5));
        assertTrue(UpdatePolicy.due(3 * day, 2 * day, 5, 0, day, 5));
        assertTrue(UpdatePolicy.due(0, 3 * day, 6, 5, 0, 5));
    }
}
