/*
 * Exposes the methods the page calls as window.Native and routes each one to MainActivity, Store,
 * Offline or NotifyService. Answers that arrive later, such as download progress and a picked
 * file's text, come back as a JS call string that js runs in the WebView. WebView calls
 * @JavascriptInterface methods off the UI thread, so anything that touches the WebView or starts
 * an activity is posted with runOnUiThread. Each callback is guarded with window.__name&&, so it
 * does nothing when the page has not defined that handler.
 */
package my.id.highspirit.aethoon;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The page's window.Native: hands its calls on to MainActivity, Store, Offline and
 *  NotifyService, and evaluates JS back in the page. */
final class Bridge {

    /**
     * Request code of the pick Intent; onPicked ignores results that carry any other code.
     */
    static final int PICK = 78;
    private final MainActivity a;

    Bridge(MainActivity a) { this.a = a; }

    /** Evaluate code in the page, on the UI thread. */
    void js(final String code) {
        // evaluateJavascript must run on the UI thread, but its callers here run on the bridge
        // thread or in a progress callback. The null callback discards the script's result.
        a.runOnUiThread(() -> a.web.evaluateJavascript(code, null));
    }

    /* ---- deep links, bars, reader ---- */
    @JavascriptInterface public String takePending() { return a.takePending(); }
    @JavascriptInterface public void setBars(String hex, boolean light) { a.setBars(hex, light); }
    @JavascriptInterface public void setReader(boolean on) { a.setReader(on); }
    @JavascriptInterface public void setFullscreen(boolean on) { a.setFullscreen(on); }

    /* ---- offline chapters; progress reaches window.__hsOffline(key, done, pages, state) ---- */
    @JavascriptInterface public boolean offlineStart(String key, String metaJson, String pagesJson, String cover) {
        // A key that Offline.safeKey rejects, such as "../up" in the tests, is refused before
        // Offline.start runs.
        if (Offline.safeKey(key) == null) return false;
        try {
            // Malformed pagesJson throws here and makes the call return false. Each progress
            // report becomes a page call: key ch-1 with 2 of 2 pages done runs
            // window.__hsOffline("ch-1",2,2,"done"), with strings escaped by JSONObject.quote and
            // the counts written in as numbers.
            Offline.start(a, key, metaJson, new JSONArray(pagesJson), cover, (k, done, pages, state) ->
                    js("window.__hsOffline&&window.__hsOffline(" + JSONObject.quote(k) + "," + done + ","
                            + pages + "," + JSONObject.quote(state) + ")"));
            return true;
        } catch (Exception e) { return false; }
    }
    @JavascriptInterface public void offlineCancel(String key) { Offline.cancel(key); }
    @JavascriptInterface public String offlineList() { return Offline.list(a); }
    @JavascriptInterface public void offlineRemove(String key) { Offline.remove(a, key); }
    @JavascriptInterface public long offlineTotal() { return Offline.total(a); }

    /* ---- session and update notifications ---- */
    @JavascriptInterface public void setSession(String user, String token) {
        Store.setUser(a, user);
        Store.setToken(a, token);
        // Scheduling comes after the token is stored, and only when updates are switched on; with
        // them off, the session is saved but no poll job is made.
        if (Store.notifEnabled(a)) NotifyService.schedule(a);
    }
    @JavascriptInterface public String user() { return Store.user(a); }
    @JavascriptInterface public String token() { return Store.token(a); }
    /**
     * The tests expect the token to read back as "" and the update cursor as -1 afterwards.
     */
    @JavascriptInterface public void signOut() { Store.clearSession(a); NotifyService.cancel(a); }
    @JavascriptInterface public boolean notifEnabled() { return Store.notifEnabled(a); }
    @JavascriptInterface public void setNotif(boolean on) {
        Store.setNotif(a, on);
        // The choice is saved first and the job is then scheduled or cancelled to match, so the
        // stored flag and the scheduler agree.
        if (on) NotifyService.schedule(a); else NotifyService.cancel(a);
    }
    @JavascriptInterface public boolean notifPermitted() { return a.notifPermitted(); }
    @JavascriptInterface public void askNotifPermission() { a.askNotifPermission(); }

    /* ---- stored state: base list, generic store, relay ---- */
    @JavascriptInterface public String bases() { return new JSONArray(Store.bases(a)).toString(); }
    @JavascriptInterface public void setBases(String json) { Store.setBases(a, strings(json)); }
    @JavascriptInterface public String main() { return Store.main(a); }
    @JavascriptInterface public String get(String key) { return Store.get(a, key); }
    @JavascriptInterface public void put(String key, String value) { Store.put(a, key, value); }
    @JavascriptInterface public String pin() { return Store.pin(a); }
    @JavascriptInterface public void setPin(String pin) { Store.setPin(a, pin); }
    @JavascriptInterface public long rseq() { return Store.rseq(a); }
    @JavascriptInterface public void setRseq(long seq) { Store.setRseq(a, seq); }
    @JavascriptInterface public String discovery() { return new JSONArray(Store.discovery(a)).toString(); }
    @JavascriptInterface public void setDiscovery(String json) { Store.setDiscovery(a, strings(json)); }
    @JavascriptInterface public long lastRefresh() { return Store.lastRefresh(a); }
    @JavascriptInterface public void setLastRefresh(long ts) { Store.setLastRefresh(a, ts); }

    /** A JSON array's items as strings; malformed JSON gives an empty list. */
    private static List<String> strings(String json) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray x = new JSONArray(json);
            // optString with a fallback of "" turns each item into text, so a number item arrives
            // as its digits.
            for (int i = 0; i < x.length(); i++) out.add(x.optString(i, ""));
        } catch (Exception e) { /* ignore */ }
        return out;
    }

    /* ---- file pick: the picked file's text reaches window.__hsPicked(text), null when cancelled ---- */
    @JavascriptInterface public void pick(String mime) {
        // An empty or null mime opens the picker for any type. CATEGORY_OPENABLE asks only for
        // content that openInputStream can read.
        final Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime == null || mime.length() == 0 ? "*/*" : mime);
        a.runOnUiThread(() -> {
            // startActivityForResult needs the UI thread. If no app handles the Intent, the
            // exception is swallowed and the page hears nothing back.
            try { a.startActivityForResult(i, PICK); } catch (Exception e) { /* ignore */ }
        });
    }

    void onPicked(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK) return;
        String text = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The read throws past 1 << 20 bytes (1 MiB). That, an unreadable URI, or a failed
            // open all leave text null, so the page sees the same null as a cancel.
            try { text = Http.readAll(a.getContentResolver().openInputStream(data.getData()), 1 << 20); }
            catch (Exception e) { /* ignore */ }
        }
        // JSONObject.quote turns any file text into one JS string literal, so héllo "x" arrives as
        // "héllo \"x\"". A null text is sent as the bare literal null.
        js("window.__hsPicked&&window.__hsPicked(" + (text == null ? "null" : JSONObject.quote(text)) + ")");
    }
}
