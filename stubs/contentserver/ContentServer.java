/*
 * Stand-in for the app's content server (the IPTV back end behind R.string.server_url), which
 * can't be had here: it is a private service. This small HTTP server (JDK's com.sun.net.httpserver
 * and org.json) answers the JSON requests ContentManager POSTs, from catalog.json beside it,
 * filtering by the request's values. An unknown mode or id answers an error status.
 *
 * Start in-process: ContentServer server = ContentServer.start(18080); ... server.close();
 * From the command line: java ... contentserver.ContentServer [port]   (default 18080)
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ContentServer implements Closeable {
    public static final int DEFAULT_PORT = 18080;

    private final HttpServer server;
    private final JSONObject catalog;

    private ContentServer(HttpServer server, JSONObject catalog) {
        this.server = server;
        this.catalog = catalog;
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port, see getPort()). */
    public static ContentServer start(int port) throws IOException {
        JSONObject catalog;
        try {
            catalog = new JSONObject(readCatalog());
        } catch (JSONException e) {
            throw new IOException("catalog.json is not valid JSON", e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final ContentServer server = new ContentServer(http, catalog);
        http.createContext("/api", server::handle);
        http.start();
        return server;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ContentServer server = start(port);
        System.out.println("Content server stand-in listening on http://127.0.0.1:" + server.getPort() + "/api");
    }

    /** catalog.json from the classpath, or from stubs/contentserver/ under the working directory. */
    private static String readCatalog() throws IOException {
        InputStream in = ContentServer.class.getResourceAsStream("catalog.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/contentserver/catalog.json"));
        }
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new RequestError(405, "POST only");
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new RequestError(400, "body is not a JSON object");
            }
            body = answer(request).toString();
        } catch (RequestError e) {
            status = e.status;
            body = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException e) {
            status = 500;
            body = "{\"error\":" + JSONObject.quote("catalog: " + e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object answer(JSONObject request) throws JSONException, RequestError {
        String mode = request.optString("mode", "");
        switch (mode) {
            case "packages":
                return catalog.getJSONArray("packages");
            case "channels":
                return catalog.getJSONArray("channels");
            case "movies_cat":
                return categories(catalog.getJSONObject("categories").getJSONArray("none"), request);
            case "quran":
            case "music":
            case "kids":
            case "netflix":
                return categories(catalog.getJSONObject("categories").getJSONArray(mode), request);
            case "movies_list":
                return moviesList(request);
            case "movies_info":
                return moviesInfo(request);
            case "series_cat":
                return categories(catalog.getJSONArray("series_categories"), request);
            case "series_list":
                return seriesList(request);
            case "series_details":
                return seriesDetails(request);
            default:
                throw new RequestError(400, "unknown mode: " + mode);
        }
    }

    /** The categories, only those under "parent" when the request names one. */
    private JSONArray categories(JSONArray all, JSONObject request) throws JSONException {
        if (!request.has("parent")) return all;
        int parent = request.getInt("parent");
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("parent_id") == parent) result.put(all.getJSONObject(i));
        }
        return result;
    }

    private JSONArray moviesList(JSONObject request) throws JSONException, RequestError {
        String section = request.optString("for", "none");
        JSONObject items = catalog.getJSONObject("items");
        if (!items.has(section)) throw new RequestError(400, "unknown section: " + section);
        String catId = request.optString("catid", "all");
        if (!"all".equals(catId)) {
            findById(catalog.getJSONObject("categories").getJSONArray(section), catId, "id", "category");
        }
        return byCategory(items.getJSONArray(section), catId);
    }

    private JSONArray moviesInfo(JSONObject request) throws JSONException, RequestError {
        JSONObject info = findById(catalog.getJSONArray("movies_info"), request.optString("movie_id"), "id", "movie");
        return new JSONArray().put(info);
    }

    private JSONArray seriesList(JSONObject request) throws JSONException, RequestError {
        String catId = request.optString("catid", "all");
        if (!"all".equals(catId)) {
            findById(catalog.getJSONArray("series_categories"), catId, "id", "series category");
        }
        JSONArray all = catalog.getJSONArray("series");
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject series = all.getJSONObject(i);
            if ("all".equals(catId) || String.valueOf(series.getInt("category_id")).equals(catId)) {
                JSONObject info = series.getJSONObject("info");
                result.put(new JSONObject()
                        .put("id", info.getInt("id"))
                        .put("title", info.getString("title"))
                        .put("icon", info.getString("icon")));
            }
        }
        return result;
    }

    private JSONObject seriesDetails(JSONObject request) throws JSONException, RequestError {
        String seriesId = request.optString("series_id");
        JSONArray all = catalog.getJSONArray("series");
        for (int i = 0; i < all.length(); i++) {
            JSONObject series = all.getJSONObject(i);
            if (String.valueOf(series.getJSONObject("info").getInt("id")).equals(seriesId)) {
                return new JSONObject()
                        .put("info", series.getJSONObject("info"))
                        .put("seasons", series.getJSONArray("seasons"));
            }
        }
        throw new RequestError(404, "unknown series: " + seriesId);
    }

    private static JSONArray byCategory(JSONArray all, String catId) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if ("all".equals(catId) || String.valueOf(item.getInt("category_id")).equals(catId)) {
                result.put(item);
            }
        }
        return result;
    }

    private static JSONObject findById(JSONArray all, String id, String key, String what)
            throws JSONException, RequestError {
        for (int i = 0; i < all.length(); i++) {
            if (String.valueOf(all.getJSONObject(i).getInt(key)).equals(id)) return all.getJSONObject(i);
        }
        throw new RequestError(404, "unknown " + what + ": " + id);
    }

    private static class RequestError extends Exception {
        final int status;

        RequestError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
