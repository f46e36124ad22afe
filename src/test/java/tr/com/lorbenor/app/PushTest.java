/*
 * Robolectric tests of OrderPush registration against a Backend process, both directly through
 * OrderPush.sync and through ZinPush messages posted by the page. Status values reach the page as
 * window.zinPushResult scripts, or reach the statuses queue through the sync callback. Both
 * awaitResult and sync idle the main looper while they wait, so results posted from background
 * work are delivered. The gms package is installed before each test so the services check passes,
 * and setupFailures removes it to check the missing-services case.
 */
package tr.com.lorbenor.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.lorbenor.app.Harness.lastScript;
import static tr.com.lorbenor.app.Harness.post;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebMessaging.Feature.class, ShadowWebMessaging.Compat.class})
public class PushTest {
    // Both are 64 hex characters, the token form that registration accepts in these tests.
    static final String TOKEN = "ab".repeat(32), CARD = "cd".repeat(32);
    private final Context app = RuntimeEnvironment.getApplication();
    // Receives each status from the sync callback, which may come from another thread.
    private final LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<>();

    @Before public void device() {
        // Installing this package makes GoogleApiAvailabilityLight report SUCCESS.
        shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Runs the main thread until the page's last script ends with the status. */
    static void awaitResult(Activity activity, String status) throws InterruptedException {
        // JSONObject.quote adds the quotes and escaping that the script carries.
        String end = "window.zinPushResult(" + JSONObject.quote(status) + ")";
        // Up to 300 rounds of about 50 ms, so roughly 15 seconds. The looper is idled each round
        // so posted results reach the WebView.
        for (int i = 0; i < 300 && (lastScript(activity) == null || !lastScript(activity).endsWith(end)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(lastScript(activity), lastScript(activity).endsWith(end));
    }

    /** Syncs as the page's "sync" does and gives the final status. */
    String sync(Context context, String token, boolean force) throws InterruptedException {
        // Uses lang "tr". The interim "connecting" status is skipped, and null means no other
        // status came within about 15 seconds.
        OrderPush.sync(context, token, "tr", force, statuses::add);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String status = statuses.poll(50, TimeUnit.MILLISECONDS);
            if (status != null && !status.equals("connecting")) return status;
        }
        return null;
    }

    @Test public void notificationSettingsFromThePage() throws Exception {
        try (Backend backend = new Backend(TOKEN)) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            Harness.loaded(activity);
            // Enable with lang de and a card token reports connecting at once, then on. The
            // registration line shows the defaults orders=true and campaigns=false, and a test
            // notification is posted under the tag "test".
            post(activity, "ZinPush", "{\"action\":\"enable\",\"token\":\"" + TOKEN + "\",\"lang\":\"de\",\"card_token\":\"" + CARD + "\"}", true);
            assertTrue(lastScript(activity).endsWith("window.zinPushResult(\"connecting\")"));
            awaitResult(activity, "on");
            String line = backend.next();
            assertTrue(line, line.startsWith("register 200") && line.contains("lang=de") && line.contains("orders=true")
                    && line.contains("campaigns=false") && line.contains("card_token=" + CARD));
            assertEquals("Testmitteilung. Bestellverbindung in der App prüfen.", shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification("test", 0).extras.getString("android.text"));

            // settings opens this app's notification settings; the new card token it carries is
            // registered by the resync of the recreated activity, with the token and language kept.
            post(activity, "ZinPush", "{\"action\":\"settings\",\"card_token\":\"" + "ef".repeat(32) + "\"}", true);
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
            assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
            controller.recreate();
            activity = controller.get();
            Harness.loaded(activity);
            awaitResult(activity, "on");
            line = backend.next();
            assertTrue(line, line.contains("lang=de") && line.contains("card_token=" + "ef".repeat(32)));

            // Turning both orders and campaigns off sends a disable request and reports off. It
            // also clears every notification, including the test one.
            post(activity, "ZinPush", "{\"action\":\"preferences\",\"token\":\"" + TOKEN + "\",\"lang\":\"de\",\"orders\":false,\"campaigns\":false}", true);
            awaitResult(activity, "off");
            assertTrue(backend.next().startsWith("disable 200"));
            assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        }
    }

    @Test public void refusedPermissionReportsPermissionOff() throws Exception {
        // With the permission denied, enable requests POST_NOTIFICATIONS, and a denied result ends
        // in permission_off.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.loaded(activity);
        post(activity, "ZinPush", "{\"action\":\"enable\",\"token\":\"" + TOKEN + "\",\"lang\":\"tr\"}", true);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        awaitResult(activity, "permission_off");
    }

    @Test public void registrationFollowsTheBackendAndTheThrottle() throws Exception {
        OrderPush.prefs(app).edit().putBoolean("enabled", true).apply();
        // With no backend process started yet and an upper-case token, sync reports error and
        // stores no order token.
        assertEquals("error", sync(app, "AB".repeat(32), true));
        assertNull(OrderPush.prefs(app).getString("orderToken", null));
        try (Backend backend = new Backend(TOKEN)) {
            // A forced sync registers. An unforced sync with nothing changed sends nothing, while
            // a changed cardToken preference makes the unforced sync send.
            assertEquals("on", sync(app, TOKEN, true));
            assertTrue(backend.next().startsWith("register 200"));
            assertEquals("on", sync(app, TOKEN, false));
            OrderPush.prefs(app).edit().putString("cardToken", CARD).apply();
            assertEquals("on", sync(app, TOKEN, false));
            // The unchanged sync sent nothing: the next request is the one with the new card.
            assertTrue(backend.next().contains("card_token=" + CARD));
            String status = null;
            // Four forced syncs in a row end in rate_limited. A different token then gives
            // pending.
            for (int i = 0; i < 4; i++) status = sync(app, TOKEN, true);
            assertEquals("rate_limited", status);
            assertEquals("pending", sync(app, "12".repeat(32), true));
        }
        // A backend started with --no-sender makes sync report server_pending.
        try (Backend backend = new Backend("--no-sender", TOKEN)) {
            assertEquals("server_pending", sync(app, TOKEN, true));
        }
    }

    @Test public void setupFailures() throws Exception {
        OrderPush.prefs(app).edit().putBoolean("enabled", true).apply();
        Resources resources = app.getResources();
        // getApplicationContext returns the wrapper itself, so code that moves to the application
        // context still sees the blank google_api_key. That blank key leads to firebase_config.
        Context blankKey = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override public String getString(int id) { return id == R.string.google_api_key ? "" : super.getString(id); }
                };
            }
        };
        assertEquals("firebase_config", sync(blankKey, TOKEN, true));
        // Without the gms package, the availability check fails and sync reports missing_services.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        assertEquals("missing_services", sync(app, TOKEN, true));
        OrderPush.prefs(app).edit().putBoolean("enabled", false).apply();
        // Disabling reports off through the callback within 10 seconds, and enabled() then returns
        // false.
        OrderPush.disable(app, statuses::add);
        assertEquals("off", statuses.poll(10, TimeUnit.SECONDS));
        assertFalse(OrderPush.enabled(app));
    }
}
