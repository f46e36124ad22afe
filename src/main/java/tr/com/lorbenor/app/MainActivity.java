/*
 * Hosts the app's web interface in a WebView that loads bundled assets from a fixed https host and
 * links it to native code through three web message channels: card sounds, push notification
 * choices, and saving or opening a card recovery file. Native results go back to the page as
 * JavaScript calls; until the first asset page finishes loading, the latest push and recovery
 * calls are held and run in onPageFinished. Navigation off the asset host stays out of the
 * WebView, and main-frame links pass to openExternal, which allows only listed https hosts and one
 * phone number. Push token, language and any recovery text waiting to be saved are kept across
 * activity recreation through the saved instance state.
 */
package tr.com.lorbenor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    /**
     * WebViewAssetLoader's default domain; URLs on it are answered from bundled assets rather than
     * the network.
     */
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * Matched exactly against the link's host, so a subdomain not listed here is refused.
     */
    private static final Set<String> EXTERNAL = new HashSet<>(Arrays.asList(
            "cafe.example", "www.cafe.example", "qr724.com",
            "maps.app.goo.gl", "wa.me", "www.instagram.com"));
    /**
     * Request codes that tell the save picker's result from the open picker's in onActivityResult.
     */
    private static final int SAVE_RECOVERY = 7101, OPEN_RECOVERY = 7102;
    private WebView webView;
    /**
     * Each pending field holds only the latest script, so a second result before the page is ready
     * replaces the first. recoveryText holds the JSON waiting for the user to pick a save
     * location.
     */
    private String pushToken = "", pushLang = "tr", pendingPushJs, recoveryText, pendingRecoveryJs;
    /**
     * recoveryBusy makes the recovery channel ignore messages while a document picker is open.
     */
    private boolean pageReady = false, recoveryBusy = false;
    /**
     * Registered as a field because AndroidX requires result launchers to be registered before the
     * activity is started.
     */
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) enablePush(); else pushResult("permission_off");
            });

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // A null bundle means a fresh start, so the defaults declared on the fields stay.
        if (s != null) {
            recoveryText = s.getString("recoveryText");
            pushToken = s.getString("pushToken", "");
            pushLang = s.getString("pushLang", "tr");
        }
        webView = new WebView(this);
        webView.setBackgroundColor(0xFFF7F2E9);
        setContentView(webView);
        // Pads the WebView by the system bar insets so page content sits inside them; the insets
        // are returned unconsumed.
        webView.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        webView.requestApplyInsets();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are refused, so pages reach bundled files only through the asset
        // loader below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);

        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Only asset pages set pageReady, and nothing in this class sets it back to false.
                if (url.startsWith("https://" + HOST + "/assets/")) {
                    pageReady = true;
                    // Held scripts run once and are then cleared; the recovery result runs before
                    // the push result.
                    if (pendingRecoveryJs != null) { webView.evaluateJavascript(pendingRecoveryJs, null); pendingRecoveryJs = null; }
                    if (pendingPushJs != null) { webView.evaluateJavascript(pendingPushJs, null); pendingPushJs = null; }
                }
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // The loader returns null for URLs it does not serve, and the WebView then loads
                // them normally.
                return loader.shouldInterceptRequest(r.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false lets the WebView load asset-host pages itself; every other URL
                // is blocked, and only main-frame navigations are passed on, so links inside
                // frames are dropped without a message.
                if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) return false;
                if (r.isForMainFrame()) openExternal(u);
                return true;
            }
        });
        // Without this feature none of the three channels is added, and page messages get no
        // native handling.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, "ZinCardSound", Collections.singleton("https://" + HOST),
                    (view, message, source, main, reply) -> {
                        // Messages count only from the main frame of the asset host; bad JSON or
                        // playback failures are swallowed without any reply.
                        if (main && HOST.equals(source.getHost())) try {
                            JSONObject j = new JSONObject(message.getData());
                            CardSound.observe(getApplicationContext(), j.optString("code"),
                                    j.optString("seq"), j.optString("kind"));
                        } catch (Exception ignored) {}
                    });
            WebViewCompat.addWebMessageListener(webView, "ZinPush", Collections.singleton("https://" + HOST), (view, message, source, main, reply) -> {
                if (!main || !HOST.equals(source.getHost())) return;
                try {
                    JSONObject j = new JSONObject(message.getData());
                    String a = j.optString("action"), ct = j.optString("card_token");
                    // Runs before the action is read, for every message: a 64-character hex card
                    // token or an empty one is stored, so a message without card_token clears the
                    // stored token, while any other value leaves it as it was.
                    if (ct.matches("[a-f0-9]{64}") || ct.isEmpty()) OrderPush.prefs(this).edit().putString("cardToken", ct).apply();
                    if ("settings".equals(a)) {
                        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                        return;
                    }
                    if ("preferences".equals(a)) {
                        String t = j.optString("token"), l = j.optString("lang", "tr");
                        // A malformed token or language, or a missing choice, leaves the stored
                        // preferences and the last valid token unchanged.
                        if (!t.matches("[a-f0-9]{64}") || !l.matches("tr|en|de|fr|ru")
                                || !j.has("orders") || !j.has("campaigns")) return;
                        pushToken = t;
                        pushLang = l;
                        // getBoolean throws on a value that is not a boolean, which reaches the
                        // catch below and reports "error" after pushToken and pushLang have
                        // already changed.
                        boolean o = j.getBoolean("orders");
                        boolean c = j.getBoolean("campaigns");
                        // The registered flag is cleared together with the new choices before the
                        // code below disables or enables push.
                        OrderPush.prefs(this).edit().putBoolean("orders", o)
                                .putBoolean("campaigns", c).putBoolean("registered", false).apply();
                        // Turning both categories off disables push; otherwise API 33 and later
                        // need the POST_NOTIFICATIONS permission before enabling.
                        if (!o && !c) {
                            OrderPush.disable(getApplicationContext(), this::pushResult);
                        } else if (Build.VERSION.SDK_INT < 33
                                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            enablePush();
                        } else {
                            // The answer arrives in the notificationPermission callback, which
                            // enables push or reports "permission_off".
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                        return;
                    }
                    if ("disable".equals(a)) {
                        OrderPush.disable(getApplicationContext(), this::pushResult);
                        return;
                    }
                    // Any other action is ignored, and sync or enable with a malformed token or
                    // language returns without sending a result to the page.
                    if (!"sync".equals(a) && !"enable".equals(a)) return;
                    String t = j.optString("token"), l = j.optString("lang", "tr");
                    if (!t.matches("[a-f0-9]{64}") || !l.matches("tr|en|de|fr|ru")) return;
                    pushToken = t;
                    pushLang = l;
                    if ("enable".equals(a)) {
                        // When both categories are off, enabling turns order notifications on so
                        // at least one category is active.
                        if (!OrderPush.orders(this) && !OrderPush.campaigns(this))
                            OrderPush.prefs(this).edit().putBoolean("orders", true).apply();
                        if (Build.VERSION.SDK_INT < 33
                                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            enablePush();
                        } else {
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    } else {
                        // A plain sync is forced only when the page sends force as true.
                        OrderPush.sync(this, pushToken, pushLang, j.optBoolean("force", false), this::pushResult);
                    }
                } catch (Exception e) {
                    pushResult("error");
                }
            });
            // Recovery file channel: "save" asks the user where to write the given recovery JSON,
            // and "open" lets the user pick a file whose text is handed back to the page.
            WebViewCompat.addWebMessageListener(webView, "ZinRecovery", Collections.singleton("https://" + HOST), (view, message, source, main, reply) -> {
                // Dropping messages while busy means only one picker can be open at a time.
                if (!main || recoveryBusy || !HOST.equals(source.getHost())) return;
                try {
                    JSONObject j = new JSONObject(message.getData());
                    String action = j.optString("action");
                    if ("save".equals(action)) {
                        String t = j.getString("text");
                        // The text must itself parse as JSON; otherwise the catch reports "error".
                        // Text that parses but fails the size, type, version or token checks is
                        // ignored with no reply.
                        JSONObject r = new JSONObject(t);
                        if (t.length() <= 4096 && "zin-cafe-card-recovery".equals(r.optString("type"))
                                && r.optInt("version") == 1 && r.optString("token").matches("[a-f0-9]{64}")) {
                            recoveryText = t;
                            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/json").putExtra(Intent.EXTRA_TITLE, "ZIN_Kahve_Karti_Kurtarma.json");
                            recoveryBusy = true;
                            startActivityForResult(create, SAVE_RECOVERY);
                        }
                    } else if ("open".equals(action)) {
                        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*");
                        recoveryBusy = true;
                        startActivityForResult(open, OPEN_RECOVERY);
                    }
                } catch (Exception e) {
                    recoveryBusy = false;
                    recoveryText = null;
                    recoveryResult("error", "");
                }
            });
        }
        // Adds ?update=1 when zin_update is set and a hash from the first true extra in the order
        // card, tables, campaigns, orders; for example, zin_update plus zin_orders loads
        // index.html?update=1#orders.
        webView.loadUrl("https://" + HOST + "/assets/index.html"
                + (getIntent().getBooleanExtra("zin_update", false) ? "?update=1" : "")
                + (getIntent().getBooleanExtra("zin_card", false) ? "#card"
                : getIntent().getBooleanExtra("zin_tables", false) ? "#tables"
                : getIntent().getBooleanExtra("zin_campaigns", false) ? "#campaigns"
                : getIntent().getBooleanExtra("zin_orders", false) ? "#orders" : ""));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { handleBack(); }
        });
    }

    /**
     * Stores enabled and the language, calls OrderPush.test, then forces a sync; if
     * OrderPush.allowed fails nothing is stored and "permission_off" is reported.
     */
    private void enablePush() {
        if (!OrderPush.allowed(this)) { pushResult("permission_off"); return; }
        OrderPush.prefs(this).edit().putBoolean("enabled", true).putString("lang", pushLang).apply();
        OrderPush.test(getApplicationContext());
        OrderPush.sync(this, pushToken, pushLang, true, this::pushResult);
    }

    /**
     * OrderPush callbacks may call this from other threads, so the script is built and run on the
     * UI thread. It reports the current order and campaign choices and the status, which
     * JSONObject.quote turns into a JavaScript string.
     */
    private void pushResult(String status) {
        runOnUiThread(() -> {
            // A finishing or destroyed activity drops the result rather than touching a WebView
            // that may be destroyed.
            if (isFinishing() || isDestroyed()) return;
            String j = "window.zinPushPrefs && window.zinPushPrefs(" + OrderPush.orders(this)
                    + "," + OrderPush.campaigns(this) + ");window.zinPushResult && window.zinPushResult("
                    + JSONObject.quote(status) + ")";
            if (pageReady && webView != null) webView.evaluateJavascript(j, null);
            else pendingPushJs = j;
        });
    }

    /**
     * setIntent makes getIntent return this newer intent. Only the first matching extra acts, and
     * zin_update here asks the page to check for an update instead of adding a query.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        if (i.getBooleanExtra("zin_card", false) && webView != null) webView.evaluateJavascript("location.hash='card'", null);
        else if (i.getBooleanExtra("zin_update", false) && webView != null) webView.evaluateJavascript(
                "window.ZinAppUpdate?.check(true)", null);
        else if (i.getBooleanExtra("zin_tables", false) && webView != null) webView.evaluateJavascript("location.hash='tables'", null);
        else if (i.getBooleanExtra("zin_campaigns", false) && webView != null) webView.evaluateJavascript("location.hash='campaigns'", null);
        else if (i.getBooleanExtra("zin_orders", false) && webView != null) webView.evaluateJavascript("location.hash='orders'", null);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Both pickers clear recoveryBusy whatever the outcome, so the page can start another
        // request.
        if (request != SAVE_RECOVERY && request != OPEN_RECOVERY) return;
        recoveryBusy = false;
        // A cancelled or empty pick clears the pending text and sends the page no result.
        if (result != RESULT_OK || data == null || data.getData() == null) { recoveryText = null; return; }
        try {
            if (request == SAVE_RECOVERY) {
                // recoveryText can be missing here, for example when the activity was recreated
                // after a cleared save; that case is reported as "error".
                if (recoveryText == null) throw new IllegalStateException();
                try (OutputStream o = getContentResolver().openOutputStream(data.getData())) {
                    if (o == null) throw new IllegalStateException();
                    o.write(recoveryText.getBytes(StandardCharsets.UTF_8));
                }
                recoveryResult("saved", "");
            } else {
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    if (input == null) throw new IllegalStateException();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int length;
                    // Reads 1024 bytes at a time and fails once more than 4096 bytes have been
                    // read; a 5000-byte file fails after the fifth chunk, when 5120 bytes have
                    // been collected.
                    while ((length = input.read(chunk)) != -1) {
                        buffer.write(chunk, 0, length);
                        if (buffer.size() > 4096) throw new IllegalArgumentException();
                    }
                    // The bytes are decoded as UTF-8 and passed to the page as one string.
                    recoveryResult("import", new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            recoveryResult("error", "");
        } finally {
            // Runs after success and failure alike, so the recovery text is cleared after every
            // finished pick.
            recoveryText = null;
        }
    }

    private void recoveryResult(String status, String text) {
        String js = "window.zinRecoveryResult && window.zinRecoveryResult("
                + JSONObject.quote(status) + "," + JSONObject.quote(text) + ")";
        // Without a ready page the call is held for onPageFinished, replacing any result held
        // before.
        if (webView != null && pageReady) webView.evaluateJavascript(js, null);
        else pendingRecoveryJs = js;
    }

    @Override protected void onSaveInstanceState(Bundle s) {
        // Saved only while a save is waiting, so the text outlives a recreation that happens while
        // the picker is open.
        if (recoveryText != null) s.putString("recoveryText", recoveryText);
        s.putString("pushToken", pushToken);
        s.putString("pushLang", pushLang);
        super.onSaveInstanceState(s);
    }

    private void openExternal(Uri u) {
        // A web link needs https, an exact listed host and no user info; a phone link must carry
        // exactly the one allowed number. Anything else shows a toast.
        boolean web = "https".equals(u.getScheme()) && EXTERNAL.contains(u.getHost()) && u.getUserInfo() == null;
        boolean phone = "tel".equals(u.getScheme()) && "+905550001122".equals(u.getSchemeSpecificPart());
        if (!(web || phone)) { Toast.makeText(this, "Bu bağlantı açılamıyor.", Toast.LENGTH_SHORT).show(); return; }
        try { startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "Bağlantıyı açacak bir uygulama bulunamadı.", Toast.LENGTH_LONG).show(); }
    }

    private void handleBack() {
        // The callback receives the script result as JSON text, so only the value true keeps the
        // user in the app; false, a missing zinBack or any other value shows the exit dialog.
        webView.evaluateJavascript("window.zinBack ? window.zinBack() : false", handled -> {
            if (!"true".equals(handled)) new AlertDialog.Builder(this)
                    .setMessage("ZİN Cafe uygulamasından çıkılsın mı?")
                    .setNegativeButton("Kal", null)
                    .setPositiveButton("Çık", (d, i) -> finish()).show();
        });
    }

    @Override protected void onPause() { webView.onPause(); super.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Each resume sends the page the current push status, and with a known token also runs
            // an unforced sync.
            pushResult(OrderPush.status(this));
            if (!pushToken.isEmpty()) OrderPush.sync(this, pushToken, pushLang, false, this::pushResult);
        }
    }
    @Override protected void onDestroy() { if (webView != null) webView.destroy(); super.onDestroy(); }
}
