/*
 * Stand-in for Nominatim's place search, which these machines can't reach. It answers
 * GET /search?format=jsonv2&limit=N&q=WORDS on 127.0.0.1 from the place list in places.tsv
 * (display name, latitude, longitude, tab-separated): a place matches when every word of q is in
 * its display name, case-insensitively. The reply is Nominatim's jsonv2 shape, a JSON array of
 * objects with display_name, lat and lon as strings, at most `limit` of them.
 *
 * Run: java stubs/NominatimStub.java PORT [stubs/places.tsv]   (PORT 0 takes a free port; the
 * first line printed is the base address to give the app as -Danywhere.search.url)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NominatimStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/places.tsv"))) {
            String[] f = line.split("\t");
            if (f.length == 3) places.add(f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", ex -> {
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[\\s,]+");
            int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
            StringBuilder json = new StringBuilder("[");
            int n = 0;
            for (String[] p : places) {
                if (n >= limit) break;
                if (!matches(p[0].toLowerCase(Locale.ROOT), words)) continue;
                if (n++ > 0) json.append(',');
                json.append("{\"display_name\":\"").append(p[0].replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\",\"lat\":\"").append(p[1]).append("\",\"lon\":\"").append(p[2]).append("\"}");
            }
            byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    static boolean matches(String name, String[] words) {
        boolean any = false;
        for (String w : words) {
            if (w.isEmpty()) continue;
            if (!name.contains(w)) return false;
            any = true;
        }
        return any;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
