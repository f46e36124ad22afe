/*
 * Handles Firebase data messages by reading their type field and passing their fields to the
 * matching OrderPush display method, with empty or fixed defaults for missing fields; unknown
 * types are dropped. A new token is registered only while push is enabled, and the registration
 * result is ignored.
 */
package tr.com.lorbenor.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Receives Firebase data messages. */
public class OrderMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        if (OrderPush.enabled(this)) OrderPush.register(this, token, result -> {});
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        if ("zin_stamp".equals(d.get("type"))) {
            OrderPush.showStamp(this, d.getOrDefault("code", ""), d.getOrDefault("seq", ""),
                    d.getOrDefault("kind", ""), d.getOrDefault("title", "ZİN Cafe"),
                    d.getOrDefault("body", ""));
            return;
        }
        // A version code that is not a number throws NumberFormatException, a kind of
        // IllegalArgumentException, so the update message is dropped.
        if ("zin_update".equals(d.get("type"))) try {
            OrderPush.showUpdate(this, Integer.parseInt(d.getOrDefault("version_code", "0")),
                    d.getOrDefault("url", ""), d.getOrDefault("title", "ZİN Cafe"),
                    d.getOrDefault("body", ""));
            return;
        } catch (IllegalArgumentException ignored) { return; }
        if ("zin_booking".equals(d.get("type"))) {
            OrderPush.showBooking(this, d.getOrDefault("booking", ""),
                    d.getOrDefault("version", ""), d.getOrDefault("title", "ZİN Cafe"),
                    d.getOrDefault("body", ""));
            return;
        }
        if ("zin_campaign".equals(d.get("type"))) {
            OrderPush.showCampaign(this, d.getOrDefault("campaign", ""),
                    d.getOrDefault("title", "ZİN Cafe"), d.getOrDefault("body", ""));
            return;
        }
        if (!"zin_order".equals(d.get("type"))) return;
        try {
            String state = d.get("state");
            // Order messages with a missing state or one outside this list are dropped.
            if (state == null || !state.matches("accepted|preparing|ready|fulfilled|rejected|cancelled|cancel_declined")) return;
            // A revision that is not a number is caught below, so the order message shows nothing.
            OrderPush.show(this, d.getOrDefault("order", ""), d.getOrDefault("seq", ""),
                    Integer.parseInt(d.getOrDefault("revision", "0")),
                    d.getOrDefault("title", "ZİN Cafe"),
                    d.getOrDefault("body", "Sipariş durumun güncellendi."));
        } catch (IllegalArgumentException ignored) {}
    }
}
