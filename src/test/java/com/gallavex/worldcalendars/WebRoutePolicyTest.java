package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WebRoutePolicyTest {
    private static final String HASH = "ab".repeat(32);
    private static final String PAGE = "https://appassets.androidplatform.net/assets/www/index.html";

    private static WebRoutePolicy policy(String... paths) throws IOException {
        StringBuilder inventory = new StringBuilder();
        // Each line is the hash, two spaces and the path, the layout sha256sum prints.
        for (String path : paths) inventory.append(HASH).append("  ").append(path).append('\n');
        return WebRoutePolicy.fromInventory(new ByteArrayInputStream(
                inventory.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static WebRoutePolicy standard(String... more) throws IOException {
        String[] paths = new String[3 + more.length];
        paths[0] = "www/index.html";
        paths[1] = "www/assets/world-calendars.js";
        paths[2] = "www/assets/android-adapter.js";
        System.arraycopy(more, 0, paths, 3, more.length);
        return policy(paths);
    }

    @Test public void servesOnlyListedEntryFiles() throws IOException {
        WebRoutePolicy policy = standard("www/manuals/guide.pdf");
        assertEquals(3, policy.count());
        assertTrue(policy.mainPage(PAGE));
        // A query string is accepted on the script, but the same kind of query on the main page is
        // refused.
        assertTrue(policy.webAsset("GET", PAGE.replace("index.html", "assets/world-calendars.js?ver=1.2")));
        assertFalse(policy.webAsset("POST", PAGE));
        // A listed file that is not an entry file is still not served.
        assertFalse(policy.webAsset("GET", PAGE.replace("index.html", "manuals/guide.pdf")));
        assertFalse(policy.webAsset("GET", PAGE + "?debug=1"));
        // An uppercase spelling of the asset host is refused.
        assertFalse(policy.webAsset("GET", PAGE.replace("appassets", "APPASSETS")));
        assertFalse(policy.mainPage(PAGE.replace("index.html", "assets/android-adapter.js")));
    }

    @Test public void refusesBadInventories() {
        assertThrows(IOException.class, () -> policy("www/index.html", "www/assets/world-calendars.js"));
        assertThrows(IOException.class, () -> standard("www/assets/../secret.js"));
        assertThrows(IOException.class, () -> standard("www/index.html"));
        assertThrows(IOException.class, () -> standard("other/file.js"));
    }

    @Test public void opensOnlyOutsideHttpsLinks() {
        // Only https links to other hosts qualify. http, the app's own asset host in any letter
        // case, user info and explicit ports are refused.
        assertTrue(WebRoutePolicy.externalHttps("https://example.org/help"));
        assertFalse(WebRoutePolicy.externalHttps("http://example.org/"));
        assertFalse(WebRoutePolicy.externalHttps("https://AppAssets.androidplatform.net/x"));
        assertFalse(WebRoutePolicy.externalHttps("https://user@example.org/"));
        assertFalse(WebRoutePolicy.externalHttps("https://example.org:8443/"));
    }
}
