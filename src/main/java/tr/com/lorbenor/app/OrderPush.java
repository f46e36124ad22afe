/*
 * Manages push notifications for orders, table bookings, campaigns, loyalty-card stamps and update
 * notices, keeping settings and sync state in one private SharedPreferences store. The sync method
 * validates the tokens and checks the enabled flag and permission. It then fetches an FCM token
 * and hands it to register, which posts to the backend on a single background worker. The disable
 * method clears local state and posts its own call on that same worker. The show methods recheck
 * the flags, drop repeats by remembering a revision, hash, id or version per item, and build the
 * notification through notify or serviceNotify.
 */
package tr.com.lorbenor.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class OrderPush {
  static final String API = "https://push-backend.example/functions/v1/order-push/";
  static final String CHANNEL = "zin_orders_v1";
  /**
   * A single thread runs register and disable jobs one at a time, in the order they were
   * submitted, so a disable queued after a register runs after it.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();

  /**
   * On the Play Services path, sync calls done twice: first with "connecting" and later with the
   * final status, which may arrive on another thread.
   */
  interface Result {
    void done(String status);
  }

  /**
   * Holds every key this class uses: flags, tokens, sync bookkeeping and the per-item duplicate
   * markers such as "revision:", "booking:", "campaign:" and "updateVersion".
   */
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("zin-order-push", Context.MODE_PRIVATE);
  }

  /**
   * Order alerts default to on and campaigns default to off, so a fresh store has only order
   * alerts selected.
   */
  static boolean orders(Context context) {
    return prefs(context).getBoolean("orders", true);
  }

  /**
   * Defaults to false, and this class only ever writes false here. Until true is stored elsewhere,
   * sync just saves the tokens and reports "off".
   */
  static boolean enabled(Context context) {
    return prefs(context).getBoolean("enabled", false);
  }

  /**
   * Called from allowed before each channel lookup there, so getNotificationChannel never sees a
   * missing channel. Once a channel exists, Android keeps the user's importance and sound settings
   * and ignores the new ones.
   */
  static void channel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel orders = new NotificationChannel(
      CHANNEL,
      "ZİN Cafe · Sipariş ve masa iletileri",
      NotificationManager.IMPORTANCE_HIGH
    );
    orders.setDescription("Sipariş durumları, masa onayları ve işletme açıklamaları");
    orders.enableVibration(true);
    // The pattern is no delay, 250 ms of vibration, a 150 ms pause, then another 250 ms.
    orders.setVibrationPattern(new long[] {0, 250, 150, 250});
    orders.setSound(
      Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.order_bell),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    manager.createNotificationChannel(orders);
    // The updates channel gets its own name, and the other two share one. The sound is picked by
    // raw resource name: reward_chime for rewards and stamp_chime otherwise.
    for (String id : new String[] {"zin_stamps_v1", "zin_rewards_v1", "zin_updates_v1"}) {
      NotificationChannel service = new NotificationChannel(
        id,
        id.equals("zin_updates_v1") ? "ZİN Cafe · Sürüm yenileme" : "ZİN Cafe · Kahve kartı",
        NotificationManager.IMPORTANCE_DEFAULT
      );
      service.enableVibration(false);
      service.setSound(
        Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + (id.equals("zin_rewards_v1") ? "reward_chime" : "stamp_chime")),
        new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
      );
      manager.createNotificationChannel(service);
    }
    // A campaign channel the user turned off in the old version stays off in the new one.
    NotificationChannel old = manager.getNotificationChannel("zin_campaigns_v1");
    // Importance is only applied the first time v2 is created, so this carry-over only matters on
    // that first run.
    NotificationChannel campaigns = new NotificationChannel(
      "zin_campaigns_v2",
      "ZİN Cafe · Kampanyalar",
      old == null || old.getImportance() != NotificationManager.IMPORTANCE_NONE
        ? NotificationManager.IMPORTANCE_HIGH
        : NotificationManager.IMPORTANCE_NONE
    );
    campaigns.setDescription("İzin verilen kampanya iletileri");
    campaigns.enableVibration(true);
    campaigns.setSound(
      Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.order_bell),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    manager.createNotificationChannel(campaigns);
  }

  /**
   * Returns true when three things hold: the runtime permission is granted (only API 33+ asks for
   * it), app notifications are on, and at least one of orders or campaigns is both switched on and
   * not blocked at channel level. For example, orders on but its channel blocked, with campaigns
   * off, gives false.
   */
  static boolean allowed(Context context) {
    channel(context);
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return (
      (Build.VERSION.SDK_INT < 33 ||
       context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
       PackageManager.PERMISSION_GRANTED) &&
      manager.areNotificationsEnabled() &&
      ((orders(context) &&
        manager.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE) ||
        (campaigns(context) &&
         manager.getNotificationChannel("zin_campaigns_v2").getImportance() != NotificationManager.IMPORTANCE_NONE))
    );
  }

  static boolean campaigns(Context context) {
    return prefs(context).getBoolean("campaigns", false);
  }

  /**
   * Checks run in this order: disabled, then permission, then a successful registration. Otherwise
   * it returns the last status stored by register, or "pending" if there is none.
   */
  static String status(Context context) {
    if (!enabled(context)) return "off";
    if (!allowed(context)) return "permission_off";
    if (prefs(context).getBoolean("registered", false)) return "on";
    return prefs(context).getString("status", "pending");
  }

  static void sync(Context context, String orderToken, String language, boolean force, Result result) {
    Context app = context.getApplicationContext();
    // The token must be exactly 64 lowercase hex characters and the language one of five codes. If
    // either fails, nothing is stored.
    if (!orderToken.matches("[a-f0-9]{64}") || !language.matches("tr|en|de|fr|ru")) {
      result.done("error");
      return;
    }
    SharedPreferences values = prefs(app);
    // This is computed before the new values are written, so it reflects whether this call changes
    // anything.
    boolean changed = !orderToken.equals(values.getString("orderToken", ""))
      || !language.equals(values.getString("lang", "tr"));
    // The tokens are stored even when push is off or not allowed, so a later register can read
    // them.
    values.edit().putString("orderToken", orderToken).putString("lang", language).apply();
    if (!enabled(app)) { result.done("off"); return; }
    if (!allowed(app)) { result.done("permission_off"); return; }
    String card = values.getString("cardToken", "");
    // A card token that differs from the one sent in the last successful register also forces a
    // resync.
    boolean unsynced = changed || !card.equals(values.getString("syncedCardToken", ""));
    // Unchanged data is synced at most once a minute unless forced.
    if (!force && !unsynced && System.currentTimeMillis() - values.getLong("lastSync", 0) < 60_000) {
      // Throttled calls report the cached status without contacting the backend.
      result.done(status(app));
      return;
    }
    if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(app) != ConnectionResult.SUCCESS) {
      result.done("missing_services");
      return;
    }
    // This is sent before the asynchronous token fetch, so the caller's callback runs again with
    // the outcome.
    result.done("connecting");
    try {
      // The default Firebase app is created from string resources only when none exists. A bad
      // configuration throws IllegalStateException, which is reported as "firebase_config".
      if (FirebaseApp.getApps(app).isEmpty()) {
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
          .setApplicationId(app.getString(R.string.google_app_id))
          .setApiKey(app.getString(R.string.google_api_key))
          .setGcmSenderId(app.getString(R.string.gcm_defaultSenderId))
          .setProjectId(app.getString(R.string.project_id))
          .build());
      }
      FirebaseMessaging.getInstance().setAutoInitEnabled(true);
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        if (!task.isSuccessful()) {
          // Error messages containing either configuration marker map to "firebase_config". Any
          // other failure, including a missing exception, maps to "google_connection".
          String error = task.getException() == null ? "" : String.valueOf(task.getException().getMessage());
          result.done(
            error.contains("AUTHENTICATION_FAILED") ||
              error.contains("BAD_CONFIG") ? "firebase_config" : "google_connection"
          );
          return;
        }
        register(app, task.getResult(), result);
      });
    } catch (IllegalStateException firebase) {
      result.done("firebase_config");
    }
  }

  static void register(Context context, String token, Result result) {
    worker.execute(() -> {
      SharedPreferences values = prefs(context);
      // Runs on the worker, so enabled is checked again in case disable ran in between.
      if (!enabled(context)) { result.done("off"); return; }
      try {
        String device = values.getString("device", null);
        // A random device id is made once and reused for every later register and disable call.
        if (device == null) {
          device = UUID.randomUUID().toString();
          values.edit().putString("device", device).apply();
        }
        JSONObject body = new JSONObject()
          .put("device", device)
          .put("fcm", token)
          .put("lang", values.getString("lang", "tr"))
          .put("orders", orders(context))
          .put("campaigns", campaigns(context))
          .put("card_token", values.getString("cardToken", ""))
          .put(
            "version_code",
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode()
          );
        String orderToken = values.getString("orderToken", "");
        // Without a valid order token, register reports "pending" and does not post or store
        // anything.
        if (!orderToken.matches("[a-f0-9]{64}")) { result.done("pending"); return; }
        String status = post("register", orderToken, body);
        // Results are stored only if push is still enabled after the request. This stops a disable
        // that ran meanwhile from being overwritten with registered=true. A successful store also
        // restarts the one-minute throttle and records the card token as synced.
        if (enabled(context)) {
          values.edit().putBoolean("registered", "on".equals(status)).putString("status", status)
            .putLong("lastSync", System.currentTimeMillis())
            .putString("syncedCardToken", values.getString("cardToken", "")).apply();
        }
        result.done(enabled(context) ? status : "off");
      } catch (Exception network) {
        // Failures from the network, JSON, package lookup or the size cap all report "error" and
        // leave the stored state unchanged.
        result.done("error");
      }
    });
  }

  /**
   * Maps HTTP results to status strings: 200 gives "on" or "server_pending" for register and "off"
   * for other actions, 409 gives "pending", 429 gives "rate_limited", and any other code gives
   * "server_error".
   */
  static String post(String action, String orderToken, JSONObject body) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(API + action).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(15_000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    // Redirects are not followed, so a 3xx response ends as "server_error".
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Authorization", "Bearer " + orderToken);
    connection.setRequestProperty("Content-Type", "application/json");
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      if (code == 200) {
        if (!"register".equals(action)) return "off";
        try (InputStream input = connection.getInputStream()) {
          ByteArrayOutputStream value = new ByteArrayOutputStream();
          byte[] buffer = new byte[512];
          int read;
          while ((read = input.read(buffer)) != -1) {
            value.write(buffer, 0, read);
            // Reading stops with an exception once the body grows past 8192 bytes, which register
            // reports as "error".
            if (value.size() > 8192) throw new IllegalArgumentException();
          }
          // Only a JSON object with "configured" set to true counts as "on". A body that is not
          // JSON throws.
          return new JSONObject(value.toString("UTF-8")).optBoolean("configured", false)
            ? "on" : "server_pending";
        }
      }
      if (code == 409) return "pending";
      if (code == 429) return "rate_limited";
      return "server_error";
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The local flags and the shown notifications are cleared at once, on the caller's thread, so
   * status reads "off" straight away. The backend call is queued on the worker and only sent when
   * a valid order token and a device id exist. Its errors are ignored, and done("off") is called
   * after it either way.
   */
  static void disable(Context context, Result result) {
    SharedPreferences values = prefs(context);
    values.edit().putBoolean("enabled", false).putBoolean("registered", false).apply();
    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    context.getSystemService(NotificationManager.class).cancelAll();
    worker.execute(() -> {
      try {
        String orderToken = values.getString("orderToken", "");
        String device = values.getString("device", "");
        if (orderToken.matches("[a-f0-9]{64}") && !device.isEmpty()) {
          post("disable", orderToken, new JSONObject().put("device", device));
        }
      } catch (Exception silent) {}
      result.done("off");
    });
  }

  /**
   * Order notifications use the order id as the tag, so a newer revision replaces the older one on
   * screen.
   */
  static void show(Context context, String orderId, String sequence, int revision, String title, String text) {
    if (!enabled(context) || !orders(context) || !allowed(context)) return;
    // Malformed payloads are ignored.
    if (!orderId.matches("[a-f0-9-]{36}") || !sequence.matches("[0-9]{1,20}") || revision < 1) return;
    SharedPreferences values = prefs(context);
    // The read and the write share one lock, so two deliveries of the same revision show only
    // once. For example, with 2 stored, revision 2 is dropped and revision 3 is stored and shown.
    synchronized (OrderPush.class) {
      String key = "revision:" + orderId;
      if (values.getInt(key, 0) >= revision) return;
      values.edit().putInt(key, revision).apply();
    }
    notify(context, orderId, title, text, false);
  }

  /**
   * Each id and hash pair is shown at most once. The "booking:" tag prefix makes notify open the
   * tables view.
   */
  static void showBooking(Context context, String id, String hash, String title, String text) {
    if (!enabled(context) || !orders(context) || !allowed(context)) return;
    if (!id.matches("[a-f0-9-]{36}") || !hash.matches("[a-f0-9]{32}")) return;
    synchronized (OrderPush.class) {
      String key = "booking:" + id + ":" + hash;
      if (prefs(context).getBoolean(key, false)) return;
      prefs(context).edit().putBoolean(key, true).apply();
    }
    notify(context, "booking:" + id, title, text, false);
  }

  static void test(Context context) {
    if (!enabled(context) || !allowed(context)) return;
    String language = prefs(context).getString("lang", "tr");
    // An unknown stored language gives indexOf -1, which becomes 0, so the Turkish text is used.
    int index = Math.max(0, Arrays.asList("tr", "en", "de", "fr", "ru").indexOf(language));
    String text = new String[] {
      "Deneme bildirimi. Sipariş bağlantısının sonucunu uygulamada kontrol et.",
      "Test notification. Check order connection status in the app.",
      "Testmitteilung. Bestellverbindung in der App prüfen.",
      "Notification de test. Vérifiez la connexion dans l’application.",
      "Проверка уведомления. Проверьте подключение в приложении."
    }[index];
    // When orders are off, allowed can only pass through the campaign channel, so the test is
    // posted there.
    notify(context, "test", "ZİN Cafe", text, !orders(context));
  }

  /**
   * Each campaign id is shown once, on the campaign channel with the campaigns extra.
   */
  static void showCampaign(Context context, String id, String title, String text) {
    if (!enabled(context) || !campaigns(context) || !allowed(context)) return;
    if (!id.matches("[a-f0-9-]{36}")) return;
    synchronized (OrderPush.class) {
      if (prefs(context).getBoolean("campaign:" + id, false)) return;
      prefs(context).edit().putBoolean("campaign:" + id, true).apply();
    }
    notify(context, id, title, text, true);
  }

  static void showStamp(Context context, String cardId, String sequence, String kind, String title, String text) {
    if (!enabled(context) || !orders(context) || !allowed(context) || !kind.matches("stamp|reward")) return;
    // The notification is posted only when CardSound.seen returns false. Its tag is per card, so a
    // later stamp for the same card replaces the earlier one.
    if (!CardSound.seen(context, cardId, sequence)) {
      serviceNotify(context, "stamp:" + cardId, title, text, kind.equals("reward") ? "zin_rewards_v1" : "zin_stamps_v1", "zin_card", "");
    }
  }

  static void showUpdate(Context context, int version, String url, String title, String text) {
    // The URL must match the fixed download pattern. If the installed version cannot be read,
    // nothing is shown.
    if (!enabled(context) || !allowed(context) || !url.matches("https://downloads\\.example/uygulama/app-[0-9.]+\\.apk")) return;
    try {
      if (version <= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode()) return;
    } catch (Exception ignored) {
      return;
    }
    synchronized (OrderPush.class) {
      // A version is announced only if it is above both the installed code and any version already
      // announced. For example, with 41 installed and 42 stored, 42 is dropped and 43 is shown.
      if (prefs(context).getInt("updateVersion", 0) >= version) return;
      prefs(context).edit().putInt("updateVersion", version).apply();
    }
    serviceNotify(context, "update", title, text, "zin_updates_v1", "zin_update", url);
  }

  /**
   * Each tag gets its own intent action and request code. This keeps the PendingIntents of
   * different tags apart, while FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
   */
  private static void serviceNotify(Context context, String tag, String title, String text, String channel, String extra, String value) {
    Intent open = new Intent(context, MainActivity.class)
      .setAction("zin.service." + tag)
      .putExtra(extra, true)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(
      context,
      tag.hashCode(),
      open,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
      .setSmallIcon(R.drawable.ic_notification)
      .setColor(0xFF263F33)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setContentIntent(pending)
      .setAutoCancel(true)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    // Posting under a tag with id 0 replaces any notification already shown with the same tag.
    context.getSystemService(NotificationManager.class).notify(tag, 0, builder.build());
  }

  private static void notify(Context context, String tag, String title, String text, boolean campaign) {
    boolean booking = tag.startsWith("booking:");
    // A booking tag sets the tables extra, a campaign sets the campaigns extra, and anything else
    // sets the orders extra.
    Intent open = new Intent(context, MainActivity.class)
      .setAction("zin.order." + tag)
      .putExtra(booking ? "zin_tables" : campaign ? "zin_campaigns" : "zin_orders", true)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(
      context,
      tag.hashCode(),
      open,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    NotificationCompat.Builder builder = new NotificationCompat.Builder(
      context,
      campaign ? "zin_campaigns_v2" : CHANNEL
    )
      .setSmallIcon(R.drawable.ic_notification)
      .setColor(0xFF263F33)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setContentIntent(pending)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    context.getSystemService(NotificationManager.class).notify(tag, 0, builder.build());
  }
}
