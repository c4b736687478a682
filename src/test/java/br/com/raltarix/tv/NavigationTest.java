/*
 * Checks which navigations the WebViewClient takes over. The portal paths /app/exit,
 * /app/oficial/<name> and /app/check-update open native dialogs. A main-frame navigation to
 * another host is consumed and dropped, and other portal pages load in the WebView. Both
 * shouldOverrideUrlLoading overloads are checked to follow the same rules.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private static final String PORTAL = "https://media-portal.example";

    /**
     * Returns whether the navigation was consumed, idling first so any dialog the handler posts
     * can appear.
     */
    private static boolean go(Harness app, String url, boolean mainFrame) {
        boolean consumed = app.client.shouldOverrideUrlLoading(app.web, Harness.request(url, "GET", mainFrame));
        Harness.idle();
        return consumed;
    }

    @Test
    public void nativePathsAreHandledAndOtherHostsDropped() throws Exception {
        Harness app = new Harness(false);
        assertTrue(go(app, PORTAL + "/app/exit", true));
        Harness.click(Harness.await("Sair da ZVN Colombo TV?"), AlertDialog.BUTTON_NEGATIVE);

        // A known name opens a confirm dialog whose positive button starts an ACTION_VIEW intent
        // for that name's address.
        assertTrue(go(app, PORTAL + "/app/oficial/globo", true));
        Harness.click(Harness.await("Abrir emissora oficial"), AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://globoplay.globo.com/agora-na-tv/", view.getDataString());

        // An unknown name shows an information dialog instead of starting an intent.
        assertTrue(go(app, PORTAL + "/app/oficial/nenhuma", true));
        AlertDialog unknown = Harness.await("Emissora");
        assertEquals("Endereço não cadastrado.", ((ShadowAlertDialog) shadowOf(unknown)).getMessage());
        Harness.click(unknown, AlertDialog.BUTTON_POSITIVE);

        // The check-update path runs the same update check as the splash, ending in its prompt.
        assertTrue(go(app, PORTAL + "/app/check-update", true));
        Harness.await("Atualização disponível");

        // Another host is consumed only for the main frame. A subframe navigation and a portal
        // page return false and load in the WebView.
        assertTrue(go(app, "https://other.example/", true));
        assertFalse(go(app, "https://other.example/", false));
        assertFalse(go(app, PORTAL + "/app/tv", true));
    }

    @Test
    public void theUrlOverloadAppliesTheSameRulesToEveryNavigation() throws Exception {
        Harness app = new Harness(false);
        // The String overload has no main-frame flag, yet it consumes the same paths and other
        // hosts.
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, PORTAL + "/app/exit"));
        Harness.await("Sair da ZVN Colombo TV?");
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, PORTAL + "/app/oficial/sbt"));
        Harness.await("Abrir emissora oficial");
        assertTrue(app.client.shouldOverrideUrlLoading(app.web, "https://other.example/"));
        assertFalse(app.client.shouldOverrideUrlLoading(app.web, PORTAL + "/app/tv"));
    }
}
