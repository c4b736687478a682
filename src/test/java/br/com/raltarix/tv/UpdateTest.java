/*
 * Tests the app's update check by handing the check URL to the WebView client and answering its
 * version.json request from the local HTTPS portal. That answer decides what shows: a prompt, an
 * up-to-date notice or a failure dialog. Accepting the prompt downloads the package into the
 * cache, checks it and asks to install. Each test builds a Harness, runs check and then awaits and
 * clicks the dialogs in order. The activity's private "updating" flag, read by reflection, tells
 * whether a check is still running. Tests that replace version.json remove their context in
 * finally, so others get the default answer describing target/tv-colombo.apk as version 2.
 */
package br.com.raltarix.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Passing this URL to shouldOverrideUrlLoading is what starts a check in every test.
     */
    private static final String CHECK = "https://media-portal.example/app/check-update";

    private static void check(Harness app) {
        // Fed as a navigation and followed by an idle, so the next assertion sees whatever the
        // check posted.
        app.client.shouldOverrideUrlLoading(app.web, CHECK);
        Harness.idle();
    }

    /** Waits until the worker has reported back. */
    private static void settle(Harness app) throws Exception {
        // At most 500 rounds of 20 ms, about ten seconds; it stops early once updating is false
        // and does not fail on timeout, leaving that to the caller's assertions.
        for (int i = 0; i < 500 && (boolean) ReflectionHelpers.getField(app.activity, "updating"); i++) {
            Thread.sleep(20);
            Harness.idle();
        }
    }

    /** The portal answers version.json with this status and body until the test ends. */
    private static void version(int status, String json) {
        // removeContext throws IllegalArgumentException when nothing is registered at that path,
        // so the same call can both replace and create the answer.
        try {
            StandIns.portal.removeContext("/app/version.json");
        } catch (IllegalArgumentException none) {
            // the first answer of the test
        }
        // This exact path outranks the portal's "/" context, since HttpServer picks the longest
        // matching prefix.
        StandIns.portal.createContext("/app/version.json", exchange ->
                StandIns.answer(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aNewerBuildIsOfferedAndTheSameBuildIsUpToDate() throws Exception {
        Harness app = new Harness(false);
        check(app);
        // A progress dialog is the first thing shown while the request runs.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        AlertDialog prompt = Harness.await("Atualização disponível");
        assertEquals("Atualizar agora", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Agora não", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // While the prompt shows, another check does nothing.
        check(app);
        // Still one dialog: the second check added nothing beside the prompt.
        assertEquals(1, Harness.shownDialogs());
        Harness.click(prompt, AlertDialog.BUTTON_NEGATIVE);

        // With the installed versionCode raised to 2, the default answer offers the same build, so
        // the up-to-date notice appears instead of the prompt.
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo(app.activity.getPackageName()).versionCode = 2;
        check(app);
        Harness.await("Aplicativo atualizado");
    }

    @Test
    public void invalidOrFailedAnswersFailVisiblyAndStayQuietOtherwise() throws Exception {
        Harness app = new Harness(false);
        // 64 hex characters, the length of a SHA-256 digest written as hex.
        String hash = "\"" + "a".repeat(64) + "\"";
        // Each body breaks one rule: versionCode 0, a blank name, a 41-character name, a non-hex
        // digest, or a body over 16384 bytes. Each must end in the failure dialog.
        String[] bodies = {
                "{\"versionCode\":0,\"versionName\":\"1.1\",\"sha256\":" + hash + "}",
                "{\"versionCode\":2,\"versionName\":\" \",\"sha256\":" + hash + "}",
                "{\"versionCode\":2,\"versionName\":\"" + "x".repeat(41) + "\",\"sha256\":" + hash + "}",
                "{\"versionCode\":2,\"versionName\":\"1.1\",\"sha256\":\"" + "g".repeat(64) + "\"}",
                "{\"versionCode\":2,\"versionName\":\"1.1\",\"sha256\":" + hash + ",\"pad\":\"" + " ".repeat(16384) + "\"}"};
        try {
            for (String body : bodies) {
                version(200, body);
                check(app);
                Harness.click(Harness.await("Falha na consulta"), AlertDialog.BUTTON_POSITIVE);
            }
            // A 503 status must fail visibly whatever the body holds.
            version(503, "{}");
            check(app);
            Harness.click(Harness.await("Falha na consulta"), AlertDialog.BUTTON_POSITIVE);

            // Two checks at once make one request; a quiet one (at the splash's end) shows nothing.
            app.client.shouldOverrideUrlLoading(app.web, CHECK);
            app.client.shouldOverrideUrlLoading(app.web, CHECK);
            // Only the first check's progress dialog is showing.
            assertEquals(1, Harness.shownDialogs());
            settle(app);
            Harness.click(Harness.await("Falha na consulta"), AlertDialog.BUTTON_POSITIVE);
            // Idling 4000 ms ends the splash, whose quiet check is then running; after it settles,
            // the 503 answer leaves no dialog.
            Harness.idleFor(4000);
            assertNull(app.splash());
            assertTrue((boolean) ReflectionHelpers.getField(app.activity, "updating"));
            settle(app);
            assertEquals(0, Harness.shownDialogs());
        } finally {
            // Restores the portal's default answer for the other tests.
            StandIns.portal.removeContext("/app/version.json");
        }
    }

    @Test
    public void theDownloadIsCheckedAndInstalledOnceAllowed() throws Exception {
        Harness app = new Harness(false).ready();
        PackageManager pm = app.activity.getPackageManager();
        // The cache file the download is compared against and whose parsed info the shadow
        // supplies.
        File apk = new File(app.activity.getCacheDir(), "tv-colombo-update.apk");
        // The installer's parser, as the host: what it reads from the downloaded file.
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), pm.getPackageArchiveInfo(StandIns.APK.toAbsolutePath().toString(), 0));
        check(app);
        Harness.click(Harness.await("Atualização disponível"), AlertDialog.BUTTON_POSITIVE);
        // The permission dialog appears because installs from this app are not allowed until
        // setCanRequestPackageInstalls below.
        Harness.click(Harness.await("Permitir atualização"), AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(Files.readAllBytes(StandIns.APK), Files.readAllBytes(apk.toPath()));
        ShadowActivity.IntentForResult settings = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The install step resumes only on a result carrying this request code.
        assertEquals(42, settings.requestCode);
        // Back from settings, no quiet check starts.
        app.controller.pause().resume();
        // The pause and resume after returning from settings must leave updating false.
        assertFalse((boolean) ReflectionHelpers.getField(app.activity, "updating"));

        // Granted before the result is delivered, so the activity goes on to install rather than
        // asking again.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        shadowOf(app.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's provider with a read grant, not the
        // cache file path.
        assertEquals("content://br.com.raltarix.tv.updates/tv-colombo.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aWrongHashOrPackageDeletesTheDownload() throws Exception {
        Harness app = new Harness(false);
        PackageManager pm = app.activity.getPackageManager();
        File apk = new File(app.activity.getCacheDir(), "tv-colombo-update.apk");
        PackageInfo other = pm.getPackageArchiveInfo(StandIns.APK.toAbsolutePath().toString(), 0);
        // The digest still matches, so only the package-name check can reject this download.
        other.packageName = "com.example.other";
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), other);
        check(app);
        Harness.click(Harness.await("Atualização disponível"), AlertDialog.BUTTON_POSITIVE);
        Harness.click(Harness.await("Atualização não instalada"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(apk.exists());
        try {
            // The digest now differs from the served file's, so the hash check must delete it.
            version(200, "{\"versionCode\":2,\"versionName\":\"1.1\",\"sha256\":\"" + "0".repeat(64) + "\"}");
            check(app);
            Harness.click(Harness.await("Atualização disponível"), AlertDialog.BUTTON_POSITIVE);
            Harness.click(Harness.await("Atualização não instalada"), AlertDialog.BUTTON_POSITIVE);
            assertFalse(apk.exists());
        } finally {
            StandIns.portal.removeContext("/app/version.json");
        }
    }
}
