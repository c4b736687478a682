/*
 * Checks how MainActivity routes the back button and remote keys, driving it through Harness and
 * reading the last script sent to the WebView. Back first asks the page through window.tvBack, and
 * the exit prompt appears only when the page answers false or null. On a TV, key-down events
 * become window.tvNav calls. Keys reach the page only when nothing covers it: no splash, no prompt
 * and no full-screen view.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackAndKeysTest {
    /**
     * Title of the exit prompt, used to find it among shown dialogs.
     */
    private static final String EXIT = "Sair da ZVN Colombo TV?";

    @Test
    public void backDuringTheSplashFinishes() throws Exception {
        // Without ready() the splash still covers the page.
        Harness app = new Harness(false);
        // Here back finishes the activity without asking the page.
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void backAsksThePageThenOffersOneExitPrompt() throws Exception {
        // The page evaluates the tvBack hook on back, and its answer decides what follows.
        Harness app = new Harness(false).ready();
        app.activity.onBackPressed();
        assertEquals("window.tvBack?window.tvBack():false", app.script());
        // The answer true means the page handled back itself, so no dialog opens.
        app.answer("true");
        assertEquals(0, Harness.shownDialogs());

        app.activity.onBackPressed();
        // The answer false counts as not handled, so the exit prompt appears.
        app.answer("false");
        AlertDialog prompt = Harness.await(EXIT);
        // A back press while the prompt is up is answered null, yet the count stays at one, so
        // prompts do not stack.
        app.activity.onBackPressed();
        app.answer("null");
        assertEquals(1, Harness.shownDialogs());
        // Declining the prompt keeps the activity running.
        Harness.click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(app.activity.isFinishing());

        app.activity.onBackPressed();
        app.answer("false");
        // Confirming exit tells the page it is leaving the foreground and pauses video, then
        // finishes the activity.
        Harness.click(Harness.await(EXIT), AlertDialog.BUTTON_POSITIVE);
        assertEquals("if(window.zvnSetForeground)window.zvnSetForeground(false);document.querySelector('video')?.pause();", app.script());
        assertTrue(app.activity.isFinishing());
    }

    /**
     * Sends one key event with the given action and repeat count and returns whether the activity
     * consumed it.
     */
    private static boolean press(Harness app, int code, int action, int repeat) {
        return app.activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    @Test
    public void remoteKeysOnATvBecomeTvNav() throws Exception {
        // TV mode is needed, because on a phone the same keys do not reach the page.
        Harness app = new Harness(true).ready();
        Object[][] keys = {{KeyEvent.KEYCODE_DPAD_UP, "up"}, {KeyEvent.KEYCODE_DPAD_DOWN, "down"},
                {KeyEvent.KEYCODE_DPAD_LEFT, "left"}, {KeyEvent.KEYCODE_DPAD_RIGHT, "right"},
                {KeyEvent.KEYCODE_DPAD_CENTER, "ok"}, {KeyEvent.KEYCODE_ENTER, "ok"}, {KeyEvent.KEYCODE_MENU, "menu"},
                {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "toggle"}, {KeyEvent.KEYCODE_MEDIA_NEXT, "forward"},
                {KeyEvent.KEYCODE_CHANNEL_UP, "forward"}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, "back"},
                {KeyEvent.KEYCODE_CHANNEL_DOWN, "back"}, {KeyEvent.KEYCODE_INFO, "info"}, {KeyEvent.KEYCODE_GUIDE, "guide"},
                {KeyEvent.KEYCODE_PROG_RED, "red"}, {KeyEvent.KEYCODE_PROG_GREEN, "green"},
                {KeyEvent.KEYCODE_PROG_YELLOW, "yellow"}, {KeyEvent.KEYCODE_PROG_BLUE, "blue"},
                {KeyEvent.KEYCODE_0, "digit0"}, {KeyEvent.KEYCODE_7, "digit7"}, {KeyEvent.KEYCODE_9, "digit9"}};
        // Each key-down is consumed and becomes one tvNav call. CENTER and ENTER share ok, and the
        // channel keys share forward and back with the media skip keys.
        for (Object[] key : keys) {
            assertTrue(press(app, (int) key[0], KeyEvent.ACTION_DOWN, 0));
            assertEquals("window.tvNav&&window.tvNav('" + key[1] + "')", app.script());
        }
        // The marker shows when a press sends no script at all.
        app.web.evaluateJavascript("marker", null);
        // A repeated OK press (repeat 1) and a key-up are both consumed but send nothing, so the
        // marker stays last.
        assertTrue(press(app, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, 1));
        assertTrue(press(app, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP, 0));
        assertEquals("marker", app.script());
        // Repeats of a direction key still navigate, so holding a D-pad key keeps moving.
        assertTrue(press(app, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN, 3));
        assertEquals("window.tvNav&&window.tvNav('left')", app.script());
    }

    @Test
    public void keysReachTheTvPageOnlyWhenNothingCoversIt() throws Exception {
        // On a phone, even after the splash is gone, an up press sends no script.
        Harness phone = new Harness(false).ready();
        phone.web.evaluateJavascript("marker", null);
        press(phone, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 0);
        assertEquals("marker", phone.script());

        // On a TV with the splash still up, back is consumed by the activity yet nothing is sent
        // to the page.
        Harness app = new Harness(true);
        app.web.evaluateJavascript("marker", null);
        assertTrue(press(app, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN, 0));
        assertEquals("marker", app.script());

        app.ready();
        // The exit prompt reached through the /app/exit navigation also blocks keys while it
        // shows.
        app.client.shouldOverrideUrlLoading(app.web, "https://media-portal.example/app/exit");
        AlertDialog prompt = Harness.await(EXIT);
        app.web.evaluateJavascript("marker", null);
        press(app, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 0);
        assertEquals("marker", app.script());
        Harness.click(prompt, AlertDialog.BUTTON_NEGATIVE);

        // A full-screen custom view over the page blocks keys as well.
        app.chrome.onShowCustomView(new View(app.activity), () -> { });
        press(app, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 0);
        assertEquals("marker", app.script());
    }
}
