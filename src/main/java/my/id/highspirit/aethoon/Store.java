/*
 * Keeps the app's state in one private SharedPreferences file through static getters and setters:
 * the session token and user, an ordered list of base URLs, the relay PIN, sequence, discovery
 * list and refresh time, notification settings, and a free-form string area. Each call reopens the
 * file through sp(). Every write uses apply(), so it returns before the data reaches disk. Lists
 * are stored as JSON array text. Reads drop empty and duplicate entries.
 */
package my.id.highspirit.aethoon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Thin wrapper over SharedPreferences: base list, session, relay and notification state. */
final class Store {

    /**
     * Going through the application context means callers passing any Context, such as an Activity
     * or a Service, all read and write the same "aethoon" file.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("aethoon", Context.MODE_PRIVATE);
    }

    static String token(Context ctx) { return sp(ctx).getString("token", ""); }
    /**
     * A null token is stored as "", so token() cannot tell "never set" apart from "set to null".
     */
    static void setToken(Context ctx, String t) { sp(ctx).edit().putString("token", t == null ? "" : t).apply(); }

    static String user(Context ctx) { return sp(ctx).getString("user", ""); }
    static void setUser(Context ctx, String u) { sp(ctx).edit().putString("user", u == null ? "" : u).apply(); }

    static void clearSession(Context ctx) {
        // Also removes notif_last, so notifLast() returns -1 again for the next login. Bases,
        // relay state and the notification toggle are kept.
        sp(ctx).edit().remove("token").remove("user").remove("notif_last").apply();
    }

    /** Ordered list of base URLs, first one is the main. */
    static List<String> bases(Context ctx) {
        String raw = sp(ctx).getString("bases", "");
        List<String> out = new ArrayList<>();
        try {
            // Empty stored text is read as an empty array. If parsing fails, the catch keeps
            // whatever entries were already collected.
            JSONArray a = new JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < a.length(); i++) {
                String b = a.optString(i, "");
                if (!b.isEmpty() && !out.contains(b)) out.add(b);
            }
        } catch (Exception ignored) {}
        String def = ctx.getString(R.string.default_base);
        // The default base is appended when missing, so the list is never empty. For example,
        // stored ["a","a",""] with default "d" gives ["a","d"].
        if (!out.contains(def)) out.add(def);
        return out;
    }
    /**
     * Writes the list exactly as given, with no filtering. bases() removes duplicates and blanks
     * on the next read.
     */
    static void setBases(Context ctx, List<String> bases) {
        JSONArray a = new JSONArray();
        for (String b : bases) a.put(b);
        sp(ctx).edit().putString("bases", a.toString()).apply();
    }

    // --- relay ---
    /** Relay PIN. Empty = not set up. */
    static String pin(Context ctx) { return sp(ctx).getString("rpin", ""); }
    static void setPin(Context ctx, String p) { sp(ctx).edit().putString("rpin", p == null ? "" : p).apply(); }
    static long rseq(Context ctx) { return sp(ctx).getLong("rseq", 0L); }
    static void setRseq(Context ctx, long seq) { sp(ctx).edit().putLong("rseq", seq).apply(); }
    /** Discovery entries, stored as a JSON array. */
    static List<String> discovery(Context ctx) {
        String raw = sp(ctx).getString("rdisc", "");
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < a.length(); i++) {
                String x = a.optString(i, "");
                if (!x.isEmpty() && !out.contains(x)) out.add(x);
            }
        } catch (Exception ignored) {}
        return out;
    }
    static void setDiscovery(Context ctx, List<String> ids) {
        JSONArray a = new JSONArray();
        for (String i : ids) a.put(i);
        sp(ctx).edit().putString("rdisc", a.toString()).apply();
    }
    /** Time of the last refresh. */
    static long lastRefresh(Context ctx) { return sp(ctx).getLong("rlast", 0L); }
    static void setLastRefresh(Context ctx, long ts) { sp(ctx).edit().putLong("rlast", ts).apply(); }

    /**
     * Index 0 always exists, because bases() adds the default when it is absent.
     */
    static String main(Context ctx) { return bases(ctx).get(0); }

    // --- notifications ---
    static boolean notifEnabled(Context ctx) { return sp(ctx).getBoolean("notif", true); }
    static void setNotif(Context ctx, boolean on) { sp(ctx).edit().putBoolean("notif", on).apply(); }
    /** -1 when unset. */
    static long notifLast(Context ctx) { return sp(ctx).getLong("notif_last", -1); }
    static void setNotifLast(Context ctx, long id) { sp(ctx).edit().putLong("notif_last", id).apply(); }

    // --- generic string store (x_ prefixed) ---
    static String get(Context ctx, String key) { return sp(ctx).getString("x_" + key, ""); }
    static void put(Context ctx, String key, String value) {
        sp(ctx).edit().putString("x_" + key, value).apply();
    }
}
