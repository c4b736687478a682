/*
 * Proxies WebView requests for HLS manifests, segments and related media to one of two HTTPS
 * upstreams. The path prefix chooses the upstream: /zvn-west/ goes to WEST and /zvn-algar/ goes to
 * ALGAR. fetch checks the method and path shape, strips the prefix, fetches without proxy or
 * redirects, checks the status and content type, and buffers a size-capped body into a
 * WebResourceResponse. Every failure becomes an empty response from err with an X-ZVN-Route-Error
 * code. West connections use a socket factory built lazily in tls and cached in a static field
 * shared by all calls.
 */
package br.com.raltarix.tv;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class WestMedia {
    // Default upstreams; the system properties zvn.west and zvn.algar point them elsewhere.
    private static final String WEST = "https://203.0.113.10:24496";
    private static final String ALGAR = "https://203.0.113.20";
    private static final int MAX = 16 * 1024 * 1024;
    /**
     * Built once and reused for every west connection for the life of the process. If building
     * fails, it stays null and the next call tries again.
     */
    private static volatile SSLSocketFactory factory;

    // Trusts only the bundled CA for the west upstream
    private static synchronized SSLSocketFactory tls(Context context) throws Exception {
        if (factory != null) return factory;
        // An empty in-memory keystore holding only the bundled certificate, so the resulting trust
        // managers reject west server chains not rooted in it, whatever the system store contains.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        try (InputStream input = context.getAssets().open("west-ca.pem")) {
            CertificateFactory certs = CertificateFactory.getInstance("X.509");
            store.setCertificateEntry("west-only", certs.generateCertificate(input));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        factory = ssl.getSocketFactory();
        return factory;
    }

    /**
     * Error responses have an empty body, and the reason phrase is "Not Found" only for 404. The
     * header carries the failure code so page-side code can tell causes apart.
     */
    private static WebResourceResponse err(int status, String code) {
        Map<String,String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        h.put("X-ZVN-Route-Error", code);
        return new WebResourceResponse("text/plain", "UTF-8", status,
                status == 404 ? "Not Found" : "Unavailable", h,
                new ByteArrayInputStream(new byte[0]));
    }

    static WebResourceResponse fetch(Context context, WebResourceRequest request) {
        Uri requested = request.getUrl();
        String path = requested.getEncodedPath();
        // The upstream is chosen here, but it is used only after the path passes the pattern check
        // below.
        boolean west = path != null && path.startsWith("/zvn-west/");
        // Only plain GETs for known HLS manifest and segment paths are proxied
        if (!("GET".equals(request.getMethod()))
                || requested.getEncodedQuery() != null
                || requested.getEncodedFragment() != null
                || path == null
                || !path.matches("/zvn-(?:west|algar)/(?:zvn-tv/(?:index\\.m3u8|seg-[a-f0-9]{16}-[0-9]{8,}\\.ts)" +
                    "|stream/[a-f0-9]{32}/(?:index\\.m3u8|[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]{43}))")) {
            // Anything other than a plain GET with no query or fragment whose path fits one of the
            // two shapes gets 404 without network access; for example
            // /zvn-west/zvn-tv/seg-0123456789abcdef-00000001.ts fits, but the same path with ?x=1
            // does not.
            return err(404, "InvalidPath");
        }

        HttpsURLConnection conn = null;
        try {
            String prefix = west ? "/zvn-west" : "/zvn-algar";
            // Strips only the prefix, so /zvn-algar/stream/<32 hex>/index.m3u8 is fetched as ALGAR
            // followed by /stream/<32 hex>/index.m3u8.
            URL upstream = new URL(System.getProperty(west ? "zvn.west" : "zvn.algar", west ? WEST : ALGAR)
                    + path.substring(prefix.length()));
            conn = (HttpsURLConnection) upstream.openConnection(Proxy.NO_PROXY);
            // ALGAR connections keep the platform's default trust.
            if (west) conn.setSSLSocketFactory(tls(context));
            // Redirects are not followed, so a 3xx reply reaches the status check and becomes an
            // error.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(4500);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept-Encoding", "identity");
            int status = conn.getResponseCode();
            // 4xx and 5xx codes pass through unchanged; any other code other than 200 (for example
            // 204 or 301) becomes 502.
            if (status != 200) return err(status == 404 || (status >= 400 && status <= 599) ? status : 502, "UpstreamHttp");
            String raw = conn.getContentType();
            // Drops parameters and case, for example "application/vnd.apple.mpegURL;
            // charset=UTF-8" becomes "application/vnd.apple.mpegurl"; a missing type becomes empty
            // and is rejected below.
            String mime = raw == null ? "" : raw.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            boolean manifest = "application/vnd.apple.mpegurl".equals(mime) || "application/x-mpegurl".equals(mime);
            if (!manifest && !"video/mp2t".equals(mime) && !"video/mp4".equals(mime)
                    && !"text/vtt".equals(mime)) return err(502, "InvalidMime");
            // Manifests are capped at 256 KiB and media at MAX, which is 16 MiB.
            int max = manifest ? 256 * 1024 : MAX;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream input = conn.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = input.read(buffer)) != -1;) {
                    // The check runs before writing, so the buffer never exceeds the cap; for a
                    // manifest, 262144 bytes are allowed and one more byte throws, which the
                    // generic catch turns into 503 TransportError.
                    if (out.size() + n > max) throw new IOException("Oversize");
                    out.write(buffer, 0, n);
                }
            }
            byte[] bytes = out.toByteArray();
            if (bytes.length == 0) return err(502, "EmptyBody");
            Map<String,String> h = new HashMap<>();
            h.put("Cache-Control", "no-store");
            h.put("Content-Length", Integer.toString(bytes.length));
            String digest = conn.getHeaderField("X-ZVN-SHA256");
            if (digest != null) h.put("X-ZVN-SHA256", digest);
            // Manifests and WebVTT are text and get UTF-8; binary media gets a null encoding.
            String encoding = manifest || "text/vtt".equals(mime) ? "UTF-8" : null;
            return new WebResourceResponse(mime, encoding, 200, "OK", h,
                    new ByteArrayInputStream(bytes));
        } catch (SSLHandshakeException e) {
            return err(502, "TlsHandshake");
        } catch (SSLPeerUnverifiedException e) {
            return err(502, "TlsPeer");
        } catch (SocketTimeoutException e) {
            return err(504, "SocketTimeout");
        } catch (ConnectException e) {
            return err(503, "ConnectError");
        } catch (UnknownHostException e) {
            return err(503, "DnsError");
        } catch (Exception e) {
            return err(503, "TransportError");
        } finally {
            // Runs on every exit after the connection was opened, including the early error
            // returns inside the try.
            if (conn != null) conn.disconnect();
        }
    }
}
