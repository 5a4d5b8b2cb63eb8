/*
 * Stand-in for the venue search server, which cannot be reached here: a small HTTP server on
 * 127.0.0.1 that answers the request UrlGenerator builds with the venues of stubs/venues.tsv within
 * RADIUS_METERS of its ll, nearest first (an empty address left out), and serves their category
 * icons (stubs/icon.png).
 */
package stubs;

import android.location.Location;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class VenueSearchServer {
    public static final double RADIUS_METERS = 2000;
    /** UrlGenerator reads its base URL from this system property. */
    static final String URL_PROPERTY = "pictin.search.url";

    private static HttpServer server;

    /**
     * Starts the server, on the port that an earlier start in this JVM chose, so the URL that
     * UrlGenerator read once stays right.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        String url = System.getProperty(URL_PROPERTY);
        int port = url == null ? 0 : URI.create(url).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", VenueSearchServer::handle);
        server.start();
        System.setProperty(URL_PROPERTY, base() + "venues/search?");
    }

    /** Stops it, so that nothing listens where the setting points. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        byte[] body;
        int status = 200;
        if (uri.getPath().endsWith("44.png")) {
            body = Files.readAllBytes(Paths.get("stubs/icon.png"));
        } else {
            String answer;
            try {
                answer = search(uri);
            } catch (RuntimeException | JSONException e) {
                status = 400;
                answer = "{\"meta\":{\"code\":400}}";
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String search(URI uri) throws IOException, JSONException {
        String ll = null;
        for (String parameter : uri.getRawQuery().split("&")) {
            if (parameter.startsWith("ll=")) {
                ll = URLDecoder.decode(parameter.substring(3), "UTF-8");
            }
        }
        String[] latLng = ll.split(",");
        double lat = Double.parseDouble(latLng[0]);
        double lng = Double.parseDouble(latLng[1]);
        List<String[]> near = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/venues.tsv"))) {
            String[] venue = line.split("\t");
            if (!line.startsWith("#") && distance(lat, lng, venue) <= RADIUS_METERS) {
                near.add(venue);
            }
        }
        near.sort(Comparator.comparingDouble(venue -> distance(lat, lng, venue)));
        JSONArray venues = new JSONArray();
        for (String[] venue : near) {
            JSONObject icon = new JSONObject().put("prefix", base() + "img/categories/" + venue[4] + "_");
            venues.put(new JSONObject().put("name", venue[0])
                    .put("location", venue[1].isEmpty() ? new JSONObject() : new JSONObject().put("address", venue[1]))
                    .put("categories", new JSONArray().put(new JSONObject().put("icon", icon))));
        }
        return new JSONObject().put("response", new JSONObject().put("venues", venues)).toString();
    }

    private static float distance(double lat, double lng, String[] venue) {
        float[] meters = new float[1];
        Location.distanceBetween(lat, lng, Double.parseDouble(venue[2]), Double.parseDouble(venue[3]), meters);
        return meters[0];
    }
}
