/*
 * Checks the update poll end to end against a local HTTP server. setSession schedules a periodic,
 * persisted job. NotifyService.poll asks the first reachable base for items since the stored
 * cursor, posts one notification per item and moves the cursor to the server's last. The handler
 * answers every request with the current status and body fields, which tests change between polls,
 * and records each request in asked.
 */
package my.id.highspirit.aethoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4 and 10: the session, and the update poll that turns new items into notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    /**
     * Concurrent list and volatile fields, because the server's handler thread reads and writes
     * these while the test thread does too.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>(); // "auth query" per request
    private volatile int status = 200;
    private volatile String body = "";
    private HttpServer server;
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private Bridge n;

    @Before
    public void start() throws Exception {
        server = App.server(x -> {
            asked.add(x.getRequestHeaders().getFirst("Authorization") + " " + x.getRequestURI());
            App.reply(x, status, body.getBytes(StandardCharsets.UTF_8));
        });
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        n = App.nativ(a);
        // The local server heads the base list, so every poll reaches it first.
        n.setBases(new JSONArray().put(App.base(server)).toString());
    }

    @After
    public void stop() { server.stop(0); }

    private JobScheduler jobs() { return (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE); }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pollPostsNewItemsAndTapOpensTheirUrl() throws Exception {
        n.setSession("ana", "t0k");
        // The job must survive reboots (persisted) and may run on any network.
        JobInfo job = jobs().getPendingJob(NotifyService.JOB_ID);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        body = "{\"ok\":true,\"last\":3,\"items\":[]}";
        // A poll with no items posts nothing but still takes last 3 as the cursor.
        NotifyService.poll(a);
        assertEquals(0, posted().size());
        assertEquals(3, Store.notifLast(a));

        body = "{\"ok\":true,\"last\":5,\"items\":[{\"id\":4,\"title\":\"A\",\"body\":\"a\",\"url\":\"https://x.org/4\"},"
                + "{\"id\":5,\"title\":\"B\",\"body\":\"b\",\"url\":\"https://x.org/5\"}]}";
        NotifyService.poll(a);
        // The second request (index 1) sends the token as a bearer header and the stored cursor as
        // since=3.
        assertEquals("Bearer t0k /notifications/poll?since=3", asked.get(1));
        assertEquals(2, posted().size());
        // Items 4 and 5 give two notifications, and the cursor moves to last, 5.
        assertEquals(5, Store.notifLast(a));

        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        App.pageLoaded(a);
        c.newIntent(tap);
        // The tap opens MainActivity, which hands the item's url to the page through __hsDeep as
        // route: followed by the url, once the page has loaded.
        assertTrue(App.lastJs(a).contains("__hsDeep(" + JSONObject.quote("route:https://x.org/4") + ")"));
    }

    @Test
    public void permissionAnswerReachesThePage() {
        n.askNotifPermission();
        // 77 is the request code the activity uses to ask for the permission; the answer for that
        // code reaches the page as a boolean.
        assertEquals(77, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(77, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("window.__hsNotifPerm&&window.__hsNotifPerm(true)", App.lastJs(a));
    }

    @Test
    public void unauthorizedKeepsTheCursor() throws Exception {
        n.setSession("ana", "old");
        Store.setNotifLast(a, 7);
        status = 401;
        body = "{\"ok\":false}";
        NotifyService.poll(a);
        // A 401 leaves the cursor at 7, so no items are skipped past it.
        assertEquals(7, Store.notifLast(a));
    }

    @Test
    public void signedOutOrSwitchedOffMakesNoRequest() throws Exception {
        // Polling before any session and after setNotif(false) must both stay silent; asked counts
        // requests across both polls.
        NotifyService.poll(a);
        n.setSession("ana", "t0k");
        n.setNotif(false);
        assertNull(jobs().getPendingJob(NotifyService.JOB_ID));
        NotifyService.poll(a);
        assertEquals(0, asked.size());
    }

    @Test
    public void unreachableFirstBaseFallsToTheNext() throws Exception {
        int closed;
        // Binding port 0 and closing the socket gives a port with nothing listening, so the first
        // base refuses the connection and api moves on to the second.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        n.setBases(new JSONArray().put("http://localhost:" + closed + "/").put(App.base(server)).toString());
        n.setSession("ana", "t0k");
        body = "{\"ok\":true,\"last\":2,\"items\":[]}";
        NotifyService.poll(a);
        // Exactly one request reached the server, because the refused base never got that far.
        assertEquals(1, asked.size());
        assertEquals(2, Store.notifLast(a));
    }

    @Test
    public void signOutCancelsTheJobAndForgetsTheCursor() {
        n.setSession("ana", "t0k");
        Store.setNotifLast(a, 9);
        n.signOut();
        assertNull(jobs().getPendingJob(NotifyService.JOB_ID));
        // Sign-out resets the cursor to -1, and the token reads back as "".
        assertEquals(-1, Store.notifLast(a));
        assertEquals("", n.token());
    }
}
