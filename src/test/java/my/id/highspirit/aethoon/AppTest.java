/*
 * Drives MainActivity under Robolectric and checks what it tells the WebView. The tests cover the
 * start URL and asset serving, how deep links wait for the page, the back key's round trip through
 * hsBack, the window flags behind bars and reader mode, resume calls, and links that leave the
 * app. Assertions read the last evaluated JS or the flags and intents the shadows recorded, not a
 * running page.
 */
package my.id.highspirit.aethoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 5-9: launch, deep links, back, bars and reader, resume, links out. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static Intent view(String uri) { return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)); }

    @Test
    public void launchServesThePageFromAssets() throws Exception {
        MainActivity a = (MainActivity) App.launch().get();
        assertEquals("https://appassets.local/index.html", shadowOf(a.web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.web.getSettings().getMixedContentMode());
        WebResourceResponse r = App.serve(a, "https://appassets.local/index.html");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
        assertTrue(Http.readAll(r.getData(), 1 << 20).contains("window.hsBack"));
        assertEquals(404, App.serve(a, "https://appassets.local/missing.html").getStatusCode());
        // A path with a .. segment is refused with 404, even though its normalized form would name
        // index.html.
        assertEquals(404, App.serve(a, "https://appassets.local/x/../index.html").getStatusCode());
    }

    @Test
    public void deepLinkWaitsForThePageThenReachesHsDeep() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, view("aethoon://title/7")).setup();
        MainActivity a = c.get();
        // Before the page loads, nothing is evaluated. The link is parked instead, and takePending
        // hands it out once and then returns "".
        assertNull(App.lastJs(a));
        assertEquals("aethoon://title/7", App.nativ(a).takePending());
        assertEquals("", App.nativ(a).takePending());

        App.pageLoaded(a);
        // Once the page has loaded, a new link goes straight to __hsDeep instead of being parked.
        c.newIntent(view("aethoon://title/8"));
        String deep = "window.__hsDeep&&window.__hsDeep(" + JSONObject.quote("aethoon://title/8") + ")";
        assertEquals(deep, App.lastJs(a));
        // An https link to another host is not forwarded: the last JS is still the previous deep
        // call and nothing is parked.
        c.newIntent(view("https://example.org/title/9"));
        assertEquals(deep, App.lastJs(a));
        assertEquals("", App.nativ(a).takePending());
    }

    @Test
    public void backMovesTaskBackOnlyWhenPageHandledNothing() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onBackPressed();
        // Back asks the page first; ?1:0 turns the handler's answer into 1 or 0 for the callback.
        assertEquals("(window.hsBack&&window.hsBack())?1:0", App.lastJs(a));
        // 1 means the page handled back, so the task stays; 0 sends the task to the background.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void readerKeepsScreenOnAndHidesBarsOnlyWithImmersiveReading() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge n = App.nativ(a);
        n.setBars("#ffffff", true);
        // With light true, exactly the two light-bar flags are set.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, uiFlags(a));
        n.setReader(true);
        assertTrue(screenOn(a));
        // Reader mode adds FLAG_KEEP_SCREEN_ON and the fullscreen flag. setFullscreen(false) then
        // drops fullscreen but not keep-screen-on, which only leaving reader mode clears.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, uiFlags(a) & View.SYSTEM_UI_FLAG_FULLSCREEN);
        n.setFullscreen(false);
        assertTrue(screenOn(a));
        assertEquals(0, uiFlags(a) & View.SYSTEM_UI_FLAG_FULLSCREEN);
        n.setReader(false);
        assertFalse(screenOn(a));
    }

    private static int uiFlags(MainActivity a) { return a.getWindow().getDecorView().getSystemUiVisibility(); }

    private static boolean screenOn(MainActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void resumeAfterPageLoadReachesHsResume() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(App.lastJs(c.get()));
        App.pageLoaded(c.get());
        // A full pause-to-resume cycle after the load yields __hsResume; the assert just above
        // showed no JS at all before the load.
        c.pause().stop().restart().start().resume();
        assertEquals("window.__hsResume&&window.__hsResume()", App.lastJs(c.get()));
    }

    @Test
    public void linkToAnotherHostOpensInTheBrowser() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // false lets the WebView load its own origin. true means the app took the link, here by
        // starting an ACTION_VIEW for the browser.
        assertFalse(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, "https://appassets.local/index.html"));
        assertTrue(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, "https://example.org/a"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/a", out.getDataString());
    }
}
