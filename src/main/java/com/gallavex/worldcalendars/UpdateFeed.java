package com.gallavex.worldcalendars;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * The HTTPS version feed and download metadata. The base address is the site UpdateChecks names;
 * the system property worldcalendars.updates points it at another server for runs.
 */
final class UpdateFeed {
    static final String SITE = "https://updates.example/world-calendars-android/publica/";
    /** UpdatePolicy accepts at most 1024 characters of feed or metadata. */
    private static final int MAX_BODY = 1024;

    private UpdateFeed() {
    }

    static String base() {
        return System.getProperty("worldcalendars.updates", SITE);
    }

    static HttpsURLConnection connect() throws IOException {
        return open("version.json");
    }

    static HttpsURLConnection open(String name) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base() + name).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        return connection;
    }

    static UpdatePolicy.Release read(HttpsURLConnection connection) throws IOException {
        return UpdatePolicy.parse(body(connection));
    }

    /** The body of a 200 answer, at most MAX_BODY bytes. */
    static String body(HttpsURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Update server refused");
        return new String(LocalFiles.readBounded(connection.getInputStream(), MAX_BODY), StandardCharsets.UTF_8);
    }
}
