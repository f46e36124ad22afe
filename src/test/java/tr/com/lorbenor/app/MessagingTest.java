/*
 * Robolectric tests of OrderMessagingService's handling of incoming data messages and new tokens.
 * deliver() builds a messaging-event intent from key/value pairs, runs the service on it, and
 * returns the single notification it posted. The tests then inspect the notification's channel and
 * the intent it opens. They cover the order, booking, campaign, stamp and update message types,
 * repeat suppression, and the gating by preferences. The last test checks, against a Backend
 * process, that a rotated token is registered only once push is on.
 */
package tr.com.lorbenor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * ORDER has the form of a UUID and HASH is 32 hex characters. Both are used as message ids.
     */
    static final String ORDER = "0f8fad5b-d9cb-469f-a165-70867728950e", HASH = "ab".repeat(16);
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * Both the notification permission and the enabled preference are needed. The last test case
     * shows that enabled=false silences orders.
     */
    @Before public void pushOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        OrderPush.prefs(app).edit().putBoolean("enabled", true).apply();
    }

    /** Delivers a data message as the device does and gives the one notification it showed. */
    private Notification deliver(String... data) {
        // Clears earlier notifications, so the result comes from this delivery alone. Null means
        // nothing was shown.
        manager.cancelAll();
        // The data is read in name/value pairs, so it needs an even count. An odd count overruns
        // the array.
        Intent event = new Intent(FirebaseMessagingService.MESSAGING_EVENT);
        for (int i = 0; i < data.length; i += 2) event.putExtra(data[i], data[i + 1]);
        // The service handles the event as it would a delivered message, on a fresh instance each
        // time.
        Robolectric.buildService(OrderMessagingService.class, event).create().startCommand(0, 1);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private Intent opens(Notification n) {
        // The intent stored in the notification's content PendingIntent, meaning what a tap would
        // open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Always seq 7. The tests vary only the order id, the revision and the state.
     */
    private Notification order(String order, String revision, String state) {
        return deliver("type", "zin_order", "order", order, "seq", "7", "revision", revision, "state", state,
                "title", "Siparişin", "body", "Hazırlanıyor");
    }

    @Test public void orderPushOpensTheOrdersView() {
        Notification n = order(ORDER, "1", "accepted");
        // Order notifications are tagged with the order id under id 0.
        assertNotNull(shadowOf(manager).getNotification(ORDER, 0));
        assertEquals(OrderPush.CHANNEL, n.getChannelId());
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals("Siparişin", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = opens(n);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(Harness.PAGE + "#orders", shadowOf(Harness.web(activity)).getLastLoadedUrl());
    }

    @Test public void eachKindShowsByItsOwnRule() {
        // Revision 2 ready shows, and the same revision again shows nothing. An unknown state, an
        // id not in UUID form and a non-numeric revision each show nothing.
        assertNotNull(order(ORDER, "2", "ready"));
        assertNull(order(ORDER, "2", "ready"));
        assertNull(order(ORDER, "3", "lost"));
        assertNull(order("not-an-order", "3", "ready"));
        assertNull(order(ORDER, "three", "ready"));

        // A booking shows once per version hash and opens with zin_tables. A new hash shows again.
        String[] booking = {"type", "zin_booking", "booking", ORDER, "version", HASH};
        assertTrue(opens(deliver(booking)).getBooleanExtra("zin_tables", false));
        assertNull(deliver(booking));
        assertNotNull(deliver("type", "zin_booking", "booking", ORDER, "version", "cd".repeat(16)));

        // A campaign is hidden until the campaigns preference is on. It then shows on
        // zin_campaigns_v2, opens with zin_campaigns and shows only once per id.
        String[] campaign = {"type", "zin_campaign", "campaign", ORDER, "title", "Kampanya"};
        assertNull(deliver(campaign));
        OrderPush.prefs(app).edit().putBoolean("campaigns", true).apply();
        Notification n = deliver(campaign);
        assertEquals("zin_campaigns_v2", n.getChannelId());
        assertTrue(opens(n).getBooleanExtra("zin_campaigns", false));
        assertNull(deliver(campaign));

        // A reward at seq 3 uses the rewards channel and opens the card. A stamp at the same seq 3
        // shows nothing, and seq 4 shows on the stamps channel.
        n = deliver("type", "zin_stamp", "code", "ABC-1", "seq", "3", "kind", "reward");
        assertEquals("zin_rewards_v1", n.getChannelId());
        assertTrue(opens(n).getBooleanExtra("zin_card", false));
        assertNull(deliver("type", "zin_stamp", "code", "ABC-1", "seq", "3", "kind", "stamp"));
        assertEquals("zin_stamps_v1", deliver("type", "zin_stamp", "code", "ABC-1", "seq", "4", "kind", "stamp").getChannelId());

        // Version code 1 and a URL on another host show nothing. Code 2 with the expected URL
        // shows once, then its repeat is dropped.
        String url = "https://downloads.example/uygulama/app-1.1.apk";
        assertNull(deliver("type", "zin_update", "version_code", "1", "url", url));
        assertNull(deliver("type", "zin_update", "version_code", "2", "url", "https://other.example/app-1.1.apk"));
        n = deliver("type", "zin_update", "version_code", "2", "url", url);
        assertEquals("zin_updates_v1", n.getChannelId());
        assertTrue(opens(n).getBooleanExtra("zin_update", false));
        assertNull(deliver("type", "zin_update", "version_code", "2", "url", url));

        // The orders preference off silences orders, but a campaign with a new id still shows.
        // That id is ORDER with its first four characters replaced.
        OrderPush.prefs(app).edit().putBoolean("orders", false).apply();
        assertNull(order(ORDER, "5", "ready"));
        assertNotNull(deliver("type", "zin_campaign", "campaign", HASH.substring(0, 4) + ORDER.substring(4)));
        OrderPush.prefs(app).edit().putBoolean("orders", true).putBoolean("enabled", false).apply();
        assertNull(order(ORDER, "6", "ready"));
    }

    @Test public void campaignChannelTurnedOffStaysOff() {
        // A first-version campaign channel the user turned off makes the second-version channel
        // start with importance none too, once any message creates the channels.
        manager.createNotificationChannel(new NotificationChannel("zin_campaigns_v1", "Kampanyalar", NotificationManager.IMPORTANCE_NONE));
        order(ORDER, "1", "accepted");
        assertEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("zin_campaigns_v2").getImportance());
    }

    @Test public void rotatedTokenIsRegisteredWhilePushIsOn() throws Exception {
        // A token is stored but push is off, so a new token arriving now must not be sent.
        OrderPush.prefs(app).edit().putString("orderToken", PushTest.TOKEN).putBoolean("enabled", false).apply();
        try (Backend backend = new Backend(PushTest.TOKEN)) {
            // off-token arrives while push is off. Push is then turned on, and on-token arrives.
            // The first line the backend prints is for on-token, so the first token sent nothing.
            for (String token : new String[] {"off-token", "on-token"}) {
                Robolectric.buildService(OrderMessagingService.class,
                        new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", token)).create().startCommand(0, 1);
                OrderPush.prefs(app).edit().putBoolean("enabled", true).apply();
            }
            String line = backend.next();
            assertTrue(line, line.startsWith("register 200") && line.contains("fcm=on-token"));
        }
    }
}
