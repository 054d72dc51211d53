/*
 * Launches the app from its launcher entry and prints the URL the WebView loaded. It also prints
 * the status and type the app's own client serves for that URL and the page's first 600
 * characters.
 */
package my.id.highspirit.aethoon;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches the app as the launcher does and prints what the WebView loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity a = (MainActivity) App.launch().get();
        String url = shadowOf(a.web).getLastLoadedUrl();
        WebResourceResponse r = App.serve(a, url);
        // The read is capped at 1 << 20 bytes; Math.min keeps substring within a shorter page.
        String page = Http.readAll(r.getData(), 1 << 20);
        System.out.println("\nloaded " + url + " -> " + r.getStatusCode() + " " + r.getMimeType() + "\n"
                + page.substring(0, Math.min(600, page.length())) + "\n…");
    }
}
