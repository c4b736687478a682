/*
 * Builds MainActivity under Robolectric and exposes its root layout, WebView and both clients so
 * tests can play the WebView's part. Tests call client callbacks directly, read the last evaluated
 * script and answer that script's callback. Static helpers drive the main looper, wait for dialogs
 * by title and press their buttons. Each test builds one instance, in phone or TV mode, and may
 * call ready() to get past the splash and the first update prompt.
 */
package br.com.raltarix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandIns;

/** The host's part around MainActivity: creates it as Android does and plays the WebView's side. */
final class Harness {
    /**
     * The start URL the activity loads; tests compare loaded and intercepted URLs against it.
     */
    static final String HOME = "https://media-portal.example/app/tv?nativeStartup=1&ui=5130";

    /**
     * The controller is kept so tests can drive pause, resume and destroy later.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final FrameLayout root;
    final WebView web;
    final WebViewClient client;
    final WebChromeClient chrome;

    Harness(boolean tv) throws Exception {
        StandIns.start();
        // TV mode is set before setup() so that creation already sees a television.
        if (tv) shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // setup() runs the activity through create, start and resume, so the page load has begun
        // when the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The activity's own layout is the first child of the content view, and the WebView is
        // that layout's child 0.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        // The clients are read from the shadow, which keeps whatever the activity registered on
        // the WebView.
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /** The page finishes and answers the catalog poll with true; the quiet check's prompt is declined. */
    Harness ready() throws Exception {
        // The order matters. The poll runs 250 ms after the page finishes, and answering true ends
        // the splash and starts the update check, whose prompt is then waited for and declined.
        client.onPageFinished(web, HOME);
        idleFor(250);
        answer("true");
        click(await("Atualização disponível"), AlertDialog.BUTTON_NEGATIVE);
        return this;
    }

    /**
     * Scans root for the splash and returns null once it has been removed.
     */
    StartupView splash() {
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof StartupView) return (StartupView) root.getChildAt(i);
        return null;
    }

    /**
     * Only the most recent script is kept, so tests evaluate a marker first to tell that nothing
     * new was sent.
     */
    String script() { return shadowOf(web).getLastEvaluatedJavascript(); }

    /** Answers the last evaluated script as the page would. */
    void answer(String value) {
        // Idling afterward runs whatever the callback posted to the main looper.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    /**
     * Sends a main-frame GET for the URL, the shape of a top-level page load.
     */
    WebResourceResponse intercept(String url) { return client.shouldInterceptRequest(web, request(url, "GET", true)); }

    /**
     * Builds a minimal request with no headers, no redirect and no gesture; only the URL, method
     * and main-frame flag vary.
     */
    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole response body and closes its stream.
     */
    static byte[] body(WebResourceResponse response) throws Exception {
        try (InputStream input = response.getData()) {
            return input.readAllBytes();
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Lets worker threads post back until a dialog with this title shows. */
    static AlertDialog await(String title) throws Exception {
        // Tries up to 500 times with 20 ms sleeps, about ten seconds. Each round idles the main
        // looper so work posted from other threads runs, and only dialogs still showing count as a
        // match.
        for (int i = 0; i < 500; i++) {
            idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle())))
                    return (AlertDialog) dialog;
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Counts only dialogs still showing, because the shadow's list also holds dialogs that were
     * later dismissed.
     */
    static int shownDialogs() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) shown++;
        return shown;
    }

    /**
     * Idles after the click so the work the button posts, such as finishing or reloading, has run
     * before the test checks.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
