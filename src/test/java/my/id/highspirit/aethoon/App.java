/*
 * Test helpers that reach into the app the way the platform would. They start the launcher
 * activity, fetch the object registered as the page's Native, fire the page-loaded and
 * request-interception hooks of the WebView's client, and stand up a loopback HTTP server. JS that
 * the app posts to the UI thread shows up only after the main looper is idled, which awaitJs does
 * in a polling loop.
 */
package my.id.highspirit.aethoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tests' way into the app: the launcher's start, the page's Native, the app's own handler. */
final class App {

    private App() {}

    /** Starts the MAIN/LAUNCHER activity of the merged manifest, as the launcher does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Resolving MAIN/LAUNCHER through the package manager ties the test to the manifest's
        // intent filter instead of a class name.
        Context c = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
        ResolveInfo ri = c.getPackageManager().resolveActivity(main, 0);
        main.setClassName(c, ri.activityInfo.name);
        return Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), main).setup();
    }

    static Bridge nativ(MainActivity a) { return (Bridge) shadowOf(a.web).getJavascriptInterface("Native"); }

    static String lastJs(MainActivity a) { return shadowOf(a.web).getLastEvaluatedJavascript(); }

    /**
     * Calls onPageFinished directly, as WebView would once index.html loads; deep links and resume
     * calls reach the page only after this.
     */
    static void pageLoaded(MainActivity a) { shadowOf(a.web).getWebViewClient().onPageFinished(a.web, MainActivity.ORIGIN + "/index.html"); }

    /** What the app's own WebViewClient answers for url. */
    static WebResourceResponse serve(MainActivity a, String url) {
        // The proxy answers every method with the parsed Uri, which suits getUrl.
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
        return shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, r);
    }

    /** Runs the main looper until the JS last handed to the page contains s. */
    static String awaitJs(MainActivity a, String s) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s. Each round first drains posted UI work, so js()
        // calls made from worker threads can land.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = lastJs(a);
            if (js != null && js.contains(s)) return js;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + s + " in " + lastJs(a));
    }

    /** An HTTP server on this machine's loopback; base(s) is its URL with a trailing slash. */
    static HttpServer server(HttpHandler h) throws Exception {
        // Port 0 lets the system pick a free port, which base reads back.
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", h);
        s.start();
        return s;
    }

    static String base(HttpServer s) { return "http://localhost:" + s.getAddress().getPort() + "/"; }

    static void reply(HttpExchange x, int status, byte[] body) throws java.io.IOException {
        // A length of -1 tells HttpServer that no body follows, which suits empty 404 replies;
        // otherwise the exact length is declared.
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }
}
