/*
 * Stand-in for the update server, which cannot be had here: HTTPS on 127.0.0.1 with a certificate
 * that keytool makes for the run. It serves the version feed (version.json), the download
 * metadata (download.json) and the package file, whose size and SHA-256 it computes from the
 * bytes it serves. The app reaches it through the system property worldcalendars.updates;
 * trust() makes this JVM trust its certificate.
 */
package com.gallavex.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final HttpsServer server;
    private final SSLContext context;
    public volatile int code;
    public volatile String name;
    public volatile int minSdk;
    /** The package file's bytes; tampered, the metadata still describes the untampered ones. */
    public volatile byte[] apk;
    public volatile boolean tampered;

    public UpdateServer(int code, String name, int minSdk, byte[] apk) throws Exception {
        this.code = code;
        this.name = name;
        this.minSdk = minSdk;
        this.apk = apk;
        File store = File.createTempFile("update-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.endsWith("/version.json")) {
                body = ("{\"schema\":1,\"package\":\"com.gallavex.worldcalendars.app\",\"versionCode\":" + this.code
                        + ",\"versionName\":\"" + this.name + "\",\"minSdk\":" + this.minSdk + "}").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/download.json")) {
                body = ("{\"schema\":1,\"package\":\"com.gallavex.worldcalendars.app\",\"versionCode\":" + this.code
                        + ",\"versionName\":\"" + this.name + "\",\"bytes\":" + this.apk.length + ",\"sha256\":\""
                        + sha256(this.apk) + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/World-Calendars-" + this.name + "-" + this.code + "-PUBLICA.apk")) {
                body = this.apk.clone();
                if (tampered) body[0] ^= 1;
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The feed's base address, for the system property worldcalendars.updates. */
    public String base() {
        return "https://localhost:" + server.getAddress().getPort() + "/world-calendars-android/publica/";
    }

    /** Points the app at this server and makes this JVM trust its certificate. */
    public void trust() {
        System.setProperty("worldcalendars.updates", base());
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Runs the server on its own: java UpdateServer CODE NAME MIN_SDK PACKAGE_FILE */
    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                Files.readAllBytes(new File(args[3]).toPath()));
        System.out.println(server.base());
    }
}
