// Stand-in for the WebView provider's message channel, which Robolectric lacks: a Robolectric
// shadow of androidx's WebViewFeature (web message listeners are supported) and WebViewCompat
// (listeners are kept by WebView and name), and post(), which delivers a page's
// Name.postMessage(json) the way the provider would.
package tr.com.lorbenor.app;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ShadowWebMessaging {
    private static final Map<WebView, Map<String, Object[]>> LISTENERS = new WeakHashMap<>();

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation public static void addWebMessageListener(WebView view, String name,
                Set<String> origins, WebViewCompat.WebMessageListener listener) {
            LISTENERS.computeIfAbsent(view, v -> new HashMap<>()).put(name, new Object[] {origins, listener});
        }
    }

    /** Posts json to the listener named name, from a frame of source; other origins get nothing. */
    @SuppressWarnings("unchecked")
    public static void post(WebView view, String name, String json, String source, boolean mainFrame) {
        Object[] entry = LISTENERS.getOrDefault(view, new HashMap<>()).get(name);
        Uri origin = Uri.parse(source);
        if (entry == null || !((Set<String>) entry[0]).contains(origin.getScheme() + "://" + origin.getHost())) return;
        ((WebViewCompat.WebMessageListener) entry[1]).onPostMessage(view, new WebMessageCompat(json), origin, mainFrame, null);
    }
}
