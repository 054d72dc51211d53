/*
 * Runs a periodic JobScheduler job that polls the server for new notifications and posts each one
 * as a system notification. schedule and cancel manage the single job under JOB_ID. onStartJob
 * hands the work to a background thread that runs poll, which reads the sign-in token and cursor
 * from Store, calls Http.api, posts each new item through show, and advances the stored cursor.
 * show makes sure the channel exists, then builds a PendingIntent that reopens MainActivity with
 * the item's url as the "route" extra, which MainActivity.handleIntent forwards to the page.
 */
package my.id.highspirit.aethoon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Periodic in-app update notifications via JobScheduler (~15m, network-required, persisted
 *  across reboot). Polls notifications/poll and posts a system notification whose tap deep-
 *  links back into the app. */
public class NotifyService extends JobService {

    static final int JOB_ID = 4101;
    static final String CH = "aethoon_updates";

    /** Schedules the periodic poll job. */
    static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
            // Rescheduling with the same JOB_ID replaces the existing job rather than adding a
            // second one.
            js.schedule(new JobInfo.Builder(JOB_ID,
                            new ComponentName(ctx, NotifyService.class))
                    .setPeriodic(15L * 60 * 1000)                // 15 min
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)                          // survive reboot
                    .build());
        } catch (Exception e) { /* ignore */ }
    }
    static void cancel(Context ctx) {
        try { ((JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE)).cancel(JOB_ID); }
        catch (Exception e) { /* ignore */ }
    }

    @Override
    public boolean onStartJob(final JobParameters p) {
        // Returning true below tells JobScheduler the work continues on this thread.
        // jobFinished(p, false) then reports completion without asking for a retry, even when poll
        // threw.
        new Thread(new Runnable() { public void run() {
            try { poll(NotifyService.this); } catch (Exception e) { /* best-effort */ }
            jobFinished(p, false);
        }}).start();
        return true;
    }
    /**
     * Returning false means an interrupted run is not rescheduled; the next periodic run polls
     * again.
     */
    @Override public boolean onStopJob(JobParameters p) { return false; }

    /**
     * One poll: read since=notif_last, post notifications for new items (title/body/url), then
     * advance the cursor to the newest shown id (or the server's last when nothing is new) so
     * nothing is re-shown. The first run (no cursor yet) posts nothing — it just sets the
     * baseline so the user isn't flooded with the inbox's backlog.
     */
    static void poll(Context ctx) throws Exception {
        String tok = Store.token(ctx);
        // An empty token or disabled setting ends the run without touching the cursor.
        if (tok.length() == 0 || !Store.notifEnabled(ctx)) return;          // signed out / opted out
        long since = Store.notifLast(ctx);
        Http.Res r = Http.api(Store.bases(ctx), "GET",
                "notifications/poll?since=" + (since < 0 ? 0 : since), null, tok);
        if (r.status == 401) return;                                        // expired: sign in again
        if (r.status != 200) return;                                        // quiet; retry next tick
        JSONObject o = new JSONObject(r.body);
        if (!o.optBoolean("ok")) return;
        long last = o.optLong("last", 0);
        // First run: the cursor becomes the server's last id and nothing is shown.
        if (since < 0) { Store.setNotifLast(ctx, last); return; }           // baseline, no blast
        JSONArray items = o.optJSONArray("items");
        long newest = last;
        if (items != null && items.length() > 0) {
            // Example: since 10 with item ids 11 and 12 gives newest 12. Items without ids leave
            // newest at since. With no items, newest is the server's last, e.g. 15.
            newest = since;
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                show(ctx, it);
                newest = Math.max(newest, it.optLong("id", 0));
            }
        }
        // The max with since keeps the cursor from moving backwards.
        Store.setNotifLast(ctx, Math.max(newest, since));
    }

    /** Create the channel (API26+). NotificationChannel is reached reflectively. */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            Class<?> channelClass = Class.forName("android.app.NotificationChannel");
            // Creating a channel with an id that already exists does not add a new channel, so
            // calling this before every post is harmless.
            Object ch = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(CH, "Update & aktivitas", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            NotificationManager.class.getMethod("createNotificationChannel", channelClass).invoke(nm, ch);
        } catch (Exception e) { /* ignore */ }
    }

    /** Build + post one notification; tapping it relaunches the activity with the item's url
     *  as the "route" extra. */
    static void show(Context ctx, JSONObject it) {
        try {
            ensureChannel(ctx);
            // The item id, narrowed to int, serves as both the notification id and the
            // PendingIntent request code. Distinct items therefore keep separate intents under
            // FLAG_UPDATE_CURRENT, while a repeated id replaces the earlier one.
            int id = (int) it.optLong("id", System.currentTimeMillis() / 1000);
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            open.putExtra("route", it.optString("url", ""));
            PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title = it.optString("title", "Aethoon");
            String body = it.optString("body", "");

            Notification.Builder nb = new Notification.Builder(ctx)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            if (Build.VERSION.SDK_INT >= 26) {
                // setChannelId is found reflectively, so the builder call compiles without API 26
                // classes. Without a channel, posts on API 26+ would not be shown.
                try { Notification.Builder.class.getMethod("setChannelId", String.class)
                        .invoke(nb, CH); } catch (Exception e) { /* ignore */ }
            }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            nm.notify(id, nb.build());
        } catch (Exception e) { /* ignore */ }
    }
}
