package br.com.raltarix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): Robolectric stands in for Android and this plays the WebView's part for the
 * first page, printing what the app does. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Harness app = new Harness(false);
        String url = shadowOf(app.web).getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        WebResourceResponse page = app.intercept(url);
        System.out.println("Page served: " + page.getMimeType() + ", " + Harness.body(page).length + " bytes");
        app.client.onPageFinished(app.web, url);
        System.out.println("Injected: " + app.script());
        Harness.idleFor(250);
        System.out.println("Catalog poll: " + app.script() + " -> true");
        app.answer("true");
        System.out.println("Splash: " + (app.splash() == null ? "gone" : "shown") + "; then: " + app.script());
        AlertDialog prompt = Harness.await("Atualização disponível");
        System.out.println("Dialog: " + shadowOf(prompt).getTitle() + " - " + ((ShadowAlertDialog) shadowOf(prompt)).getMessage());
    }
}
