/*
 * Checks how the splash ends. After the page finishes, MainActivity polls window.zvnCatalogReady
 * every 250 ms, removes the splash on a true answer, then releases the page and runs the update
 * check. If the page never finishes, the splash still ends at four seconds.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private static final String POLL = "window.zvnCatalogReady===true";
    private static final String RELEASE = "if(window.zvnReleaseStartup)window.zvnReleaseStartup();";

    @Test
    public void catalogReadyEndsTheSplashAndChecksForUpdates() throws Exception {
        Harness app = new Harness(false);
        StartupView splash = app.splash();
        // The mascot field is read by reflection, and drawing the splash into a 1280 by 720 bitmap
        // must complete without throwing.
        assertNotNull(ReflectionHelpers.getField(splash, "mascot"));
        splash.layout(0, 0, 1280, 720);
        splash.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        app.client.onPageFinished(app.web, Harness.HOME);
        // A finished page switches the splash to its catalog message.
        assertEquals("Preparando o guia de canais...", ReflectionHelpers.getField(app.splash(), "message"));
        // Neither false nor null ends the splash, and each is followed by another poll 250 ms
        // later.
        for (String answer : new String[]{"false", "null"}) {
            Harness.idleFor(250);
            assertEquals(POLL, app.script());
            app.answer(answer);
            assertNotNull(app.splash());
        }
        Harness.idleFor(250);
        app.answer("true");
        assertNull(app.splash());
        assertEquals(RELEASE, app.script());
        Harness.await("Atualização disponível");
    }

    @Test
    public void aPageThatNeverFinishesStillEndsAtFourSeconds() throws Exception {
        Harness app = new Harness(false);
        // At 3900 ms the splash is still up and no poll has run, because the page never finished.
        // By 4100 ms the splash is gone and the page has been released.
        Harness.idleFor(3900);
        assertNotNull(app.splash());
        assertNotEquals(POLL, app.script());
        Harness.idleFor(200);
        assertNull(app.splash());
        assertEquals(RELEASE, app.script());
    }
}
