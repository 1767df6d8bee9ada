/*
 * Builds an immutable set of servable asset paths from a bundled inventory of hash-and-path lines,
 * then answers URL checks against it. webAsset and mainPage allow only GET requests to the fixed
 * virtual host whose path is in that set. externalHttps recognizes ordinary HTTPS links to any
 * other host. parse turns every malformed or oversized URL into null so each check simply fails.
 */
package com.gallavex.worldcalendars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Shared WebView request policy derived from the bundled web resource inventory. */
final class WebRoutePolicy {
    static final String HOST = "appassets.androidplatform.net";
    static final String START = "https://" + HOST + "/assets/www/index.html";
    static final int MAX_INVENTORY_ENTRIES = 512;

    private final Set<String> paths;

    private WebRoutePolicy(Set<String> paths) {
        this.paths = Collections.unmodifiableSet(new HashSet<>(paths));
    }

    /**
     * Each non-empty line must be 64 lowercase hex characters, two spaces, then a path under www/;
     * blank lines are skipped and do not count toward the 512-entry limit.
     */
    static WebRoutePolicy fromInventory(InputStream input) throws IOException {
        Set<String> seenResources = new HashSet<>();
        Set<String> servedPaths = new HashSet<>();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            int entries = 0;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) continue;
                if (++entries > MAX_INVENTORY_ENTRIES
                        || !line.matches("[a-f0-9]{64}  www/[A-Za-z0-9_./-]+")) {
                    throw new IOException("Invalid web resource inventory");
                }
                // Offset 66 skips the digest and both spaces, leaving the path from www/ onward.
                String resource = line.substring(66);
                if (resource.contains("..") || !seenResources.add(resource)) {
                    throw new IOException("Invalid or duplicate web resource");
                }
                // Only index.html and files directly inside www/assets with a js, css or webp
                // extension are served; for example, www/assets/app.css becomes
                // /assets/www/assets/app.css. Other listed files are only checked for duplicates.
                if (resource.equals("www/index.html")
                        || resource.matches("www/assets/[A-Za-z0-9_-]+\\.(js|css|webp)")) {
                    servedPaths.add("/assets/" + resource);
                }
            }
        }
        // Construction fails unless the page and both scripts it needs are in the served set.
        if (!servedPaths.contains("/assets/www/index.html")
                || !servedPaths.contains("/assets/www/assets/world-calendars.js")
                || !servedPaths.contains("/assets/www/assets/android-adapter.js")) {
            throw new IOException("Missing required web entrypoint");
        }
        return new WebRoutePolicy(servedPaths);
    }

    private static URI parse(String url) {
        try {
            if (url == null || url.length() > 4_096) return null;
            return new URI(url);
        } catch (Exception canonicallyRejected) {
            return null;
        }
    }

    private static boolean local(URI uri) {
        // Comparing the raw authority exactly means any explicit port, user info or differently
        // cased host fails the match.
        return uri != null && "https".equals(uri.getScheme())
                && HOST.equals(uri.getRawAuthority())
                && uri.getRawUserInfo() == null && uri.getPort() == -1;
    }

    boolean webAsset(String method, String url) {
        URI uri = parse(url);
        return "GET".equals(method) && local(uri)
                && paths.contains(uri.getRawPath())
                && (uri.getRawQuery() == null || uri.getRawQuery().matches("ver=[0-9.]{1,32}"));
    }

    boolean mainPage(String url) {
        URI uri = parse(url);
        // uri is non-null here because webAsset has already parsed the same string successfully.
        return webAsset("GET", url) && "/assets/www/index.html".equals(uri.getRawPath());
    }

    static boolean externalHttps(String value) {
        URI uri = parse(value);
        // Accepts port 443 written out as well as no port, and rejects a link to the local asset
        // host written in any case.
        return value != null && value.length() <= 2_048 && uri != null
                && "https".equals(uri.getScheme()) && uri.getHost() != null
                && !HOST.equalsIgnoreCase(uri.getHost()) && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    int count() {
        return paths.size();
    }
}
