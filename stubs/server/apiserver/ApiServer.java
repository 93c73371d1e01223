/*
 * Stand-in for the wallpaper API server that the app calls (…/api/api.php?action=NAME&…), on
 * loopback. It answers over the data file data.json beside this folder and serves the plain
 * placeholder images in upload/. Wallpaper lists come in pages of PAGE_SIZE after "offset", each
 * item with "no", its 1-based place in the ordered result; a list asked for with no offset, as the
 * search asks, comes whole.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    static final int PAGE_SIZE = 9;
    private final File dir;
    private final JSONArray categories;
    private final List<JSONObject> wallpapers = new ArrayList<>();
    private final HttpServer server;

    /** Starts serving the data in dir on a free loopback port. */
    public ApiServer(String dir) throws IOException, JSONException {
        this.dir = new File(dir);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()),
                StandardCharsets.UTF_8));
        categories = data.getJSONArray("categories");
        JSONArray all = data.getJSONArray("wallpapers");
        for (int i = 0; i < all.length(); i++) {
            wallpapers.add(all.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            if (path.startsWith("/upload/")) {
                body = Files.readAllBytes(new File(dir, "upload/" + new File(path).getName()).toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else if (path.endsWith("/api/api.php")) {
                body = answer(parameters(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else {
                throw new IOException("no such path: " + path);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            status = 404;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private JSONArray answer(Map<String, String> parameters) throws JSONException {
        String action = String.valueOf(parameters.get("action"));
        if (action.equals("get_category")) {
            JSONArray answer = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = new JSONObject(categories.getJSONObject(i).toString());
                category.put("total_wallpaper", String.valueOf(select("category_id", category.getString("category_id")).size()));
                answer.put(category);
            }
            return answer;
        }
        List<JSONObject> result;
        switch (action) {
            case "get_recent":
                result = newestFirst(wallpapers);
                break;
            case "get_featured":
                result = newestFirst(select("featured", "yes"));
                break;
            case "get_popular":
                result = new ArrayList<>(wallpapers);
                result.sort(Comparator.comparingInt((JSONObject w) -> w.optInt("view_count")).reversed());
                break;
            case "get_random":
                result = new ArrayList<>(wallpapers);
                Collections.shuffle(result);
                break;
            case "get_category_detail":
                result = newestFirst(select("category_id", parameters.get("id")));
                break;
            case "get_search":
                result = newestFirst(search(String.valueOf(parameters.get("search")).toLowerCase(Locale.ROOT)));
                break;
            default:
                throw new JSONException("no such action: " + action);
        }
        int offset = Integer.parseInt(parameters.getOrDefault("offset", "0"));
        int size = parameters.containsKey("offset") ? PAGE_SIZE : result.size();
        JSONArray page = new JSONArray();
        for (int place = offset + 1; place <= Math.min(offset + size, result.size()); place++) {
            page.put(new JSONObject(result.get(place - 1).toString()).put("no", place));
        }
        return page;
    }

    private List<JSONObject> select(String field, String value) {
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject wallpaper : wallpapers) {
            if (wallpaper.optString(field).equals(value)) {
                selected.add(wallpaper);
            }
        }
        return selected;
    }

    private List<JSONObject> search(String word) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject wallpaper : wallpapers) {
            String text = (wallpaper.optString("tags") + "," + wallpaper.optString("category_name")).toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && text.contains(word)) {
                found.add(wallpaper);
            }
        }
        return found;
    }

    /** Wallpapers are numbered in upload order, so the highest image_id is the newest. */
    private static List<JSONObject> newestFirst(List<JSONObject> list) {
        List<JSONObject> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingInt((JSONObject w) -> Integer.parseInt(w.optString("image_id"))).reversed());
        return sorted;
    }
}
