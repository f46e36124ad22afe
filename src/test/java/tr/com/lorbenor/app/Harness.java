package tr.com.lorbenor.app;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the activity's WebView, a request for it, and the page's messages. */
final class Harness {
    static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";

    static WebView web(Activity activity) {
        // Assumes the activity put its WebView as the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Marks the page loaded, as the WebView does once index.html has finished. */
    static void loaded(Activity activity) {
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called directly
        // to stand in for the load finishing.
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), PAGE);
    }

    /** Posts json from the page's main frame (or a subframe) to the listener name. */
    static void post(Activity activity, String name, String json, boolean mainFrame) {
        ShadowWebMessaging.post(web(activity), name, json, PAGE, mainFrame);
    }

    static String lastScript(Activity activity) {
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and frame vary; every request is a non-redirect GET with a gesture and no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
