/*
 * Hosts the packing-station web app in a full-screen WebView and gives its pages printing and an
 * alert sound through two JavaScript bridges. On create it needs a saved site URL in the "pos_cfg"
 * preferences; without one it opens SettingsActivity and finishes. Each load asks the site's
 * app-info endpoint for the login URL on a background thread, falls back to a fixed login path,
 * then loads the result on the UI thread, and a generation counter discards results from
 * superseded loads. Resume and new intents reload only when the site changed or a reload is
 * forced; onDestroy releases the drivers and the alert player.
 */
package com.zalrania.packingstationprintapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Appended to the normalized site root to form the endpoint that fetchLoginUrl queries.
     */
    private static final String APP_INFO_PATH = "/wp-json/packing-station/v1/app-info";
    /**
     * reloadFromIntentOrSettings reads this extra once and then removes it, so later resumes fall
     * back to the saved preference.
     */
    public static final String EXTRA_BASE_URL = "com.zalrania.packingstationprintapp.BASE_URL";
    /**
     * Bound to the main looper so the alert's timed stop runs on the same thread that creates and
     * releases the player.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    WebView webView;
    PrinterManager printerManager;     // routes to correct hardware driver
    private SoundBridge soundBridge;
    /**
     * Normalized root of the site on screen; resume compares against it so an unchanged setting
     * does not reload the page.
     */
    private String loadedBaseUrl = "";
    /**
     * Bumped by every loadPackingStation call; a background lookup whose captured value no longer
     * matches is dropped, so only the latest load reaches the WebView.
     */
    private int loadGeneration = 0;
    /**
     * Reset at each load so onReceivedError shows at most one toast per load.
     */
    private boolean webLoadErrorShown = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Floating settings button — opens SettingsActivity
        View btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        // ── Require a saved site URL ─────────────────────────────────────
        SharedPreferences prefs = getSharedPreferences("pos_cfg", MODE_PRIVATE);
        String base = prefs.getString("base_url", null);

        // A blank or missing URL finishes the activity before webView is set, which is why the
        // later lifecycle methods check webView and the other fields for null.
        if (base == null || base.trim().isEmpty()) {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
            return;
        }

        // ── Set up WebView ───────────────────────────────────────────────
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page sound order alerts without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // ── Set up hardware printing ─────────────────────────────────────
        printerManager = new PrinterManager(this);
        // The bridges appear to the page as window.AndroidPrinter and window.AndroidSound, and
        // must be added before the first load to be visible to it.
        webView.addJavascriptInterface(new PrinterBridge(), "AndroidPrinter");
        soundBridge = new SoundBridge();
        webView.addJavascriptInterface(soundBridge, "AndroidSound");

        // ── Report main-frame load errors once per load ──────────────────
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are ignored; only a failed
                // top-level page is reported.
                if (request != null && !request.isForMainFrame()) return;
                if (webLoadErrorShown) return;
                webLoadErrorShown = true;
                Toast.makeText(MainActivity.this,
                        "Could not open this WordPress site URL. Check Settings and try again.",
                        Toast.LENGTH_LONG).show();
            }

            // Returning false keeps every navigation, including to other hosts, inside this
            // WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Load all paths normally — no URL blocking needed
                return false;
            }
        });

        loadPackingStation(base);
    }

    private String buildLoginUrl(String base) {
        return normalizeSiteUrl(base) + "/packing-station-login/";
    }

    /**
     * Normalizes and records the base on the UI thread, then does the HTTP lookup on a new thread,
     * because network calls are not allowed on the main thread.
     */
    private void loadPackingStation(String base) {
        loadedBaseUrl = normalizeSiteUrl(base);
        final int generation = ++loadGeneration;
        webLoadErrorShown = false;
        webView.stopLoading();
        Toast.makeText(this, "Connecting to Packing Station...", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            String loginUrl = null;
            String error = null;
            try {
                // Any failure (network, HTTP status, JSON, wrong plugin) only records a message;
                // the load still goes ahead with the fixed login path.
                loginUrl = fetchLoginUrl(loadedBaseUrl);
            } catch (Exception e) {
                error = e.getMessage();
            }
            if (loginUrl == null || loginUrl.trim().isEmpty()) {
                loginUrl = buildLoginUrl(loadedBaseUrl);
            }

            final String finalLoginUrl = loginUrl;
            final String finalError = error;
            runOnUiThread(() -> {
                // Drops the result when a newer load has started or the activity is finishing.
                if (generation != loadGeneration || isFinishing() || webView == null) return;
                // Only a warning: the fallback URL is still loaded, and onReceivedError reports it
                // if that page fails too.
                if (finalError != null) {
                    Toast.makeText(this,
                            "Could not confirm Packing Station at this URL. Check the WordPress site URL in Settings.",
                            Toast.LENGTH_LONG).show();
                }
                webView.loadUrl(finalLoginUrl);
            });
        }).start();
    }

    /**
     * Accepts the reply only when it names the expected plugin and carries a non-blank login_url;
     * every other outcome throws.
     */
    private String fetchLoginUrl(String base) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(buildAppInfoUrl(base));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Eight-second limits bound how long the background thread waits before falling back.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new Exception("App info endpoint returned " + code);
            }

            JSONObject json = new JSONObject(readStream(conn.getInputStream()));
            String plugin = json.optString("plugin", "");
            String loginUrl = json.optString("login_url", "");
            if (!"Packing Station for WooCommerce".equals(plugin) || loginUrl.trim().isEmpty()) {
                throw new Exception("Packing Station app info response was not valid");
            }
            return loginUrl;
        } finally {
            // Runs on both the return and the throw paths.
            if (conn != null) conn.disconnect();
        }
    }

    private String buildAppInfoUrl(String base) {
        return normalizeSiteUrl(base) + APP_INFO_PATH;
    }

    private String normalizeSiteUrl(String base) {
        String cleanBase = base.trim();
        if (!cleanBase.startsWith("http://") && !cleanBase.startsWith("https://")) {
            cleanBase = "https://" + cleanBase;
        }
        while (cleanBase.endsWith("/")) {
            cleanBase = cleanBase.substring(0, cleanBase.length() - 1);
        }
        if (cleanBase.endsWith("/packing-station-order-feed")) {
            cleanBase = cleanBase.substring(0, cleanBase.length() - "/packing-station-order-feed".length());
        } else if (cleanBase.endsWith("/packing-station-login")) {
            cleanBase = cleanBase.substring(0, cleanBase.length() - "/packing-station-login".length());
        }
        return cleanBase;
    }

    private String readStream(InputStream input) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the extra removed during this forced reload, the onResume that follows finds the
        // same base and does not load it a second time.
        setIntent(intent);
        reloadFromIntentOrSettings(intent, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (printerManager != null) {
            // Re-picks the driver on every resume so a driver choice changed in settings applies
            // on return.
            printerManager.refreshDriver();
        }
        reloadFromIntentOrSettings(getIntent(), false);
    }

    /**
     * Takes the base from the intent extra first, then from preferences, and reloads when forced
     * or when the normalized base differs from the one on screen; does nothing when no base is
     * stored.
     */
    private void reloadFromIntentOrSettings(Intent intent, boolean force) {
        if (webView == null) return;

        String newBase = null;
        if (intent != null && intent.hasExtra(EXTRA_BASE_URL)) {
            newBase = intent.getStringExtra(EXTRA_BASE_URL);
            intent.removeExtra(EXTRA_BASE_URL);
        }
        if (newBase == null || newBase.trim().isEmpty()) {
            SharedPreferences prefs = getSharedPreferences("pos_cfg", MODE_PRIVATE);
            newBase = prefs.getString("base_url", "");
        }
        String normalizedBase = newBase == null || newBase.trim().isEmpty() ? "" : normalizeSiteUrl(newBase);
        if (normalizedBase.isEmpty()) return;
        if (force || !normalizedBase.equals(loadedBaseUrl)) {
            loadPackingStation(normalizedBase);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // JS BRIDGE — window.AndroidPrinter.print(escJson)
    // ─────────────────────────────────────────────────────────────
    public class PrinterBridge {

        @JavascriptInterface
        public void print(String escJson) {
            // Runs on the WebView's JavaScript thread, not the UI thread; PrinterManager posts its
            // dialogs and toasts to the UI thread itself.
            printerManager.printOrder(escJson);
        }

        /**
         * Takes the same path as print: label or thermal output is chosen inside PrinterManager
         * from the device_mode preference, not by which method the page calls.
         */
        @JavascriptInterface
        public void printLabel(String escJson) {
            // Route to label mode automatically if device_mode=label
            printerManager.printOrder(escJson);
        }

        @JavascriptInterface
        public String getDeviceMode() {
            return getSharedPreferences("pos_cfg", MODE_PRIVATE)
                    .getString("device_mode", "kitchen");
        }

        @JavascriptInterface
        public boolean getAutoPrint() {
            return getSharedPreferences("pos_cfg", MODE_PRIVATE)
                    .getBoolean("auto_print_enabled", true);
        }
    }

    /**
     * Plays the bundled new-order clip, one at a time and for at most 4200 ms.
     */
    public class SoundBridge {
        private MediaPlayer alertPlayer;

        @JavascriptInterface
        public void ding() {
            // Read on each call, so turning the sound off in settings takes effect without
            // reloading the page.
            boolean enabled = getSharedPreferences("pos_cfg", MODE_PRIVATE)
                    .getBoolean("new_order_sound_enabled", true);
            if (!enabled) return;
            runOnUiThread(this::playNewOrderAlert);
        }

        private void playNewOrderAlert() {
            // Stopping the previous player first makes rapid dings restart the clip rather than
            // overlap.
            stopNewOrderAlert();
            alertPlayer = MediaPlayer.create(MainActivity.this, R.raw.new_order_alert);
            if (alertPlayer == null) return;
            // When the clip ends by itself the player is released here; the identity check keeps a
            // newer player from being cleared.
            alertPlayer.setOnCompletionListener(mp -> {
                mp.release();
                if (alertPlayer == mp) alertPlayer = null;
            });
            alertPlayer.start();
            final MediaPlayer startedPlayer = alertPlayer;
            // The captured reference makes this timed stop do nothing if the player already
            // finished or a newer ding replaced it.
            mainHandler.postDelayed(() -> {
                if (alertPlayer == startedPlayer) {
                    stopNewOrderAlert();
                }
            }, 4200L);
        }

        private void stopNewOrderAlert() {
            if (alertPlayer == null) return;
            try {
                if (alertPlayer.isPlaying()) {
                    alertPlayer.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            alertPlayer.release();
            alertPlayer = null;
        }

        /**
         * Safe to call from any thread, because it posts the stop to the UI thread.
         */
        public void release() {
            runOnUiThread(this::stopNewOrderAlert);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printerManager != null) printerManager.destroy();
        if (soundBridge != null) soundBridge.release();
    }
}
