/*
 * Decides when an update check is due and strictly parses two small JSON feeds: a version feed
 * into a Release and a download feed into a Download tied to that Release. Both parsers use a
 * Cursor that pulls one token at a time from the TOKEN pattern. They accept only a flat object
 * with an exact key set, positive integers and escaped strings, and any deviation becomes the same
 * IOException. Release.offered compares a parsed release with the installed version code and API
 * level. parseDownload must be given the Release returned by parse so that the two feeds agree.
 */
package com.gallavex.worldcalendars;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdatePolicy {
    static final String PUBLIC_PACKAGE = "com.gallavex.worldcalendars.app";
    static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
    /**
     * Upper limit of 512 MiB for the advertised download size; parseDownload rejects anything
     * larger.
     */
    static final long MAX_APK_BYTES = 512L * 1024L * 1024L;

    /**
     * Accepts exactly three dot-separated groups of one to nine digits, such as 2.4.10; a fourth
     * group or any suffix is rejected.
     */
    private static final Pattern NAME = Pattern.compile("[0-9]{1,9}(?:\\.[0-9]{1,9}){2}");
    /**
     * After optional whitespace, group 1 is one structural character and group 2 is a positive
     * integer of up to ten digits with no leading zero, so 0, negatives, decimals and exponents
     * never match. Group 3 is the raw contents of a quoted string with no control characters and
     * only standard JSON escapes.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "[ \\t\\n\\r]*(?:([{}:,])|([1-9][0-9]{0,9})|\"((?:[^\"\\\\\\x00-\\x1f]|"
                    + "\\\\(?:[\"\\\\/bfnrt]|u[0-9a-fA-F]{4}))*)\")");

    private UpdatePolicy() {}

    static final class Release {
        final int code;
        final String name;
        final int minSdk;

        Release(int code, String name, int minSdk) {
            this.code = code;
            this.name = name;
            this.minSdk = minSdk;
        }

        /**
         * True only when a version is installed (a negative code means none), this release is
         * newer, and the level meets minSdk. For example, code 42 with minSdk 26 is offered to
         * installed 41 on level 30 but not on level 24.
         */
        boolean offered(long installed, int api) {
            return installed >= 0L && code > installed && minSdk <= api;
        }
    }

    static final class Download {
        final Release release;
        final long bytes;
        final String sha256;

        Download(Release release, long bytes, String sha256) {
            this.release = release;
            this.bytes = bytes;
            this.sha256 = sha256;
        }

        String filename() {
            return "World-Calendars-" + release.name + "-" + release.code + "-PUBLICA.apk";
        }
    }

    /**
     * A negative lastCheck means no check has been recorded. While the same version is still
     * installed and the elapsed clock has not gone backwards since the check, the elapsed clock
     * decides, so wall-clock changes cannot delay or force a check. Otherwise wall time decides,
     * and if wall time now reads earlier than the last check, the method waits until the elapsed
     * value itself reaches a day.
     */
    static boolean due(
            long now, long elapsed, int installedCode,
            long lastCheck, long checkElapsed, int checkCode) {
        if (lastCheck < 0L) return true;
        if (installedCode >= 0 && installedCode == checkCode && elapsed >= checkElapsed) {
            return elapsed - checkElapsed >= DAY_MS;
        }
        if (now < lastCheck) return elapsed >= DAY_MS;
        return now - lastCheck >= DAY_MS;
    }

    static Release parse(String body) throws IOException {
        if (body.length() > 1024) throw invalid();
        Cursor cursor = new Cursor(body);
        cursor.symbol("{");
        Map<String, String> seen = new LinkedHashMap<>();
        // Exactly five members are read; since unknown keys and repeats are rejected, all five
        // allowed keys are present, in any order, once the loop ends.
        for (int index = 0; index < 5; index++) {
            if (index != 0) cursor.symbol(",");
            String key = cursor.take(3);
            cursor.symbol(":");
            String value;
            switch (key) {
                case "schema":
                case "versionCode":
                case "minSdk":
                    value = cursor.take(Cursor.NUMBER);
                    break;
                case "package":
                case "versionName":
                    value = cursor.take(Cursor.TEXT);
                    break;
                default:
                    throw invalid();
            }
            if (seen.put(key, value) != null) throw invalid();
        }
        cursor.symbol("}");
        // Only whitespace may follow the closing brace, the schema must be 1, and the package must
        // be the public one.
        if (!body.substring(cursor.pos).matches("[ \\r\\n\\t]*")
                || !"1".equals(seen.get("schema"))
                || !PUBLIC_PACKAGE.equals(seen.get("package"))
                || !NAME.matcher(seen.get("versionName")).matches()) throw invalid();
        // Ten-digit values above Integer.MAX_VALUE pass the tokenizer but fail here and become the
        // same invalid-feed error.
        try {
            return new Release(Integer.parseInt(seen.get("versionCode")),
                    seen.get("versionName"), Integer.parseInt(seen.get("minSdk")));
        } catch (NumberFormatException e) {
            throw invalid();
        }
    }

    static Download parseDownload(String body, Release advertised) throws IOException {
        if (body.length() > 1024) throw invalid();
        Cursor cursor = new Cursor(body);
        cursor.symbol("{");
        Map<String, String> seen = new LinkedHashMap<>();
        // Six members here, adding bytes and sha256, with the same any-order, no-repeat rule.
        for (int index = 0; index < 6; index++) {
            if (index != 0) cursor.symbol(",");
            String key = cursor.take(3);
            cursor.symbol(":");
            String value;
            switch (key) {
                case "schema":
                case "versionCode":
                case "bytes":
                    value = cursor.take(Cursor.NUMBER);
                    break;
                case "package":
                case "versionName":
                case "sha256":
                    value = cursor.take(Cursor.TEXT);
                    break;
                default:
                    throw invalid();
            }
            if (seen.put(key, value) != null) throw invalid();
        }
        cursor.symbol("}");
        // The download feed must name the same version as the release passed in, compared as the
        // name string and as the decimal code string, and must carry a lowercase 64-character hex
        // digest.
        if (!body.substring(cursor.pos).matches("[ \\r\\n\\t]*")
                || !"1".equals(seen.get("schema"))
                || !PUBLIC_PACKAGE.equals(seen.get("package"))
                || !advertised.name.equals(seen.get("versionName"))
                || !Integer.toString(advertised.code).equals(seen.get("versionCode"))
                || !seen.getOrDefault("sha256", "").matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        try {
            long bytes = Long.parseLong(seen.get("bytes"));
            // Ten-digit numbers always fit in a long, so only the MAX_APK_BYTES range check can
            // reject the size here.
            if (bytes <= 0L || bytes > MAX_APK_BYTES) throw invalid();
            return new Download(advertised, bytes, seen.get("sha256"));
        } catch (NumberFormatException e) {
            throw invalid();
        }
    }

    private static IOException invalid() { return new IOException("Invalid version feed"); }

    /**
     * Walks the body left to right; pos is where the next token must start, and each take advances
     * it past the token and any whitespace before it.
     */
    private static final class Cursor {
        static final int NUMBER = 2;
        static final int TEXT = 3;

        private final Matcher matcher;
        private final int length;
        private int pos;

        Cursor(String body) {
            matcher = TOKEN.matcher(body);
            length = body.length();
        }

        String take(int group) throws IOException {
            // Restricting the region and using lookingAt anchors the match at pos, so no input can
            // be skipped between tokens.
            matcher.region(pos, length);
            if (!matcher.lookingAt() || matcher.group(group) == null) throw invalid();
            pos = matcher.end();
            String value = matcher.group(group);
            if (group != TEXT || value.indexOf('\\') < 0) return value;
            StringBuilder decoded = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\') {
                    if (value.charAt(i + 1) != 'u') throw invalid();
                    c = (char) Integer.parseInt(value.substring(i + 2, i + 6), 16);
                    i += 5;
                }
                decoded.append(c);
            }
            return decoded.toString();
        }

        /**
         * Reads a token as a structural character; a string or number in that place fails because
         * group 1 is then null.
         */
        void symbol(String expected) throws IOException {
            if (!expected.equals(take(1))) throw invalid();
        }
    }
}
