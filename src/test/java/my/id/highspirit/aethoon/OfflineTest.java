/*
 * Tests chapter downloads through Offline.start and the Bridge against a local server that holds
 * three small files. The files are then read back through Offline.resolve and the app's /offline/
 * serving. Offline reports progress as (key, done, pages, state). run collects those reports until
 * a state ends in done, err or cancel. The server logs each requested path in asked, so tests can
 * tell which pages were fetched.
 */
package my.id.highspirit.aethoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 and 3: chapter downloads through the Bridge, and reading them back from /offline/. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Maps a request path to its content; any path not in the map gets a 404 with an empty body.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        files.put("/p0.png", new byte[]{1, 2, 3});
        files.put("/p1.jpg", new byte[]{4, 5});
        files.put("/cover.jpg", new byte[]{6});
        server = App.server(x -> {
            String p = x.getRequestURI().getPath();
            asked.add(p);
            byte[] b = files.get(p);
            App.reply(x, b == null ? 404 : 200, b == null ? new byte[0] : b);
        });
    }

    @After
    public void stop() { server.stop(0); }

    private JSONArray pages(String... paths) {
        JSONArray a = new JSONArray();
        for (String p : paths) a.put(App.base(server) + p);
        return a;
    }

    /** Runs Offline.start to its end and gives the states it reported. */
    private List<String> run(String key, JSONArray pages, Offline.Listener also) throws Exception {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        // Each report is queued as done/pages state, for example "1/2 run", and also passed to the
        // extra listener when one is given.
        Offline.start(c, key, "{}", pages, null, (k, done, n, state) -> {
            q.add(done + "/" + n + " " + state);
            if (also != null) also.onState(k, done, n, state);
        });
        List<String> states = new java.util.ArrayList<>();
        // The for loop adds each polled report after the check, so the list ends with the terminal
        // report. If nothing arrives within 10 s, poll yields null and the loop ends with an
        // exception.
        for (String s = ""; !s.matches(".*(done|err|cancel)"); states.add(s)) s = q.poll(10, TimeUnit.SECONDS);
        return states;
    }

    @Test
    public void chapterDownloadsListsServesOfflineAndRemoves() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge n = App.nativ(a);
        // true only means the job started. The finish arrives later as a JS call, so the test
        // waits for the text done.
        assertTrue(n.offlineStart("ch-1", "{\"title\":\"One\"}", pages("p0.png", "p1.jpg").toString(), App.base(server) + "cover.jpg"));
        App.awaitJs(a, "done");
        assertEquals("window.__hsOffline&&window.__hsOffline(\"ch-1\",2,2,\"done\")", App.lastJs(a));

        JSONArray list = new JSONArray(n.offlineList());
        assertEquals(1, list.length());
        JSONObject m = list.getJSONObject(0);
        assertEquals("ch-1", m.getString("key"));
        assertEquals("One", m.getString("title"));
        assertTrue(m.getBoolean("done"));
        // have counts the pages on disk, and files names them by index with the source extension:
        // p0.png becomes 0.png.
        assertEquals(2, m.getInt("have"));
        assertTrue(m.getBoolean("has_cover"));
        assertEquals("[\"0.png\",\"1.jpg\"]", m.getJSONArray("files").toString());

        WebResourceResponse r = App.serve(a, "https://appassets.local/offline/ch-1/0.png");
        assertEquals(200, r.getStatusCode());
        assertEquals("image/png", r.getMimeType());
        assertArrayEquals(new byte[]{1, 2, 3}, r.getData().readAllBytes());
        assertEquals(200, App.serve(a, "https://appassets.local/offline/ch-1/cover.jpg").getStatusCode());
        // meta.json sits in the folder but is not served; only page files and the cover are.
        assertEquals(404, App.serve(a, "https://appassets.local/offline/ch-1/meta.json").getStatusCode());

        n.offlineRemove("ch-1");
        assertEquals("[]", n.offlineList());
        // Removal deletes the folder, so the list is empty and the total is 0.
        assertEquals(0, n.offlineTotal());
    }

    @Test
    public void pageOnDiskIsNotFetchedAgain() throws Exception {
        File dir = new File(Offline.root(c), "ch-2");
        dir.mkdirs();
        // A single byte already in 0.png makes that page count as present. Only p1.jpg is
        // requested, yet run still reports every step from 0/2 to 2/2.
        try (FileOutputStream os = new FileOutputStream(new File(dir, "0.png"))) { os.write(9); }
        assertEquals(List.of("0/2 run", "1/2 run", "2/2 run", "2/2 done"), run("ch-2", pages("p0.png", "p1.jpg"), null));
        // No cover request appears either, since run passes null for the cover.
        assertEquals(List.of("/p1.jpg"), asked);
    }

    @Test
    public void failedPageEndsInErrAndLeavesNoPageFile() throws Exception {
        // missing.jpg answers 404, so the job stops in err. The folder keeps the saved 0.png and
        // meta.json, with no file or .part for page 1.
        assertEquals("0/2 err", last(run("ch-3", pages("p0.png", "missing.jpg"), null)));
        File dir = new File(Offline.root(c), "ch-3");
        assertArrayEquals(new String[]{"0.png", "meta.json"}, sorted(dir.list()));
    }

    @Test
    public void cancelDeletesTheFolder() throws Exception {
        // Cancelling from the first report (done 0) stops the job before any page is counted, and
        // the chapter folder is deleted.
        Offline.Listener cancel = (k, done, n, state) -> { if (done == 0) Offline.cancel(k); };
        assertEquals("0/2 cancel", last(run("ch-4", pages("p0.png", "p1.jpg"), cancel)));
        assertFalse(new File(Offline.root(c), "ch-4").exists());
    }

    @Test
    public void badKeyIsRefusedAndResolveStaysInsideTheKey() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(App.nativ(a).offlineStart("../up", "{}", pages("p0.png").toString(), ""));
        run("ch-6", pages("p0.png"), null);
        new File(Offline.root(c), "ch-6/sub").mkdirs();
        assertTrue(Offline.resolve(c, "/offline/ch-6/0.png").isFile());
        assertNull(Offline.resolve(c, "/offline/ch-6/meta.json"));
        assertNull(Offline.resolve(c, "/offline/ch-6/sub/0.png"));
        assertNull(Offline.resolve(c, "/offline/../ch-6/0.png"));
        // The root holds only ch-6, so the refused key created nothing there.
        assertEquals(1, Offline.root(c).list().length);
    }

    private static String last(List<String> l) { return l.get(l.size() - 1); }

    private static String[] sorted(String[] a) { java.util.Arrays.sort(a); return a; }
}
