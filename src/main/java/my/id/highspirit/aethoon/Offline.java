/*
 * Downloads a chapter's page images and cover into files/offline/<key>/ and serves them back
 * through resolve for MainActivity's /offline/ routes. start queues the work on one background
 * thread. For each page it writes meta.json, then the images, then rewrites meta.json with
 * done=true. Listener calls report progress, cancellation or error. cancel and remove share the
 * CANCEL set with the worker, which checks it between pages. list rebuilds the catalogue for the
 * page from each folder's meta.json plus the files actually on disk.
 */
package my.id.highspirit.aethoon;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chapter downloads + a local page server at /offline/<key>/<file>. */
final class Offline {

    /**
     * One worker thread, so downloads run one at a time in the order they were started.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    /**
     * Keys asked to stop. The set is always accessed under its own lock because cancel runs on
     * other threads.
     */
    private static final Set<String> CANCEL = new HashSet<>();

    private Offline() {}

    static File root(Context c) {
        File d = new File(c.getFilesDir(), "offline");
        d.mkdirs();
        return d;
    }

    /** Allowed characters for an offline folder key. */
    static String safeKey(String k) {
        // Allows 1 to 100 characters from lower-case letters, digits, underscore and hyphen, so a
        // key can never contain "/" or "..".
        return (k != null && k.matches("^[a-z0-9_\\-]{1,100}$")) ? k : null;
    }

    static String ext(String url) {
        String u = url;
        int q = u.indexOf('?');
        if (q > 0) u = u.substring(0, q);
        int dot = u.lastIndexOf('.');
        String e = (dot >= 0) ? u.substring(dot + 1).toLowerCase() : "";
        // Anything outside the five image types, including a URL with no dot, is stored as "jpg".
        return e.matches("^(jpg|jpeg|png|webp|gif)$") ? e : "jpg";
    }

    interface Listener {
        void onState(String key, int done, int pages, String state);
    }

    /** Download all pages + cover to files/offline/<key>/, reporting progress. */
    static void start(final Context c, final String key, final String metaJson,
                      final JSONArray pages, final String cover, final Listener ls) {
        // A fresh start clears any earlier cancel for this key. A cancel issued before this call
        // has no effect.
        synchronized (CANCEL) { CANCEL.remove(key); }
        POOL.execute(new Runnable() { public void run() {
            File dir = new File(root(c), key);
            dir.mkdirs();
            int total = pages.length();
            JSONObject m;
            try {
                m = (metaJson != null && metaJson.length() != 0) ? new JSONObject(metaJson) : new JSONObject();
                m.put("pages", total);
                m.put("done", false);
                m.put("ts", System.currentTimeMillis() / 1000);
                // meta.json exists with done=false before any image is fetched, so list shows the
                // download while it runs.
                writeMeta(dir, m);
                ls.onState(key, 0, total, "run");
                long bytes = 0;
                // cover first (best-effort)
                if (cover != null && cover.startsWith("http")) {
                    try { bytes += Http.download(cover, new File(dir, "cover.jpg"), null, 6L << 20); } catch (Exception ign) { /* best-effort cover */ }
                }
                for (int i = 0; i < total; i++) {
                    boolean stop;
                    // Cancellation is checked before each page. The page in progress finishes,
                    // then the whole folder is deleted.
                    synchronized (CANCEL) { stop = CANCEL.contains(key); }
                    if (stop) {
                        deleteDir(dir);
                        ls.onState(key, i, total, "cancel");
                        return;
                    }
                    String url = pages.getString(i);
                    File f = new File(dir, i + "." + ext(url));
                    // Reuse a page already on disk (an interrupted download resumes instead of
                    // re-fetching every page); the terminal meta.done marks completeness.
                    if (!(f.exists() && f.length() != 0)) bytes += Http.download(url, f, null, 25L << 20);
                    else bytes += f.length();
                    ls.onState(key, i + 1, total, "run");
                }
                m.put("done", true);
                m.put("bytes", bytes);
                writeMeta(dir, m);
                ls.onState(key, total, total, "done");
            } catch (Exception e) {
                // Any failure reports 0 done, but the partial folder and its done=false meta stay
                // on disk.
                ls.onState(key, 0, total, "err");
            }
        }});
    }

