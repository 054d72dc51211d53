/*
 * Hosts one full-screen WebView that loads a web app from a virtual HTTPS host. Every request to
 * that host is answered from bundled assets or downloaded offline files, never the network. A
 * Bridge exposed to the page as Native lets script call into the activity, and the activity calls
 * page hooks such as __hsDeep, __hsResume, hsBack and __hsNotifPerm by evaluating script. Deep
 * links that arrive before onPageFinished wait in pending until the page takes them. Bar colour,
 * icon contrast, reader mode and keep-screen-on live in a few fields that applyUi writes to the
 * window on the UI thread after each change.
 */
package my.id.highspirit.aethoon;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * WebView shell over assets/www. Web assets load from https://appassets.local/
 * (intercepted in shouldInterceptRequest).
 */
public class MainActivity extends Activity {

    WebView web;                        // package-private: Bridge evaluates JS on it
    /**
     * The initial load is ORIGIN plus "/index.html". Its host must match the "appassets.local"
     * checks in the WebViewClient, or the page would go to the network instead of local().
     */
    static final String ORIGIN = "https://appassets.local";

    private Bridge bridge;
    // Root container: carries status/nav bar padding so content can't hide under them
    private FrameLayout root;
    // Deep link received before the page finished loading; handed over via takePending().
    private String pending = "";
    /**
     * Set once in onPageFinished and never reset. It decides whether deep links and resume notices
     * go straight to the page or are parked or dropped.
     */
    private boolean pageReady = false;
    // In-app reader fullscreen (system bars hidden, screen stays on)
    private boolean immersive = false;
    // 'Immersive Reading': draw edge-to-edge; translucent bars; ignore safe areas (reader only)
    private boolean fullscreen = true;
    /**
     * Only the icon contrast follows this. In reader mode the insets controller path forces light
     * icons regardless.
     */
    private boolean lightBars = false; // true = dark icons on light bars
    private int barColor = Color.parseColor("#0f0f15");
    /**
     * Typed as Object so the field never names an API 33 class. Non-null means the callback is
     * already registered, which makes registerBack a no-op.
     */
    private Object backCb = null;      // API33 predictive back

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Opaque window background (not transparent) so the app never flashes the
        // home/launcher through behind the WebView during activity transitions.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0f0f15")));
        // Root holds the webview; insets become padding on it
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0f0f15"));
        // Insets become padding only on API 35 and up. The padding is recomputed whenever applyUi
        // calls requestApplyInsets after a mode change.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener((v, ins) -> {
                // Immersive READER stays fullscreen (no inset inflation -> no layout jump).
                if (immersive && fullscreen) {
                    v.setPadding(0, 0, 0, 0);
                } else {
                    Insets sb = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    // Example: nav bar bottom 48 px with the keyboard open at 800 px gives 800 px
                    // of bottom padding. With the keyboard closed, ime.bottom is 0 and the padding
                    // falls back to 48.
                    Insets ime = ins.getInsets(WindowInsets.Type.ime()); // soft keyboard height
                    // Apply whichever bottom is larger: nav bar height OR keyboard height -> inputs never hidden behind it
                    v.setPadding(sb.left, sb.top, sb.right, Math.max(sb.bottom, ime.bottom));
                }
                // The insets are returned unconsumed, so the WebView child still receives them.
                return ins;
            });
        }
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0f0f15"));
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Registering the predictive-back callback before the page loads means a back gesture
        // during loading still reaches handleBack.
        registerBack();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);       // local files not used
        s.setAllowContentAccess(false);
        // The page is served via HTTPS (appassets.local); plain-http resources are blocked
        // so nothing on the network can inject script that reaches Native.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets the page start audio or video without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // App webview: disable pinch / double-tap zoom (and its floating +/- buttons) so it feels
        // like a native app, not a zoomable page.
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Pins text scaling at 100% so the system font-size setting doesn't resize the page's
        // layout.
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER); // no edge "glow"/stretch past the top/bottom
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);

        bridge = new Bridge(this);
        // The name "Native" is the global the page script uses. onDestroy removes the same name.
        web.addJavascriptInterface(bridge, "Native");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Only the app host is served locally. Returning null for any other host lets the
                // WebView fetch it normally.
                if (u != null && "appassets.local".equals(u.getHost())) return local(u.getPath());
                return null;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri u = Uri.parse(url);
                // Returning false keeps app-host navigations inside the WebView. Any other URL
                // goes to the system as ACTION_VIEW, and true stops the WebView from navigating.
                // If no app can open it, the exception is swallowed and the tap does nothing.
                if ("appassets.local".equals(u.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) { /* ignore */ }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) { pageReady = true; }
        });

        // Runs before loadUrl, so pageReady is still false and a launch deep link is always parked
        // in pending.
        handleIntent(getIntent());
        applyUi();
        web.loadUrl(ORIGIN + "/index.html");
    }

    /** Serve files under /assets/www/…, plus downloaded offline chapters under /offline/… */
    private WebResourceResponse local(String reqPath) {
        try {
            // A null, empty or "/" path maps to the entry page, e.g. "/" becomes "/index.html".
            String p = (reqPath == null || reqPath.equals("/") || reqPath.length() == 0) ? "/index.html" : reqPath;
            if (p.startsWith("/offline/")) {
                File f = Offline.resolve(this, p);
                return (f != null) ? resp(mime(p), new FileInputStream(f), 200) : notFound();
            }
            if (p.contains("..")) return notFound();
            // Example: "/js/app.js" opens asset "www/js/app.js". A missing asset throws, and the
            // catch turns that into a 404.
            InputStream in = getAssets().open("www" + p);
            return resp(mime(p), in, 200);
        } catch (Exception e) {
            return notFound();
        }
    }

    private WebResourceResponse resp(String type, InputStream in, int status) {
        // The reason phrase is chosen from the status because only 200 and 404 are ever produced
        // here.
        WebResourceResponse r = new WebResourceResponse(type, "UTF-8", status, status == 200 ? "OK" : "Not Found", new HashMap<>(), in);
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-cache"); // app assets are tiny + bundled -> never serve stale
        r.setResponseHeaders(h);
        return r;
    }

    private WebResourceResponse notFound() {
        // Every failure in local() ends here: a plain-text 404 body.
        return resp("text/plain", new ByteArrayInputStream("not found".getBytes()), 404);
    }

    /**
     * Matching is on the lower-cased suffix, e.g. "/img/Logo.PNG" becomes "image/png". Unlisted
     * extensions fall back to application/octet-stream.
     */
    private static String mime(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Custom scheme deep links (aethoon://…) and notification routes are passed to the page. */
    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent); }

    /**
     * An aethoon: data URI wins over a "route" extra. An extra "/series/5" becomes
     * "route:/series/5". An intent with neither leaves route empty and returns without touching
     * pending.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String route = "";
        Uri d = intent.getData();
        if (d != null && "aethoon".equals(d.getScheme())) {
            route = d.toString();                                  // aethoon://…
        } else if (intent.hasExtra("route")) {
            route = "route:" + intent.getStringExtra("route");     // from a notification tap
        }
        if (route.length() == 0) return;
        // Clearing both the data and the extra on the stored intent means a later handleIntent on
        // the same intent finds nothing to route.
        intent.setData(null); // consume so a later recreate can't replay the same deep link
        intent.removeExtra("route");
        // JSONObject.quote turns the route into a valid JS string literal. The __hsDeep&& guard
        // makes the call a no-op if the page hasn't defined the hook.
        if (pageReady) bridge.js("window.__hsDeep&&window.__hsDeep(" + JSONObject.quote(route) + ")");
        else pending = route;
    }

    /**
     * Read-and-clear: the first caller gets the parked route, and later callers get "" until
     * another link is parked.
     */
    String takePending() { String p = pending; pending = ""; return p; }

    @Override
    protected void onResume() {
        super.onResume();
        // tell the page we're foregrounded
        if (pageReady) bridge.js("window.__hsResume&&window.__hsResume()");
    }

    /* The page's hsBack decides whether it handled back; native only moves the app to
     * the background when it says nothing was handled. Predictive back on API33+ feeds the
     * same single entry point. */
    private void registerBack() {
        if (Build.VERSION.SDK_INT >= 33 && backCb == null) {
            OnBackInvokedCallback cb = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
            // The callback field is only set after registration succeeds.
            backCb = cb; // no unregister needed: lives exactly as long as the activity
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() { handleBack(); }

    private void handleBack() {
        // The script yields 1 only when hsBack exists and returns truthy. Its result arrives as
        // the string "1". Anything else, including a missing hook, sends the task to the
        // background instead of finishing the activity.
        web.evaluateJavascript(
                "(window.hsBack&&window.hsBack())?1:0",
                v -> { if (!"1".equals(v)) moveTaskToBack(true); });
    }

    @Override
    protected void onDestroy() { // no orphaned / nested WebViews on config changes
        // Dropping the interface before destroy keeps the bridge from being reachable on a
        // torn-down WebView.
        if (web != null) { web.removeJavascriptInterface("Native"); web.destroy(); }
        super.onDestroy();
    }

    /* ---- status / navigation bars follow the Light/Dark palette ---- */

    void setBars(final String hex, final boolean light) {
        // May be called off the UI thread, so window work is posted to it. An unparsable hex keeps
        // the previous colour, but the light flag is still applied.
        runOnUiThread(() -> {
            try { barColor = Color.parseColor(hex); } catch (Exception ignore) { }
            lightBars = light;
            applyUi();
        });
    }

    /** Immersive reading: hides all system bars so the strip is edge-to-edge. */
    void setReader(final boolean on) {
        runOnUiThread(() -> {
            immersive = on;
            applyUi();
        });
    }

    void setFullscreen(final boolean on) {
        // Takes effect only while the reader is on, because applyUi and the insets listener test
        // immersive && fullscreen together.
        runOnUiThread(() -> { fullscreen = on; applyUi(); });
    }

    /**
     * Must run on the UI thread. It rewrites the whole window state from the fields each time, so
     * the call order of the setters doesn't matter.
     */
    private void applyUi() {
        Window w = getWindow();
        w.setStatusBarColor(barColor);
        w.setNavigationBarColor(barColor);
        // Immersive READER: opaque black under bars. Otherwise the root paints the themed bar
        // colour so unpainted inset regions match the bars.
        if (root != null) {
            // root is null when applyUi runs before onCreate has built the view tree.
            root.setBackgroundColor(immersive ? Color.BLACK : barColor);
            // Re-runs the insets listener so padding switches between zero and the bar or keyboard
            // insets for the new mode.
            if (Build.VERSION.SDK_INT >= 35) root.requestApplyInsets(); // re-pad content for the mode switch
        }

        // Icon contrast: dark icons on light bars, light icons otherwise and while reading.
        // Both bars are set in one mask/value call.
        if (Build.VERSION.SDK_INT >= 30 && w.getInsetsController() != null) {
            // The mask covers both light-icon bits, so a value of 0 clears them. Example:
            // lightBars true and immersive false sets both bits, giving dark icons. Entering the
            // reader clears them, giving light icons.
            int appearance = (lightBars && !immersive) ? (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) : 0;
            w.getInsetsController().setSystemBarsAppearance(
                    appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }

        // keep screen on only while reading
        if (immersive) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Legacy system UI flags carry the icon appearance on older APIs; the reader adds the hide bits.
        int vis = 0;
        if (Build.VERSION.SDK_INT >= 23 && lightBars) vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  // status icons dark
        if (Build.VERSION.SDK_INT >= 26 && lightBars) vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; // nav icons dark
        // Reader with 'Immersive Reading' ON: hide bars as transient overlays. With it OFF the
        // bars stay visible in the reader too.
        if (immersive && fullscreen) vis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The flags are replaced outright rather than OR-ed in, so leaving the reader drops the
        // hide bits.
        w.getDecorView().setSystemUiVisibility(vis);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies bar and visibility state whenever the window regains focus, e.g. after a
        // dialog has covered it.
        if (hasFocus) applyUi();
    }

    /* ---- notifications (Android 13+ runtime permission) ---- */
    boolean notifPermitted() {
        // Below API 33 there is no runtime notification permission, so it counts as granted.
        return Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    void askNotifPermission() {
        if (notifPermitted()) return;
        // Request code 77 is matched in onRequestPermissionsResult to report the answer to the
        // page.
        runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 77));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to the bridge with its request code. bridge is null only
        // before onCreate has created it.
        if (bridge != null) bridge.onPicked(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code == 77) {
            // An empty grants array, as when the request is interrupted, counts as denied. The
            // boolean is concatenated as a bare true or false JS literal.
            boolean granted = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            bridge.js("window.__hsNotifPerm&&window.__hsNotifPerm(" + granted + ")");
        }
    }
}
