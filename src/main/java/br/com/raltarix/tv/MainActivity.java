/*
 * Hosts a full-screen WebView that loads one HTTPS portal, keeps main-frame navigation on that
 * host and links the page to native features. A startup splash covers the WebView until the page
 * sets its catalog flag or four seconds pass. A normal end of the splash releases the page and
 * starts a quiet update check if the activity is in the foreground. An update check reads a
 * version JSON and asks the user; the download goes to the cache directory and must pass SHA-256,
 * package name, version and signature checks before the system installer gets it. Remote keys,
 * back presses and lifecycle changes become calls to optional page hooks such as tvNav, tvBack and
 * zvnSetForeground.
 */
package br.com.raltarix.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

    /**
     * Base of every update request built by connection(). The allowed() check in the WebViewClient
     * compares the host as a separate literal, so both places must change together.
     */
    private static final String ORIGIN = "https://media-portal.example";

    /**
     * Loaded in onCreate and again on retry after a main-frame error. Its path /app/tv matches the
     * main-frame intercept; getPath ignores the query, so the parameters do not prevent that
     * match.
     */
    private static final String HOME =
            ORIGIN + "/app/tv?nativeStartup=1&ui=5130";

    /**
     * Appended to the script injected in onPageFinished only when tv is true, so page styles can
     * depend on the android-tv class.
     */
    private static final String TV_JS =
            "document.documentElement.classList.add(\"android-tv\")";

    // Immersive fullscreen flags used on TV devices and while a custom view is shown
    private static final int TV_VISIBILITY =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    /**
     * Set to null in onDestroy, which is why async callbacks and lifecycle methods check web !=
     * null before using it.
     */
    private WebView web;
    /**
     * Thin horizontal bar stacked above the WebView in root. onProgressChanged shows or hides it
     * and onPageFinished or a main-frame error hides it.
     */
    private ProgressBar progress;
    /**
     * Holds the WebView, splash, progress bar and any fullscreen custom view, stacked in the order
     * they are added.
     */
    private FrameLayout root;

    /**
     * View from onShowCustomView while page content is fullscreen. A non-null value means
     * fullscreen is active, and closeFull, onBackPressed and dispatchKeyEvent all test it.
     */
    private View custom;

    /**
     * Must receive onCustomViewHidden when fullscreen ends. closeFull calls it once and then
     * clears it.
     */
    private

    WebChromeClient.CustomViewCallback callback;

    /**
     * Set once in onCreate. It selects immersive mode, TV_JS injection and remote-key forwarding.
     */
    private
    boolean tv;
    /**
     * Blocks an overlapping check or download. It is set on the UI thread before a worker starts
     * and cleared only in the worker's runOnUiThread callbacks.
     */
    private
    boolean updating = false;
    /**
     * True between onResume and onPause. Update prompts and messages are dropped when it is false,
     * and its value is passed to the page in onPageFinished.
     */
    private
    boolean foreground = false;
    /**
     * Set just before leaving for settings or the installer, so the onResume on return does not
     * start another quiet check. Cleared again if that launch fails.
     */
    private
    boolean skipNextAutoCheck = false;
    /**
     * Set by onPageFinished for an allowed URL and reset by showStartup. pollStartup asks the page
     * about its catalog only after this is true.
     */
    private
    boolean pageReady = false;
    /**
     * Taken from uptimeMillis, so changes to the wall clock do not stretch or shorten the
     * four-second splash limit.
     */
    private
    long splashStart;
    /**
     * Non-null while the startup overlay is shown. During that time keys are consumed, back
     * finishes the activity, the progress bar stays hidden and onResume skips its auto check.
     */
    private
    StartupView splash;
    /**
     * Carries the poll ticks on the main thread. Its queue is cleared whenever the splash is
     * replaced or removed and on destroy, so a stale poll never runs against a new splash.
     */
    private final Handler startupHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only after a download passes every check. installUpdate reads it, and onActivityResult
     * retries with it once install permission is granted.
     */
    private File pendingApk;

    /**
     * Cleared by its own dismiss listener. While it is showing, checkUpdate returns early and
     * dispatchKeyEvent lets keys reach the dialog.
     */
    private AlertDialog updatePrompt;
    /**
     * Cleared by its dismiss listener. While it is showing, showExitPrompt will not stack a second
     * one and keys are not forwarded to the page.
     */
    private AlertDialog exitPrompt;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Keeps the display on for the whole life of the activity, not only during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Decided once at creation and not updated if the UI mode changes later.
        tv = ((UiModeManager)
                getSystemService(UI_MODE_SERVICE))
                .getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        root = new FrameLayout(this);

        // Root and WebView share the same dark color, so the area looks uniform before the page
        // paints.
        root.setBackgroundColor(Color.rgb(10, 23, 41));

        web = new WebView(this);

        web.setBackgroundColor(Color.rgb(10, 23, 41));

        root.addView(
                web,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        // Called before the progress bar is added, so at creation the splash sits above the
        // WebView and below the bar.
        showStartup();

        progress = new ProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleHorizontal
        );

        // The height 8 is in raw pixels, not density-independent units.
        root.addView(
                progress,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        8
                )
        );

        setContentView(root);

        WebSettings settings = web.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);

        // Lets page scripts start media without a touch, for example after a key forwarded through
        // tvNav.
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setAllowFileAccess(false);

        settings.setAllowContentAccess(false);

        // A page loaded over HTTPS cannot pull in plain-HTTP subresources.
        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW
        );

        settings.setSupportZoom(false);

        settings.setUseWideViewPort(true);

        settings.setLoadWithOverviewMode(true);

        web.setWebViewClient(new WebViewClient() {

            // Only HTTPS on the app's own host and default port is trusted
            private boolean allowed(Uri uri) {
                return "https".equals(uri.getScheme()) &&
                        "media-portal.example".equalsIgnoreCase(uri.getHost()) &&
                        (
                                uri.getPort() == -1 ||
                                        uri.getPort() == 443
                        );
            }

            // Checks run in a fixed order and the first match answers. Anything unmatched returns
            // super's result, which lets the WebView fetch normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
            ) {
                Uri uri = request.getUrl();
                String path = uri.getPath();
                // Requests under these two path prefixes on the allowed host go to WestMedia.fetch
                // whatever their method, and its result is returned unchanged.
                if (allowed(uri) && path != null &&
                        (path.startsWith("/zvn-west/") || path.startsWith("/zvn-algar/")))
                    return WestMedia.fetch(MainActivity.this, request);

                // Serve the bundled page and player script instead of the remote copies
                if (allowed(uri) && "GET".equals(request.getMethod())) {
                    // If an asset cannot be opened, the exception is swallowed and the request
                    // continues to the later checks and then the network.
                    try {
                        // Only main-frame loads are replaced. A subresource or iframe request for
                        // /app/tv still goes to the network.
                        if (request.isForMainFrame() && "/app/tv".equals(uri.getPath()))
                            return new WebResourceResponse(
                                    "text/html", "UTF-8",
                                    getAssets().open("tv-fallback.html"));

                        // hls.js is answered from assets for any frame, not just the main one.
                        if ("/hls.js".equals(uri.getPath()))
                            return new WebResourceResponse("application/javascript", "UTF-8",
                                    getAssets().open("hls.js"));
                    } catch (IOException ignored) {
                    }
                }

                // Both background names get the same raw drawable, with no encoding given.
                if (allowed(uri) && "GET".equals(request.getMethod()) &&
                        ("/player-bg.webp".equals(uri.getPath()) || "/player-bg-4k.webp".equals(uri.getPath())))
                    return new WebResourceResponse("image/webp", null,
                            getResources().openRawResource(R.drawable.player_bg));

                return super.shouldInterceptRequest(view, request);
            }

            // Returning true cancels the navigation. Exit, broadcaster links and update checks are
            // handled natively, and main-frame loads to other hosts are dropped. Subframe
            // navigations are never blocked here.
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request
            ) {
                if (
                        request.isForMainFrame() &&
                                allowed(request.getUrl()) &&
                                "/app/exit".equals(request.getUrl().getPath())
                ) {
                    showExitPrompt();
                    return true;
                }

                // openOfficial returns true for every path under /app/oficial/, even unknown ids,
                // so all of them are consumed here.
                if (
                        request.isForMainFrame() &&
                                allowed(request.getUrl()) &&
                                openOfficial(request.getUrl())
                ) return true;

                if (
                        request.isForMainFrame() &&
                                allowed(request.getUrl()) &&
                                "/app/check-update".equals(request.getUrl().getPath())
                ) {
                    checkUpdate();
                    return true;
                }

                // An off-host main-frame navigation is dropped without a message. Allowed paths
                // not matched above load normally.
                return request.isForMainFrame() && !allowed(request.getUrl());
            }

            // This older String overload carries no frame information. The same checks therefore
            // apply to every navigation, and any off-host URL is blocked.
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    String urlText
            ) {
                Uri uri = Uri.parse(urlText);

                if (allowed(uri) && "/app/exit".equals(uri.getPath())) {
                    showExitPrompt();
                    return true;
                }

                if (allowed(uri) && openOfficial(uri)) return true;

                if (allowed(uri) && "/app/check-update".equals(uri.getPath())) {
                    checkUpdate();
                    return true;
                }

                return !allowed(uri);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden for any finished URL. The script and the splash handling below run only
                // for allowed URLs.
                progress.setVisibility(View.GONE);
                Uri uri = Uri.parse(url);
                if (allowed(uri)) {
                    // JSONObject.quote turns the version name into a valid JS string literal, so
                    // versionName 1.2 becomes window.zvnVersion="1.2". When tv is false the empty
                    // TV_JS leaves a harmless extra semicolon. The current foreground value is
                    // passed so the page starts in the correct state.
                    web.evaluateJavascript(
                            new StringBuilder()
                                    .append("window.zvnNativeExit=true;")
                                    .append("window.zvnVersion=")
                                    .append(JSONObject.quote(installedName()))
                                    .append(";")
                                    .append(tv ? TV_JS : "")
                                    .append(";if(window.zvnSetForeground)window.zvnSetForeground(")
                                    .append(foreground)
                                    .append(");")
                                    .toString(),
                            null
                    );
                    // Setting pageReady lets pollStartup start querying the catalog flag. If the
                    // splash is already gone, as on a later navigation, the release hook is called
                    // directly.
                    pageReady = true;
                    if (splash != null) splash.setMessage("Preparando o guia de canais...");
                    else releaseStartup();
                }
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                // Only main-frame failures are reported; failed subresources are ignored.
                // finishStartup(false) removes the splash without releasing the page or checking
                // for updates.
                if (request.isForMainFrame()) {
                    progress.setVisibility(View.GONE);
                    finishStartup(false);

                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Sem conexão")
                            .setMessage("Não foi possível abrir a ZVN Colombo TV. Verifique sua internet.")
                            .setPositiveButton("Tentar novamente", (d, i) -> {
                                // Retry rebuilds the splash and restarts the poll chain before
                                // reloading the start URL.
                                showStartup();
                                web.loadUrl(HOME);
                            })
                            .setNegativeButton("Fechar", (d, i) -> finish())
                            .show();
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                // The bar hides at 100 percent and whenever a splash exists, so it never shows
                // over the startup overlay.
                progress.setProgress(value);
                progress.setVisibility(
                        value == 100 || splash != null ? View.GONE : View.VISIBLE
                );
            }

            @Override
            public void onShowCustomView(
                    View view,
                    CustomViewCallback cb
            ) {
                // A second custom view that arrives while one is active is refused at once through
                // its own callback.
                if (custom != null) {
                    cb.onCustomViewHidden();
                    return;
                }

                custom = view;
                callback = cb;

                // The WebView is hidden so only the custom view is visible.
                web.setVisibility(View.GONE);

                root.addView(
                        view,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        )
                );

                getWindow().getDecorView().setSystemUiVisibility(TV_VISIBILITY);
            }

            @Override
            public void onHideCustomView() {
                closeFull();
            }

            @Override
            public void onPermissionRequest(
                    PermissionRequest request
            ) {
                // Every web permission request, such as camera or microphone, is refused.
                request.deny();
            }
        });

        // The WebView is given focus so D-pad keys not handled in dispatchKeyEvent reach the page.
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.requestFocus();
        // Immersive mode is applied only on TV at start. closeFull applies it again after
        // fullscreen ends.
        if (tv) getWindow().getDecorView().setSystemUiVisibility(TV_VISIBILITY);
        web.loadUrl(HOME);
    }

    /**
     * Used at creation and on retry. Any previous splash and pending polls are removed first so
     * only one poll chain exists, and the first tick runs after 250 ms.
     */
    private void showStartup() {
        startupHandler.removeCallbacksAndMessages(null);
        if (splash != null) {
            splash.stop();
            root.removeView(splash);
        }
        pageReady = false;
        splashStart = SystemClock.uptimeMillis();
        splash = new StartupView(this);
        root.addView(splash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        startupHandler.postDelayed(this::pollStartup, 250);
    }

    // Keeps the splash until the page reports its catalog ready or 4 seconds pass
    private void pollStartup() {
        if (splash == null || isFinishing() || isDestroyed()) return;
        // For example, if the page finishes at 1200 ms and the flag is true on the next check, the
        // splash ends then. Otherwise ticks repeat every 250 ms until elapsed reaches 4000 and the
        // splash ends anyway.
        long elapsed = SystemClock.uptimeMillis() - splashStart;
        if (elapsed >= 4000) {
            finishStartup(true);
            return;
        }
        if (pageReady) {
            // Once the page is ready, onCatalogChecked schedules the next tick after the async
            // result arrives, so at most one evaluation is pending.
            web.evaluateJavascript("window.zvnCatalogReady===true", this::onCatalogChecked);
        } else {
            startupHandler.postDelayed(this::pollStartup, 250);
        }
    }

    /**
     * The result arrives JSON-encoded, so a boolean true comes as the string "true". Any other
     * value, including "false" or "null", schedules another tick. The guard drops results that
     * arrive after the splash is gone.
     */
    private void onCatalogChecked(String value) {
        if (splash == null || isFinishing() || isDestroyed()) return;
        if ("true".equals(value)) finishStartup(true);
        else startupHandler.postDelayed(this::pollStartup, 250);
    }

    /**
     * Calls the page's optional release hook. It runs when the splash ends normally or when an
     * allowed page finishes after the splash is gone.
     */
    private void releaseStartup() {
        if (web != null) web.evaluateJavascript("if(window.zvnReleaseStartup)window.zvnReleaseStartup();", null);
    }

    /**
     * A catalog-ready or timeout ending passes true: the page is released and, if in the
     * foreground, a quiet update check starts. The error path passes false and does neither.
     */
    private void finishStartup(boolean checkUpdate) {
        startupHandler.removeCallbacksAndMessages(null);
        if (splash != null) {
            splash.stop();
            root.removeView(splash);
            splash = null;
        }
        if (checkUpdate) {
            releaseStartup();
            if (foreground) checkUpdate(true);
        }
    }

    /**
     * Throws if the package info cannot be read. It runs on the update worker thread, so that
     * failure goes to the worker's catch block.
     */
    private int installedVersion() throws Exception {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    }

    /**
     * Returns "?" on failure, so the injected script and dialogs always get a non-null string.
     */
    private String installedName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "?";
        }
    }

    /**
     * Skipped while the activity is finishing, so no dialog opens on a closing window.
     */
    private void alert(String title, String message) {
        if (!isFinishing())
            new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                    .setPositiveButton("OK", null).show();
    }

    /**
     * Uses the longer, non-quiet timeouts.
     */
    private HttpURLConnection connection(String path) throws Exception {
        return connection(path, false);
    }

    /**
     * getResponseCode sends the request, so this blocks on the network and must run off the main
     * thread. Redirects are not followed, so a 3xx counts as failure like any other non-200. Quiet
     * mode uses 5 s to connect and 6 s to read, instead of 10 s and 20 s.
     */
    private HttpURLConnection connection(String path, boolean quietCheck) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(quietCheck ? 5000 : 10000);
        connection.setReadTimeout(quietCheck ? 6000 : 20000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Servidor indisponível");
        }
        return connection;
    }

    private void checkUpdate() {
        checkUpdate(false);
    }

    /**
     * Returns early if a check or download is running, the activity is closing, or a prompt is
     * already open. Quiet mode shows no progress dialog, uses shorter timeouts and stays silent
     * when already up to date or on failure.
     */
    private void checkUpdate(boolean quiet) {
        if (updating || isFinishing() || isDestroyed() || updatePrompt != null && updatePrompt.isShowing())
            return;

        // Set on the UI thread before the worker starts, so a second call made before the worker
        // runs is refused.
        updating = true;

        ProgressDialog wait = quiet ? null : new ProgressDialog(this);
        if (wait != null) {
            wait.setMessage("Consultando versão no servidor…");
            wait.setCancelable(false);
            wait.show();
        }

        new Thread(() -> {
            try {
                HttpURLConnection connection = connection("/app/version.json", quiet);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                try (InputStream input = connection.getInputStream()) {
                    byte[] chunk = new byte[4096];
                    int read;

                    while ((read = input.read(chunk)) != -1) {
                        bytes.write(chunk, 0, read);
                        // The body may not exceed 16384 bytes. With full 4096-byte reads, the
                        // fifth read brings the total to 20480 and aborts.
                        if (bytes.size() > 16384)
                            throw new IOException("Resposta inválida");
                    }
                } finally {
                    connection.disconnect();
                }

                // A missing field or a field of the wrong type throws a JSONException, which the
                // outer catch handles like a network failure.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                int build = json.getInt("versionCode");
                String name = json.getString("versionName");
                String hash = json.getString("sha256");
                int current = installedVersion();

                // The metadata must have a positive build, a non-blank name of at most 40
                // characters and a sha256 of exactly 64 hex digits.
                if (build <= 0 || name.trim().isEmpty() || name.length() > 40 || !hash.matches("[a-fA-F0-9]{64}"))
                    throw new IOException("Metadados inválidos");

                runOnUiThread(() -> {
                    if (wait != null) wait.dismiss();
                    updating = false;
                    // A result that arrives after the app leaves the foreground is dropped
                    // silently, even for a non-quiet check.
                    if (isFinishing() || isDestroyed() || !foreground) return;
                    if (build <= current) {
                        if (!quiet) alert("Aplicativo atualizado",
                                "Versão instalada: " + installedName() +
                                        ". Você já está na versão mais recente.");
                        return;
                    }

                    // The prompt cannot be cancelled, so only its buttons close it. Focus goes to
                    // the update button so a remote's OK key accepts it. The validated hash is
                    // passed on for the download check.
                    updatePrompt = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.mascot_icon)
                            .setTitle("Atualização disponível")
                            .setMessage("ZVN Colombo TV " + name + " já está disponível.\n\n" +
                                    "Versão instalada: " + installedName() + "\n\n" +
                                    "Atualize para receber as melhorias. Seus favoritos e histórico serão mantidos.")
                            .setPositiveButton("Atualizar agora", (d, i) -> downloadUpdate(build, hash))
                            .setNegativeButton("Agora não", (d, i) -> {
                            })
                            .setCancelable(false)
                            .create();
                    updatePrompt.setOnDismissListener(d -> updatePrompt = null);
                    updatePrompt.show();
                    updatePrompt.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                });
            } catch (Exception failure) {
                // Every failure lands here: network, size, JSON, validation or reading the
                // installed version.
                runOnUiThread(() -> {
                    if (wait != null) wait.dismiss();
                    updating = false;
                    if (!quiet && foreground && !isFinishing() && !isDestroyed())
                        alert("Falha na consulta",
                                "Não foi possível consultar o servidor. Tente novamente.");
                });
            }
        }).start();
    }

    /**
     * Reached from the prompt button after checkUpdate has cleared updating. The flag then blocks
     * another check or download until this one reports back.
     */
    private void downloadUpdate(int build, String hash) {
        if (updating) return;
        updating = true;

        ProgressDialog wait = new ProgressDialog(this);
        wait.setMessage("Baixando atualização…");
        wait.setCancelable(false);
        wait.show();

        new Thread(() -> {
            // Uses a fixed name, so each download overwrites the last. The installer intent later
            // names tv-colombo.apk under an authority built from the package name.
            File apk = new File(getCacheDir(), "tv-colombo-update.apk");

            try {
                HttpURLConnection connection = connection("/app/tv-colombo.apk");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(apk)) {

                    byte[] chunk = new byte[16384];
                    long total = 0;
                    int read;

                    while ((read = input.read(chunk)) != -1) {
                        total += read;
                        // The cap is 52,428,800 bytes. It is checked before writing, so the chunk
                        // that crosses the limit is never hashed or written.
                        if (total > 50L * 1024L * 1024L)
                            throw new IOException("APK grande demais");

                        // Hashing and writing happen in one pass, so the digest covers exactly the
                        // bytes written to the file.
                        digest.update(chunk, 0, read);
                        output.write(chunk, 0, read);
                    }
                } finally {
                    connection.disconnect();
                }

                StringBuilder built = new StringBuilder();

                // item & 255 maps a signed byte to 0..255, so byte -1 becomes "ff". The 32 digest
                // bytes give 64 characters, which are compared to the JSON hash ignoring case.
                for (byte item : digest.digest())
                    built.append(String.format(Locale.US, "%02x", item & 255));

                if (!built.toString().equalsIgnoreCase(hash))
                    throw new IOException("Integridade inválida");

                PackageManager manager = getPackageManager();

                // Reads the package name, version and signatures straight from the downloaded
                // file, to compare with the installed app.
                PackageInfo download =
                        manager.getPackageArchiveInfo(
                                apk.getAbsolutePath(),
                                PackageManager.GET_SIGNATURES
                        );

                PackageInfo installed =
                        manager.getPackageInfo(
                                getPackageName(),
                                PackageManager.GET_SIGNATURES
                        );

                // The downloaded APK must be a newer build of this package signed with the same key
                if (download == null ||
                        !getPackageName().equals(download.packageName) ||
                        download.versionCode != build ||
                        build <= installed.versionCode ||
                        !Arrays.equals(
                                download.signatures,
                                installed.signatures
                        ))
                    throw new IOException("APK ou assinatura incompatível");

                // Only a fully checked file becomes pendingApk.
                runOnUiThread(() -> {
                    wait.dismiss();
                    updating = false;
                    pendingApk = apk;
                    installUpdate();
                });
            } catch (Exception failure) {
                // Any failure deletes the file, so no partial or unchecked APK is left in the
                // cache.
                apk.delete();

                runOnUiThread(() -> {
                    wait.dismiss();
                    updating = false;
                    alert(
                            "Atualização não instalada",
                            "Falha no download ou na validação do APK. Nenhuma alteração foi realizada."
                    );
                });
            }
        }).start();
    }

    /**
     * Returns silently when no checked file exists. On Android 8 and later, if this app may not
     * install packages, it sends the user to settings with request code 42 and stops;
     * onActivityResult resumes the install.
     */
    private void installUpdate() {
        if (pendingApk == null || !pendingApk.isFile()) return;

        if (
                android.os.Build.VERSION.SDK_INT >=
                        android.os.Build.VERSION_CODES.O &&
                        !getPackageManager().canRequestPackageInstalls()
        ) {
            new AlertDialog.Builder(this)
                    .setTitle("Permitir atualização")
                    .setMessage("Autorize a ZVN Colombo TV a instalar atualizações. Depois volte e confirme a instalação.")
                    .setPositiveButton(
                            "Abrir configurações",
                            (d, i) -> {
                                try {
                                    // Set before leaving so the return to this activity skips the
                                    // auto check. Cleared if the settings screen cannot be opened.
                                    skipNextAutoCheck = true;
                                    startActivityForResult(
                                            new Intent(
                                                    Settings
                                                            .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                    Uri.parse(
                                                            "package:" +
                                                                    getPackageName()
                                                    )
                                            ),
                                            42
                                    );
                                } catch (
                                        Exception ignored
                                ) {
                                    skipNextAutoCheck =
                                            false;

                                    alert(
                                            "Permissão necessária",
                                            "Autorize a instalação nas configurações do Android."
                                    );
                                }
                            }
                    )
                    .setNegativeButton("Cancelar", null)
                    .show();

            return;
        }

        try {
            Intent install =
                    new Intent(
                            Intent.ACTION_VIEW
                    );

            // The package-archive MIME type and the read grant let the system installer open the
            // content URI.
            install.setDataAndType(
                    Uri.parse(
                            "content://" +
                                    getPackageName() +
                                    ".updates/tv-colombo.apk"
                    ),
                    "application/vnd.android.package-archive"
            );

            install.addFlags(
                    Intent
                            .FLAG_GRANT_READ_URI_PERMISSION
            );

            // Set before the installer takes over, so coming back to the app does not start a new
            // check.
            skipNextAutoCheck = true;

            startActivity(install);
        } catch (
                Exception ignored
        ) {
            skipNextAutoCheck =
                    false;

            alert(
                    "Instalação indisponível",
                    "O dispositivo não ofereceu um instalador de APK."
            );
        }
    }

    @Override
    protected void onActivityResult(
            int request,
            int result,
            Intent data
    ) {
        super.onActivityResult(
                request,
                result,
                data
        );

        // Only request 42, and only if permission is now granted, retries the install. Otherwise
        // pendingApk stays for a later attempt.
        if (
                request == 42 &&
                        android.os.Build.VERSION.SDK_INT >=
                                android.os.Build.VERSION_CODES.O &&
                        getPackageManager().canRequestPackageInstalls()
        ) {
            installUpdate();
        }
    }

    /**
     * Returns false for paths outside /app/oficial/, so the caller's other checks run, and true
     * for everything inside it. The id must match exactly and with case: /app/oficial/sbt matches,
     * but /app/oficial/SBT or /app/oficial/sbt/ fall to the default.
     */
    private boolean openOfficial(Uri uri) {
        String path = uri.getPath();
        if (path == null || !path.startsWith("/app/oficial/")) return false;
        String id = path.substring("/app/oficial/".length());
        String destination;
        switch (id) {
            case "globo":
                destination = "https://globoplay.globo.com/agora-na-tv/";
                break;
            case "sbt":
                destination = "https://sbt.com.br/ao-vivo";
                break;
            case "record":
                destination = "https://descubra.recordplus.com/";
                break;
            case "band":
                destination = "https://www.band.com.br/ao-vivo";
                break;
            case "redetv":
                destination = "https://www.redetv.uol.com.br/aovivo/";
                break;
            case "cultura":
                destination = "https://cultura.uol.com.br/aovivo/";
                break;
            case "cnn":
                destination = "https://www.cnnbrasil.com.br/ao-vivo/";
                break;
            case "cazetv":
                destination = "https://www.youtube.com/@CazeTV";
                break;
            case "futura":
                destination = "https://futura.frm.org.br/como-assistir";
                break;
            case "tvbrasil":
                destination = "https://tvbrasil.ebc.com.br/";
                break;
            case "senado":
                destination = "https://www12.senado.leg.br/tv";
                break;
            case "camara":
                destination = "https://www.camara.leg.br/tv/aovivo";
                break;
            default:
                destination = null;
        }
        // An unknown id shows a message and still consumes the navigation.
        if (destination == null) {
            alert("Emissora", "Endereço não cadastrado.");
            return true;
        }
        Uri target = Uri.parse(destination);
        // The user must confirm before the URL goes out through ACTION_VIEW. If no app can handle
        // it, the failure becomes an alert.
        new AlertDialog.Builder(this)
                .setTitle("Abrir emissora oficial")
                .setMessage("Você será direcionado à plataforma da emissora. Ela pode exigir login ou localização.")
                .setPositiveButton("Abrir", (d, i) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (Exception ignored) {
                        alert("Aplicativo externo indisponível", "Abra a emissora em outro dispositivo.");
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
        return true;
    }

    /**
     * Does nothing when not fullscreen, so onHideCustomView and onDestroy can call it without
     * checking. It removes the view and shows the WebView again before notifying the callback,
     * then restores the system UI and focus.
     */
    private void closeFull() {
        if (custom == null) {
            return;
        }

        root.removeView(
                custom
        );

        custom = null;

        web.setVisibility(
                View.VISIBLE
        );

        if (
                callback != null
        ) {
            callback
                    .onCustomViewHidden();
        }

        callback = null;

        // On TV the immersive flags come back; other devices get the normal system bars.
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        tv
                                ? TV_VISIBILITY
                                : View.SYSTEM_UI_FLAG_VISIBLE
                );

        web.requestFocus();
    }

    private void showExitPrompt() {
        // Only one exit prompt is shown at a time, and none while the activity is closing.
        if (isFinishing() || isDestroyed() || exitPrompt != null && exitPrompt.isShowing()) return;

        exitPrompt = new AlertDialog.Builder(this)
                .setIcon(R.drawable.mascot_icon)
                .setTitle("Sair da ZVN Colombo TV?")
                .setMessage("A reprodução será encerrada e você voltará à tela inicial do aparelho.")
                .setPositiveButton("Sair", (d, i) -> {
                    // Clears foreground and tells the page before finishing, pausing the first
                    // video element, so playback stops before the activity goes away.
                    foreground = false;
                    if (web != null) {
                        web.evaluateJavascript(
                                "if(window.zvnSetForeground)window.zvnSetForeground(false);document.querySelector('video')?.pause();",
                                null
                        );
                    }
                    finish();
                })
                .setNegativeButton("Continuar", null)
                .create();

        // Clears the field and gives focus back to the WebView, unless the activity is finishing.
        exitPrompt.setOnDismissListener(dialog -> {
            exitPrompt = null;
            if (web != null && !isFinishing())
                web.requestFocus();
        });

        exitPrompt.show();
        // Focus starts on Continue, so an accidental OK press does not exit.
        exitPrompt.getButton(AlertDialog.BUTTON_NEGATIVE)
                .requestFocus();
    }

    @Override
    public void onBackPressed() {
        // The order is splash first, then fullscreen view, then the page.
        if (splash != null) {
            finish();
        } else if (
                custom != null
        ) {
            closeFull();
        } else {
            // The page reports whether it handled back. If tvBack is missing, the expression gives
            // false, which arrives as "false" and opens the exit prompt.
            web.evaluateJavascript(
                    "window.tvBack?window.tvBack():false",
                    value -> {
                        if (
                                !"true".equals(value)
                        ) {
                            showExitPrompt();
                        }
                    }
            );
        }
    }

    // Forwards remote-control keys to the page's tvNav handler on TV devices
    @Override
    public boolean dispatchKeyEvent(
            KeyEvent event
    ) {
        // While the splash exists, every key event, down and up, is consumed and reaches neither
        // the activity nor the WebView.
        if (splash != null) return true;
        // Keys are forwarded only on TV, with no fullscreen view and no prompt showing, so open
        // dialogs receive keys normally.
        if (
                tv &&
                        custom == null &&
                        web != null &&
                        (updatePrompt == null || !updatePrompt.isShowing()) &&
                        (exitPrompt == null || !exitPrompt.isShowing())
        ) {
            int code = event.getKeyCode();
            String action = null;

            if (
                    code >= KeyEvent.KEYCODE_0 &&
                            code <= KeyEvent.KEYCODE_9
            ) {
                // Digits are mapped by their offset from KEYCODE_0, so KEYCODE_5 becomes "digit5".
                // None of the switch cases below are digit codes, so the mapping survives.
                action = "digit" +
                        (code - KeyEvent.KEYCODE_0);
            }

            switch (code) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    action = "up";
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    action = "down";
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    action = "left";
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    action = "right";
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    action = "ok";
                    break;
                case KeyEvent.KEYCODE_MENU:
                    action = "menu";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action = "toggle";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    action = "forward";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    action = "back";
                    break;
                case KeyEvent.KEYCODE_INFO:
                    action = "info";
                    break;
                case KeyEvent.KEYCODE_GUIDE:
                    action = "guide";
                    break;
                case KeyEvent.KEYCODE_PROG_RED:
                    action = "red";
                    break;
                case KeyEvent.KEYCODE_PROG_GREEN:
                    action = "green";
                    break;
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    action = "yellow";
                    break;
                case KeyEvent.KEYCODE_PROG_BLUE:
                    action = "blue";
                    break;
            }

            if (action != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    boolean direction =
                            code == KeyEvent.KEYCODE_DPAD_UP ||
                                    code == KeyEvent.KEYCODE_DPAD_DOWN ||
                                    code == KeyEvent.KEYCODE_DPAD_LEFT ||
                                    code == KeyEvent.KEYCODE_DPAD_RIGHT;
                    // Held keys repeat only for directions, so holding an arrow keeps moving while
                    // holding OK fires once. Key-up events for mapped keys call nothing.
                    if (
                            event.getRepeatCount() == 0 ||
                                    direction
                    ) {
                        // Action is always one of the fixed literals above, so the built script
                        // contains only known text.
                        web.evaluateJavascript(
                                "window.tvNav&&window.tvNav('" +
                                        action + "')", null);
                    }
                }
                // Both down and up events of mapped keys are consumed, so the WebView never sees
                // them.
                return true;
            }
        }

        // Unmapped keys, and every key on non-TV devices, follow normal dispatch.
        return super.dispatchKeyEvent(
                event
        );
    }

    @Override
    protected void onPause() {
        // Cleared before anything else, so a check result that arrives during the pause is
        // dropped.
        foreground = false;
        super.onPause();
        if (web != null) {
            // Tells the page it is hidden and pauses the first video element, before onPause stops
            // the WebView.
            web.evaluateJavascript("if(window.zvnSetForeground)window.zvnSetForeground(false);document.querySelector('video')?.pause()", null);
            web.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        if (web != null) {
            // The WebView resumes before the page hears it is in the foreground.
            web.onResume();
            web.evaluateJavascript("if(window.zvnSetForeground)window.zvnSetForeground(true);", null);
        }
        // Every resume starts a quiet check, except right after returning from settings or the
        // installer. It also skips while the splash is up, because finishStartup starts its own
        // check.
        if (skipNextAutoCheck) {
            skipNextAutoCheck = false;
        } else if (splash == null) {
            checkUpdate(true);
        }
    }

    @Override
    protected void onDestroy() {
        foreground = false;
        // Teardown order: stop polls, remove the splash, dismiss prompts so no window leaks, then
        // end fullscreen before destroying the WebView so the custom-view callback is still
        // notified.
        startupHandler.removeCallbacksAndMessages(null);
        if (splash != null) {
            splash.stop();
            root.removeView(splash);
            splash = null;
        }
        if (updatePrompt != null) {
            updatePrompt.dismiss();
            updatePrompt = null;
        }
        if (exitPrompt != null) {
            exitPrompt.dismiss();
            exitPrompt = null;
        }
        if (web != null) {
            closeFull();
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
