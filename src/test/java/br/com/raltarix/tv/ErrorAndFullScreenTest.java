/*
 * Checks how MainActivity reacts to load errors, full-screen video and web permission requests. A
 * main-frame error removes the splash and shows a no-connection dialog. Its positive button
 * reloads HOME under a fresh splash, and its negative button finishes the activity. Full-screen
 * views take the WebView's place in root until they are hidden or back is pressed.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorAndFullScreenTest {
    /**
     * The same error is reused for every case, so the reaction depends on the request alone.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void aMainFrameErrorOffersRetryOrClose() throws Exception {
        Harness app = new Harness(false);
        // An image error off the main frame leaves the splash in place.
        app.client.onReceivedError(app.web, Harness.request("https://media-portal.example/x.png", "GET", false), ERROR);
        assertNotNull(app.splash());

        // A main-frame error removes the splash before the dialog shows.
        app.client.onReceivedError(app.web, Harness.request(Harness.HOME, "GET", true), ERROR);
        assertNull(app.splash());
        // The page moves elsewhere first, so the retry visibly loads HOME again under a new
        // splash.
        app.web.loadUrl("https://media-portal.example/app/other");
        Harness.click(Harness.await("Sem conexão"), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(app.splash());
        assertEquals(Harness.HOME, shadowOf(app.web).getLastLoadedUrl());

        app.client.onReceivedError(app.web, Harness.request(Harness.HOME, "GET", true), ERROR);
        // Closing instead of retrying finishes the activity.
        Harness.click(Harness.await("Sem conexão"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void fullScreenVideoReplacesTheWebViewUntilHiddenOrBack() throws Exception {
        Harness app = new Harness(false).ready();
        AtomicInteger hidden = new AtomicInteger(), refused = new AtomicInteger();
        View video = new View(app.activity);
        // The video view is added to root, and the WebView is set to GONE.
        app.chrome.onShowCustomView(video, hidden::incrementAndGet);
        assertEquals(View.GONE, app.web.getVisibility());
        assertSame(app.root, video.getParent());
        // A second show while one is active is refused by calling its own callback at once, and
        // the first callback is not touched.
        app.chrome.onShowCustomView(new View(app.activity), refused::incrementAndGet);
        assertEquals(1, refused.get());
        assertEquals(0, hidden.get());

        // Hiding makes the WebView visible, detaches the video and calls the first callback. A
        // second hide does nothing more, so the count stays at one.
        app.chrome.onHideCustomView();
        assertEquals(View.VISIBLE, app.web.getVisibility());
        assertNull(video.getParent());
        app.chrome.onHideCustomView();
        assertEquals(1, hidden.get());

        // Back during full screen hides the video instead of asking the page.
        app.chrome.onShowCustomView(video, hidden::incrementAndGet);
        app.activity.onBackPressed();
        assertEquals(View.VISIBLE, app.web.getVisibility());
        assertEquals(2, hidden.get());
    }

    @Test
    public void everyWebPermissionIsDenied() throws Exception {
        Harness app = new Harness(false);
        AtomicInteger denied = new AtomicInteger();
        // A camera request is denied at once, and a call to grant would fail the test.
        app.chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://media-portal.example"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { fail(); }
            public void deny() { denied.incrementAndGet(); }
        });
        assertEquals(1, denied.get());
    }
}
