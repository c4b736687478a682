/*
 * Checks that media requests under /zvn-west/ and /zvn-algar/ are fetched from upstream servers
 * through the WebViewClient and returned with their status, MIME type and body. Bad paths and
 * failing upstreams come back as error responses tagged with an X-ZVN-Route-Error header naming
 * the cause. The algar upstream address is read from the zvn.algar system property, which the last
 * case swaps out.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MediaProxyTest {
    private static final String PORTAL = "https://media-portal.example";
    /**
     * A stream id of 32 hex digits, the same shape the failure cases build.
     */
    private static final String STREAM = "/stream/0123456789abcdef0123456789abcdef/";

    @Test
    public void proxiesManifestsAndSegmentsFromBothUpstreams() throws Exception {
        Harness app = new Harness(false);
        // Each body must match the file under StandIns.MEDIA byte for byte, and the MIME type
        // follows the extension.
        for (String path : new String[]{"zvn-tv/index.m3u8", "zvn-tv/seg-0123456789abcdef-00000001.ts"}) {
            WebResourceResponse response = app.intercept(PORTAL + "/zvn-west/" + path);
            assertEquals(200, response.getStatusCode());
            assertEquals(path.endsWith(".ts") ? "video/mp2t" : "application/vnd.apple.mpegurl", response.getMimeType());
            assertArrayEquals(Files.readAllBytes(StandIns.MEDIA.resolve(path)), Harness.body(response));
        }
        // The algar path resolves inside the same media directory once the /zvn-algar prefix is
        // dropped.
        WebResourceResponse algar = app.intercept(PORTAL + "/zvn-algar" + STREAM + "index.m3u8");
        assertEquals(200, algar.getStatusCode());
        assertArrayEquals(Files.readAllBytes(StandIns.MEDIA.resolve(STREAM.substring(1) + "index.m3u8")), Harness.body(algar));
    }

    @Test
    public void anythingButAPlainGetOfAKnownShapeIs404() throws Exception {
        Harness app = new Harness(false);
        String manifest = PORTAL + "/zvn-west/zvn-tv/index.m3u8";
        // A POST, a query string, a fragment and an unknown file name each get a 404 response with
        // InvalidPath, rather than null, which would fall through to the network.
        WebResourceResponse[] responses = {
                app.client.shouldInterceptRequest(app.web, Harness.request(manifest, "POST", false)),
                app.intercept(manifest + "?x=1"),
                app.intercept(manifest + "#x"),
                app.intercept(PORTAL + "/zvn-west/zvn-tv/other.m3u8")};
        for (WebResourceResponse response : responses) {
            assertEquals(404, response.getStatusCode());
            assertEquals("InvalidPath", response.getResponseHeaders().get("X-ZVN-Route-Error"));
        }
    }

    @Test
    public void upstreamFailuresBecomeRouteErrors() throws Exception {
        Harness app = new Harness(false);
        // Each case is an algar path that the stand-in answers as this upstream fails.
        Object[][] cases = {
                {500, "video/mp2t", 1, 500, "UpstreamHttp"},
                {403, "video/mp2t", 1, 403, "UpstreamHttp"},
                {204, "video/mp2t", 0, 502, "UpstreamHttp"},
                {302, "video/mp2t", 1, 502, "UpstreamHttp"},
                {200, "text/html", 1, 502, "InvalidMime"},
                {200, "video/mp2t", 0, 502, "EmptyBody"},
                {200, "application/x-mpegURL; charset=UTF-8", 256 * 1024 + 1, 503, "TransportError"}};
        // Each row gives the upstream status, content type and body length, then the expected
        // status and error name. Upstream 500 and 403 pass through, while 204 and 302 become 502.
        // A wrong type or an empty body gives 502, and a manifest one byte over 256 KiB gives 503
        // TransportError.
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            // The row number plus one becomes 32 hex digits, so row 0 maps to /stream/ followed by
            // 31 zeros and a 1, and each row gets its own path.
            String path = String.format("/stream/%032x/index.m3u8", i + 1);
            // Registers a handler that answers with the row's status and type and a zero-filled
            // body of the given length.
            StandIns.algar.createContext(path, exchange -> StandIns.answer(exchange, (int) c[0], (String) c[1], new byte[(int) c[2]]));
            WebResourceResponse response = app.intercept(PORTAL + "/zvn-algar" + path);
            // The path is the assertion message, so a failure names the row.
            assertEquals(path, c[3], response.getStatusCode());
            assertEquals(path, c[4], response.getResponseHeaders().get("X-ZVN-Route-Error"));
        }

        // The property is saved and restored in finally so later tests still reach the working
        // upstream.
        String algar = System.getProperty("zvn.algar");
        // Nothing answers on port 1 of the loopback address, so the connection fails and the proxy
        // reports 503 ConnectError.
        System.setProperty("zvn.algar", "https://127.0.0.1:1");
        try {
            WebResourceResponse down = app.intercept(PORTAL + "/zvn-algar" + STREAM + "index.m3u8");
            assertEquals(503, down.getStatusCode());
            assertEquals("ConnectError", down.getResponseHeaders().get("X-ZVN-Route-Error"));
        } finally {
            System.setProperty("zvn.algar", algar);
        }
    }
}
