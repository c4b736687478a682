/*
 * Checks the script MainActivity evaluates when a page finishes. A portal page gets the native
 * hooks and version, a TV also adds the android-tv class, and after the splash the page is
 * released. A page on another host only hides the progress bar.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageFinishedTest {
    @Test
    public void aPortalPageGetsTheNativeHooks() throws Exception {
        Harness app = new Harness(false);
        // While the splash shows, a finished portal page gets the exit flag, the version and the
        // foreground call.
        app.client.onPageFinished(app.web, Harness.HOME);
        assertEquals("window.zvnNativeExit=true;window.zvnVersion=\"1.0\";;"
                + "if(window.zvnSetForeground)window.zvnSetForeground(true);", app.script());
    }

    @Test
    public void onATvThePageGetsTheTvClass() throws Exception {
        Harness app = new Harness(true);
        app.client.onPageFinished(app.web, Harness.HOME);
        assertTrue(app.script().contains("document.documentElement.classList.add(\"android-tv\");"));
    }

    @Test
    public void afterTheSplashThePageIsReleasedAndOtherHostsOnlyHideTheBar() throws Exception {
        // Once the splash is gone, a finished portal page gets only the release call.
        Harness app = new Harness(false).ready();
        app.client.onPageFinished(app.web, "https://media-portal.example/app/tv");
        assertEquals("if(window.zvnReleaseStartup)window.zvnReleaseStartup();", app.script());

        // With the splash removed, the progress bar has moved to child 1 of root.
        ProgressBar bar = (ProgressBar) app.root.getChildAt(1);
        // Progress below 100 shows the bar. A finished page on another host hides it without
        // evaluating any script, so the marker stays last.
        app.chrome.onProgressChanged(app.web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        app.web.evaluateJavascript("marker", null);
        app.client.onPageFinished(app.web, "https://other.example/");
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("marker", app.script());
    }
}