    static void cancel(String key) {
        synchronized (CANCEL) { CANCEL.add(key); }
    }

    static void writeMeta(File dir, JSONObject m) throws Exception {
        FileOutputStream os = new FileOutputStream(new File(dir, "meta.json"));
        // The whole file is overwritten each time, so the final write replaces done=false.
        try { os.write(m.toString().getBytes("UTF-8")); } finally { os.close(); }
    }

    /** Array of {meta fields…, key, size, have, has_cover, files[]}. */
    static String list(Context c) {
        JSONArray out = new JSONArray();
        File r = root(c);
        File[] dirs = r.listFiles();
        if (dirs != null) for (File d : dirs) {
            File mf = new File(d, "meta.json");
            // Folders without meta.json are not listed.
            if (!mf.isFile()) continue;
            try {
                JSONObject m = new JSONObject(Http.readAll(new FileInputStream(mf), 200_000));
                m.put("key", d.getName());
                m.put("size", dirSize(d));
                // Real downloaded-page count (a partial download shows have<pages).
                int have = 0;
                String[] names = d.list();
                if (names != null) for (String nm : names) {
                    // Counts names like "7.webp"; cover.jpg and meta.json don't match.
                    if (nm.matches("^[0-9]+\\.[a-z]+$")) have++;
                }
                m.put("have", have);
                m.put("has_cover", new File(d, "cover.jpg").isFile());
                // files[i] = actual file for expected page i (any image ext); "" where missing.
                String[] fls = new String[m.optInt("pages", 0)];
                for (int i = 0; i < fls.length; i++) fls[i] = findPage(d, i);
                JSONArray fl = new JSONArray();
                for (String s : fls) fl.put(s == null ? "" : s);
                m.put("files", fl);
                out.put(m);
            } catch (Exception ign) { /* unreadable meta; skip dir */ }
        }
        return out.toString();
    }

    /** Actual filename for page index (any image extension) within the dir, or null. */
    private static String findPage(File dir, int i) {
        // Extensions are tried in a fixed order, and the first existing file wins.
        for (String e : new String[]{"jpg", "jpeg", "png", "webp", "gif"})
            if (new File(dir, i + "." + e).isFile()) return i + "." + e;
        return null;
    }

    static void remove(Context c, String key) {
        // Flags the key first so a running download stops, then deletes whatever is on disk now.
        cancel(key);
        deleteDir(new File(root(c), key));
    }

    static long total(Context c) {
        return dirSize(root(c));
    }

    static long dirSize(File d) {
        long s = 0;
        File[] fs = d.listFiles();
        // Recurses into subfolders. An unreadable folder, for which listFiles returns null, counts
        // as 0.
        if (fs != null) for (File f : fs) s += f.isDirectory() ? dirSize(f) : f.length();
        return s;
    }

    /**
     * Children are deleted before the folder, which can only be removed once empty.
     */
    static void deleteDir(File d) {
        File[] fs = d.listFiles();
        if (fs != null) for (File f : fs) {
            if (f.isDirectory()) deleteDir(f);
            else f.delete();
        }
        d.delete();
    }

    /** Resolve /offline/<key>/<file> -> File, or null if invalid/absent. Strict so a
     *  crafted path can never reach outside files/offline/<key>/. */
    static File resolve(Context c, String urlPath) {
        // Example: "/offline/ch-12/3.webp" splits into "offline", "ch-12" and "3.webp". Any other
        // segment count, such as a nested path, returns null.
        String[] s = urlPath.replaceAll("^/+", "").split("/");
        if (s.length != 3 || !"offline".equals(s[0])) return null;
        if (safeKey(s[1]) == null) return null;
        // The file must be a numbered image or exactly cover.jpg, so meta.json is never served.
        if (!s[2].matches("^([0-9]+\\.(jpg|jpeg|png|webp|gif)|cover\\.jpg)$")) return null;
        File f = new File(new File(root(c), s[1]), s[2]);
        return f.isFile() ? f : null;
    }
}
