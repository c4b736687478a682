/*
 * Checks which requests the WebViewClient answers itself and which it leaves to the network by
 * returning null. A main-frame GET of HOME gets the bundled page, and hls.js and the background
 * images are also served from bundled data.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterceptTest {
    @Test
    public void servesTheBundledPageScriptAndBackground() throws Exception {
        Harness app = new Harness(false);
        // The bundled page must contain each hook and path that the native side relies on.
        WebResourceResponse page = app.intercept(Harness.HOME);
        assertEquals("text/html", page.getMimeType());
        String html = new String(Harness.body(page), StandardCharsets.UTF_8);
        // The page answers the hooks that the app calls and links to the native paths.
        for (String hook : new String[]{"window.zvnCatalogReady = true", "window.zvnReleaseStartup =",
                "window.tvNav =", "window.tvBack =", "window.zvnSetForeground =", "window.zvnVersion",
                "'/app/oficial/'", "/app/check-update", "/app/exit", "/hls.js", "/player-bg.webp",
                "/zvn-west/zvn-tv/index.m3u8"})
            assertTrue(hook, html.contains(hook));

        // The script is served even to a request that is not for the main frame.
        WebResourceResponse script = app.client.shouldInterceptRequest(app.web,
                Harness.request("https://media-portal.example/hls.js", "GET", false));
        assertEquals("application/javascript", script.getMimeType());
        assertTrue(new String(Harness.body(script), StandardCharsets.UTF_8).contains("Hls"));

        for (String name : new String[]{"/player-bg.webp", "/player-bg-4k.webp"}) {
            WebResourceResponse image = app.intercept("https://media-portal.example" + name);
            assertEquals("image/webp", image.getMimeType());
            // The first four bytes RIFF are the WebP container header, so real image data is
            // returned.
            assertEquals("RIFF", new String(Harness.body(image), 0, 4, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void otherRequestsGoToTheNetwork() throws Exception {
        Harness app = new Harness(false);
        // The same HOME URL is not intercepted off the main frame or as a POST.
        assertNull(app.client.shouldInterceptRequest(app.web, Harness.request(Harness.HOME, "GET", false)));
        assertNull(app.client.shouldInterceptRequest(app.web, Harness.request(Harness.HOME, "POST", true)));
        // Another host, plain http or a non-default port all go to the network, so the match
        // covers scheme, host and port.
        for (String url : new String[]{"https://other.example/app/tv", "http://media-portal.example/app/tv",
                "https://media-portal.example:8443/app/tv"})
            assertNull(url, app.intercept(url));
    }
}
