/*
 * A small stand-in for the app's API server, for trying the app on this machine; it is not the
 * real server, and its sign-in is a plain stand-in: one token, given as the third argument or
 * made at start, and printed. Run: java stubs/ApiStub.java [port=8080] [folder=.] [token]
 *   GET  /notifications/poll?since=N  with "Authorization: Bearer <token>":
 *        {"ok":true,"last":<newest id>,"items":[{id,title,body,url} for each id > N]}, else 401
 *   POST /notifications  {"title":…,"body":…,"url":…}: adds an item, ids rising from 1
 *   GET  /<path>  a file of the folder, so a chapter's pages and cover can be downloaded from here
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {

    private static final List<String> ITEMS = new ArrayList<>(); // item JSON; id = index + 1

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        String token = args.length > 2 ? args[2] : UUID.randomUUID().toString();
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        s.createContext("/notifications", x -> {
            String path = x.getRequestURI().getPath();
            if ("POST".equals(x.getRequestMethod()) && path.equals("/notifications")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!body.startsWith("{") || !body.endsWith("}")) { reply(x, 400, "{\"ok\":false}"); return; }
                String inner = body.substring(1, body.length() - 1).trim();
                int id;
                synchronized (ITEMS) {
                    id = ITEMS.size() + 1;
                    ITEMS.add("{\"id\":" + id + (inner.isEmpty() ? "" : "," + inner) + "}");
                }
                reply(x, 200, "{\"ok\":true,\"id\":" + id + "}");
            } else if (path.equals("/notifications/poll")) {
                if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    reply(x, 401, "{\"ok\":false,\"error\":\"unauthorized\"}");
                    return;
                }
                Matcher m = Pattern.compile("(?:^|&)since=(\\d+)").matcher(String.valueOf(x.getRequestURI().getQuery()));
                long since = m.find() ? Long.parseLong(m.group(1)) : 0;
                StringBuilder items = new StringBuilder();
                int last;
                synchronized (ITEMS) {
                    last = ITEMS.size();
                    for (int i = (int) Math.min(since, last); i < last; i++) items.append(items.length() == 0 ? "" : ",").append(ITEMS.get(i));
                }
                reply(x, 200, "{\"ok\":true,\"last\":" + last + ",\"items\":[" + items + "]}");
            } else {
                reply(x, 404, "{\"ok\":false}");
            }
        });
        s.createContext("/", x -> {
            Path f = dir.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            if (!f.startsWith(dir) || !Files.isRegularFile(f)) { reply(x, 404, "not found"); return; }
            byte[] b = Files.readAllBytes(f);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream os = x.getResponseBody()) { os.write(b); }
        });
        s.start();
        System.out.println("API stand-in on http://localhost:" + port + "/ serving files of " + dir);
        System.out.println("token: " + token);
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
