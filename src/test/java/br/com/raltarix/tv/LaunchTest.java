/*
 * Checks the state right after MainActivity is created. HOME is loaded into the WebView, and the
 * splash and a progress bar are stacked above it in root. It also checks the WebView settings and
 * the system UI flags on a phone and on a TV.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsHomeUnderTheSplash() throws Exception {
        Harness app = new Harness(false);
        assertEquals(Harness.HOME, shadowOf(app.web).getLastLoadedUrl());
        // The WebView is child 0, so the splash and the bar, at indexes 1 and 2, are drawn over
        // it.
        assertTrue(app.root.getChildAt(1) instanceof StartupView);
        assertTrue(app.root.getChildAt(2) instanceof ProgressBar);
        assertEquals(0xFF0A1729, ((ColorDrawable) app.root.getBackground()).getColor());
        WebSettings settings = app.web.getSettings();
        // Scripts, DOM storage and autoplay without a user gesture must all be on for the page to
        // work.
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        // On a phone no system UI flag is set.
        assertEquals(0, app.activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void onTvTheWindowIsImmersive() throws Exception {
        Harness app = new Harness(true);
        int flags = app.activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the three immersive bits are compared; other bits are masked out.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }
}
