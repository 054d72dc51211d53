/*
 * Wraps HttpURLConnection for three jobs: JSON API calls that try each base address in turn,
 * downloads staged through a .part file, and reads capped at a byte limit. All three use open for
 * the same timeouts and copy for the byte cap. An over-size body therefore surfaces as an
 * IOException, just like a network failure.
 */
package my.id.highspirit.aethoon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** HttpURLConnection helpers: API calls over the base list, page downloads, bounded reads. */
final class Http {

    private Http() {}

    /**
     * The result of an API call, whose status may be an error; body is "" when the server sent
     * none.
     */
    static final class Res {
        final int status;
        final String body;
        Res(int status, String body) { this.status = status; this.body = body; }
    }

    /** method base+path with a JSON body and the bearer token; the next base only when one can't be reached. */
    static Res api(List<String> bases, String method, String path, String body, String token) throws IOException {
        // Thrown as it is when bases is empty. Otherwise each base's failure replaces it, so the
        // caller sees the last base's exception.
        IOException last = new IOException("no base");
        for (String base : bases) {
            try {
                HttpURLConnection c = open(base + path);
                c.setRequestMethod(method);
                c.setRequestProperty("Accept", "application/json");
                if (token != null && token.length() != 0) c.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
                }
                int st = c.getResponseCode();
                // Any status that is reached counts as an answer, 4xx and 5xx included, and is
                // returned without trying the next base. Error bodies come from getErrorStream,
                // which can be null.
                InputStream in = st >= 400 ? c.getErrorStream() : c.getInputStream();
                // A body over 4 << 20 bytes (4 MiB) throws inside the try, so an over-size reply
                // also moves on to the next base.
                return new Res(st, in == null ? "" : readAll(in, 4 << 20));
            } catch (IOException e) { last = e; }
        }
        throw last;
    }

    /** GET url into file through file.part, renamed at the end; the referer is sent when not null.
     *  Fails on a non-2xx answer or past maxBytes, leaving no file. Returns the bytes written. */
    static long download(String url, File file, String referer, long maxBytes) throws IOException {
        HttpURLConnection c = open(url);
        if (referer != null) c.setRequestProperty("Referer", referer);
        // Writing to file.part keeps a half-written download from ever appearing under the final
        // name.
        File tmp = new File(file.getPath() + ".part");
        try {
            int st = c.getResponseCode();
            // st / 100 keeps only 200–299, so a 304 fails just as a 404 does.
            if (st / 100 != 2) throw new IOException("HTTP " + st + " " + url);
            long n;
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
                n = copy(in, os, maxBytes);
            }
            if (!tmp.renameTo(file)) throw new IOException("rename " + file);
            return n;
        } finally {
            // After a successful rename tmp no longer exists, so this removes only a partial file
            // left by a failure.
            tmp.delete();
            c.disconnect();
        }
    }

    /** The stream as UTF-8 text; closes it; fails past max bytes. */
    static String readAll(InputStream in, int max) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(i, out, max);
            return out.toString("UTF-8");
        }
    }

    private static long copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] b = new byte[16384];
        long n = 0;
        // The count is checked before writing, so exactly max bytes pass and the chunk that
        // crosses the limit is never written. With max 4, a 5-byte stream read in one chunk throws
        // with nothing written.
        for (int r; (r = in.read(b)) != -1; ) {
            n += r;
            if (n > max) throw new IOException("over " + max + " bytes");
            out.write(b, 0, r);
        }
        return n;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s between reads. Either timeout raises an IOException, which api
        // treats as an unreachable base.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        return c;
    }
}
