package tr.com.lorbenor.app;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;


import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity with the boolean extra named by -Dextra, then prints the URL
 * that its WebView loaded and the head of the page that its WebViewClient serves for it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test public void launch() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // An empty or absent -Dextra launches with no extra at all.
        String extra = System.getProperty("extra", "");
        if (!extra.isEmpty()) start.putExtra(extra, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        WebView web = Harness.web(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is taken from the client's interception of the loaded URL as a main-frame
        // request, since nothing is fetched over the network.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Harness.request(url, true));
        try (InputStream in = page.getData()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(url);
            // Adding 7, the length of "</head>", keeps the closing tag in the output; without the
            // tag, indexOf's -1 gives the first six characters.
            System.out.println(html.substring(0, html.indexOf("</head>") + 7));
        }
    }
}
