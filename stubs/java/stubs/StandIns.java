/*
 * Stand-in for the servers that the app reaches and that cannot be had here: the portal
 * https://media-portal.example (port 443 on 127.0.0.1, through stubs/hosts) with its update
 * metadata and package, and the west and algar HLS media upstreams (the ports of the zvn.west and
 * zvn.algar settings). All three speak HTTPS with the key in stubs/stub.p12, whose certificate is
 * the app's assets/west-ca.pem.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    /** The update package that the portal offers, built by the Maven build with a higher version. */
    public static final Path APK = Paths.get("target/tv-colombo.apk");
    public static final Path MEDIA = Paths.get("stubs/media");
    /** The running portal and algar servers, where a test adds a context of its own. */
    public static HttpsServer portal, algar;

    /** Starts the three servers once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (portal != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/stub.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        serve(ssl, URI.create(System.getProperty("zvn.west")).getPort(), StandIns::media);
        algar = serve(ssl, URI.create(System.getProperty("zvn.algar")).getPort(), StandIns::media);
        portal = serve(ssl, 443, StandIns::portal);
    }

    private static HttpsServer serve(SSLContext ssl, int port, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static void portal(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("/app/version.json".equals(path)) {
                // Describes the package below as aapt built it: version 2, "1.1", and its digest.
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(APK)))
                    hex.append(String.format("%02x", b & 255));
                String json = "{\"versionCode\":2,\"versionName\":\"1.1\",\"sha256\":\"" + hex + "\"}";
                answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if ("/app/tv-colombo.apk".equals(path)) {
                answer(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(APK));
            } else {
                answer(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            answer(exchange, 500, "text/plain", new byte[0]);
        }
    }

    /** Serves files under MEDIA: manifests as HLS playlists, everything else as MPEG-TS. */
    private static void media(HttpExchange exchange) throws IOException {
        Path file = MEDIA.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(MEDIA) || !Files.isRegularFile(file)) {
            answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String type = file.toString().endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t";
        answer(exchange, 200, type, Files.readAllBytes(file));
    }

    public static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
