/*
 * Checks what pausing, resuming and destroying MainActivity do to the page and to the native UI.
 * Pause tells the page it left the foreground, pauses its video and pauses the WebView. Resume
 * after the splash tells the page it is back and runs the quiet update check. Destroy tears down
 * every overlay.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void pauseAndResumeTellThePageAndResumeChecksQuietly() throws Exception {
        Harness app = new Harness(false);
        // Pause evaluates the background hook and also calls the WebView's own onPause.
        app.controller.pause();
        assertEquals("if(window.zvnSetForeground)window.zvnSetForeground(false);document.querySelector('video')?.pause()", app.script());
        assertTrue(shadowOf(app.web).wasOnPauseCalled());
        // While the splash shows, resume starts no check.
        app.controller.resume();
        // The updating field is read by reflection and stays false while the splash shows.
        assertFalse((boolean) ReflectionHelpers.getField(app.activity, "updating"));

        // ready() declined the first update prompt, so a prompt seen after pause and resume comes
        // from the resume check.
        app.ready();
        app.controller.pause().resume();
        assertTrue(shadowOf(app.web).wasOnResumeCalled());
        assertEquals("if(window.zvnSetForeground)window.zvnSetForeground(true);", app.script());
        Harness.await("Atualização disponível");
    }

    @Test
    public void destroyEndsSplashPromptsAndFullScreen() throws Exception {
        Harness app = new Harness(false);
        // The exit prompt, a full-screen view and the splash are all up at once before teardown.
        app.client.shouldOverrideUrlLoading(app.web, "https://media-portal.example/app/exit");
        Harness.await("Sair da ZVN Colombo TV?");
        AtomicInteger hidden = new AtomicInteger();
        app.chrome.onShowCustomView(new View(app.activity), hidden::incrementAndGet);
        StartupView splash = app.splash();

        // Destroy removes the splash, dismisses the prompt, hides the custom view through one
        // callback call and destroys the WebView.
        app.controller.pause().stop().destroy();
        assertNull(splash.getParent());
        assertEquals(0, Harness.shownDialogs());
        assertEquals(1, hidden.get());
        assertTrue(shadowOf(app.web).wasDestroyCalled());
    }
}
