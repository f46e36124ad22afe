/*
 * Robolectric tests of MainActivity's page-facing behaviour: start URLs built from boolean extras,
 * link routing, the back flow, card chimes and recovery-file pickers. Each test launches the
 * activity through launch(), which sets the named extras and runs it to resumed. The test then
 * drives it through Harness: it marks the page loaded, posts JSON as the page would, and reads the
 * last script the activity evaluated. Shared Robolectric state such as toasts, started activities,
 * shared preferences and the ringer mode is read and changed directly to check or steer each
 * outcome.
 */
package tr.com.lorbenor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.lorbenor.app.Harness.PAGE;
import static tr.com.lorbenor.app.Harness.lastScript;
import static tr.com.lorbenor.app.Harness.post;

/**
 * Installs the ShadowWebMessaging shadows, which Harness.post goes through to reach the activity's
 * page message listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebMessaging.Feature.class, ShadowWebMessaging.Compat.class})
public class MainActivityTest {
    // The application context, used to build intents and to reach resources, preferences and
    // system services.
    private final Context app = RuntimeEnvironment.getApplication();

    // Each extra name is set to true. setup() runs create, start and resume, so the WebView has
    // loaded its URL and onResume has run before the test continues.
    private ActivityController<MainActivity> launch(String... extras) {
        Intent start = new Intent(app, MainActivity.class);
        for (String extra : extras) start.putExtra(extra, true);
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    @Test public void openTheApp() throws Exception {
        // With all three extras, update becomes the ?update=1 query and campaigns becomes the
        // hash, so campaigns wins over orders.
        ActivityController<MainActivity> controller = launch("zin_update", "zin_campaigns", "zin_orders");
        MainActivity activity = controller.get();
        WebView web = Harness.web(activity);
        assertEquals(PAGE + "?update=1#campaigns", shadowOf(web).getLastLoadedUrl());
        // The client serves index.html itself, and the served page carries the window.zinBack hook
        // that the back flow calls.
        String page = new String(shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, Harness.request(PAGE, true)).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("window.zinBack"));
        // onResume's push status waits for the page, then runs once.
        assertNull(lastScript(activity));
        Harness.loaded(activity);
        assertTrue(lastScript(activity).endsWith("window.zinPushResult(\"off\")"));
        // A second onPageFinished must not run the push status script again, so the last script
        // stays later().
        web.evaluateJavascript("later()", null);
        Harness.loaded(activity);
        assertEquals("later()", lastScript(activity));
        // An intent delivered to the running activity changes the hash by script instead of
        // reloading the page.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("zin_tables", true));
        assertEquals("location.hash='tables'", lastScript(activity));
    }

    @Test public void linksLeaveOnlyForAllowedTargets() {
        MainActivity activity = launch().get();
        WebView web = Harness.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // A same-page link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, Harness.request(PAGE + "#card", true)));
        // Each allowed target is consumed and opened as a browsable ACTION_VIEW with the same URI.
        for (String allowed : new String[] {"https://wa.me/905550001122", "tel:+905550001122"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, Harness.request(allowed, true)));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(allowed), view.getData());
            assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // These are refused: a user part before the host, another host, and a different phone
        // number. Each is consumed, starts nothing and shows the refusal toast.
        for (String refused : new String[] {"https://user@wa.me/", "https://other.example/", "tel:+905550001123"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, Harness.request(refused, true)));
            assertNull(shadow.getNextStartedActivity());
            assertEquals("Bu bağlantı açılamıyor.", ShadowToast.getTextOfLatestToast());
        }
        // A refused URL from a subframe is consumed silently, with no toast and no activity.
        int toasts = ShadowToast.shownToastCount();
        assertTrue(client.shouldOverrideUrlLoading(web, Harness.request("https://other.example/", false)));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(shadow.getNextStartedActivity());
        // checkActivities(true) makes startActivity fail when nothing resolves. The different
        // toast then shows that this link passed the target check but found no app to open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, Harness.request("https://cafe.example/menu", true)));
        assertEquals("Bağlantıyı açacak bir uygulama bulunamadı.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backAsksThePageThenTheExitDialog() {
        MainActivity activity = launch().get();
        // Back first asks the page, by evaluating its zinBack hook.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.zinBack ? window.zinBack() : false", lastScript(activity));
        // The page answering true means it handled back itself, so no dialog appears.
        shadowOf(Harness.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // When the page answers false, the exit dialog shows. The negative button keeps the
        // activity and the positive button finishes it.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(Harness.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            // Runs the work that the click posted before isFinishing is checked.
            shadowOf(activity.getMainLooper()).idle();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, activity.isFinishing());
        }
    }

    @Test public void cardChimePlaysOncePerNewerStampOrReward() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Raw resources share one file, so each chime's DataSource becomes "offset N", telling the
        // two sounds apart by their start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // Records every source the player prepares and reports a 100 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        DataSource stamp = DataSource.toDataSource("offset " + app.getResources().openRawResourceFd(R.raw.stamp_chime).getStartOffset());
        DataSource reward = DataSource.toDataSource("offset " + app.getResources().openRawResourceFd(R.raw.reward_chime).getStartOffset());
        MainActivity activity = launch().get();
        // Trace: seq 5 stamp plays the stamp chime. A repeated 5 and an older 4 play nothing. Seq
        // 6 reward plays the reward chime. Seq 7 from a subframe, seq 8 of kind visit, and seq 9
        // under code "abc 1" play nothing. Seq 10 stamp plays the stamp chime, giving stamp,
        // reward, stamp.
        String[][] messages = {
            {"ABC-1", "5", "stamp", "main"}, {"ABC-1", "5", "stamp", "main"}, {"ABC-1", "4", "stamp", "main"},
            {"ABC-1", "6", "reward", "main"}, {"ABC-1", "7", "stamp", "subframe"}, {"ABC-1", "8", "visit", "main"},
            {"abc 1", "9", "stamp", "main"}, {"ABC-1", "10", "stamp", "main"},
        };
        for (String[] m : messages) post(activity, "ZinCardSound", new JSONObject()
                .put("code", m[0]).put("seq", m[1]).put("kind", m[2]).toString(), "main".equals(m[3]));
        assertEquals(List.of(stamp, reward, stamp), played);
        // With the orders preference off, seq 11 is silent. With orders back on but the ringer
        // silent, seq 12 is silent too, so the count stays 3.
        OrderPush.prefs(app).edit().putBoolean("orders", false).apply();
        post(activity, "ZinCardSound", "{\"code\":\"ABC-1\",\"seq\":\"11\",\"kind\":\"stamp\"}", true);
        OrderPush.prefs(app).edit().putBoolean("orders", true).apply();
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        post(activity, "ZinCardSound", "{\"code\":\"ABC-1\",\"seq\":\"12\",\"kind\":\"stamp\"}", true);
        assertEquals(3, played.size());
    }

    @Test public void stampSequenceComparesAsNumbers() {
        // The first argument is the last seq seen. As strings "10" sorts before "9", so this case
        // shows the comparison is numeric.
        assertTrue(StampSequence.isNew("9", "10"));
        assertFalse(StampSequence.isNew("10", "9"));
        assertFalse(StampSequence.isNew("10", "10"));
        // "07" is not taken as newer than "0".
        assertFalse(StampSequence.isNew("0", "07"));
    }

    @Test public void recoveryFileIsSavedAndOpened() throws Exception {
        ActivityController<MainActivity> controller = launch();
        Harness.loaded(controller.get());
        // A valid recovery object: a fixed type, version 1 and a 64-hex-character token. Saving it
        // starts ACTION_CREATE_DOCUMENT with a fixed file title.
        String text = new JSONObject().put("type", "zin-cafe-card-recovery").put("version", 1)
                .put("token", "ab".repeat(32)).toString();
        post(controller.get(), "ZinRecovery", new JSONObject().put("action", "save").put("text", text).toString(), true);
        Intent create = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("ZIN_Kahve_Karti_Kurtarma.json", create.getStringExtra(Intent.EXTRA_TITLE));
        // One picker at a time, and the text survives recreation while it is open.
        post(controller.get(), "ZinRecovery", "{\"action\":\"open\"}", true);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        // The save picker's result arrives at the recreated activity, which still writes the
        // original text.
        controller.recreate();
        MainActivity activity = controller.get();
        Harness.loaded(activity);
        Uri file = Uri.parse("content://documents/recovery.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Captures what the activity writes to the chosen file.
        shadowOf(app.getContentResolver()).registerOutputStream(file, written);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(text, written.toString("UTF-8"));
        assertEquals("window.zinRecoveryResult && window.zinRecoveryResult(\"saved\",\"\")", lastScript(activity));

        // Opens twice: first the saved text, then a 4097-byte file. Only the last report is
        // checked, and the oversized file ends in error.
        for (String content : new String[] {text, "x".repeat(4097)}) {
            post(activity, "ZinRecovery", "{\"action\":\"open\"}", true);
            Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
            shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(file));
        }
        assertEquals("window.zinRecoveryResult && window.zinRecoveryResult(\"error\",\"\")", lastScript(activity));

        // A cancelled picker sends nothing and unlocks; a failing object starts nothing.
        post(activity, "ZinRecovery", "{\"action\":\"open\"}", true);
        // After the cancelled picker, the next open can start a picker again, as the last two
        // lines check.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The same object with version 2 is refused before any picker starts.
        String bad = new JSONObject().put("type", "zin-cafe-card-recovery").put("version", 2).put("token", "ab".repeat(32)).toString();
        post(activity, "ZinRecovery", new JSONObject().put("action", "save").put("text", bad).toString(), true);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        post(activity, "ZinRecovery", "{\"action\":\"open\"}", true);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
