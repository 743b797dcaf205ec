// Stand-in for the Google Maps web services (https://maps.googleapis.com/maps/api/, not reachable
// here): a small HTTP server on 127.0.0.1 answering distancematrix/json (great-circle distance,
// fixed city driving speed) and geocode/json (nearest address of PlaceData within 300 m).
package com.google.maps.webservices;

import com.google.android.libraries.places.api.PlaceData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WebServicesServer {
    /** City driving speed used for every trip, in km/h. */
    public static final double SPEED_KMH = 30;
    /** Geocode answers only addresses this close to the asked point, in metres. */
    public static final double GEOCODE_RADIUS_M = 300;
    private static final Locale ES = new Locale("es", "ES");
    private static HttpServer server;
    private static String baseUrl;

    /** Binds an ephemeral port on 127.0.0.1 and returns the base URL, ending in '/'. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/distancematrix/json", ex -> reply(ex, () -> distanceMatrix(query(ex))));
            server.createContext("/geocode/json", ex -> reply(ex, () -> geocode(query(ex))));
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return baseUrl;
    }

    public static synchronized String baseUrl() {
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        baseUrl = null;
    }

    private static JSONObject distanceMatrix(Map<String, String> q) throws Exception {
        JSONArray rows = new JSONArray();
        // Origins and destinations must each be a "lat,lng" pair here, while the real service also
        // takes addresses and place IDs; one unreadable entry fails the whole request instead of
        // one element.
        for (String o : q.get("origins").split("\\|")) {
            JSONArray elements = new JSONArray();
            for (String d : q.get("destinations").split("\\|")) {
                double[] a = point(o), b = point(d);
                long metres = Math.round(metres(a[0], a[1], b[0], b[1]));
                // Gives the straight-line distance at SPEED_KMH, never a road route as the real
                // service does; mode, traffic, units and language parameters are ignored.
                long seconds = Math.round(metres / (SPEED_KMH / 3.6));
                elements.put(new JSONObject().put("status", "OK")
                        .put("distance", new JSONObject().put("text", distanceText(metres)).put("value", metres))
                        .put("duration", new JSONObject().put("text", durationText(seconds)).put("value", seconds)));
            }
            rows.put(new JSONObject().put("elements", elements));
        }
        return new JSONObject().put("status", "OK").put("rows", rows);
    }

    private static JSONObject geocode(Map<String, String> q) throws Exception {
        double[] p = point(q.get("latlng"));
        PlaceData.Entry best = null;
        double bestM = GEOCODE_RADIUS_M;
        // Returns only the nearest PlaceData entry within GEOCODE_RADIUS_M, with just route and
        // postal_code components and no geometry or place_id, whereas real reverse geocoding gives
        // several results.
        for (PlaceData.Entry e : PlaceData.all()) {
            double m = metres(p[0], p[1], e.latitude, e.longitude);
            if (m <= bestM) {
                best = e;
                bestM = m;
            }
        }
        JSONArray results = new JSONArray();
        if (best != null) {
            JSONArray components = new JSONArray()
                    .put(component(best.primaryText, "route"))
                    .put(component(best.postalCode, "postal_code"));
            results.put(new JSONObject().put("formatted_address", best.primaryText + ", " + best.secondaryText)
                    .put("address_components", components));
        }
        return new JSONObject().put("status", best != null ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    private static JSONObject component(String name, String type) throws Exception {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type));
    }

    /** Spanish metric style: "850 m", "2,4 km". */
    static String distanceText(long metres) {
        return metres < 1000 ? metres + " m" : String.format(ES, "%.1f km", metres / 1000.0);
    }

    /** "6 min", "1 h 5 min" (at least 1 min). */
    static String durationText(long seconds) {
        long min = Math.max(1, Math.round(seconds / 60.0));
        return min < 60 ? min + " min" : (min / 60) + " h " + (min % 60) + " min";
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double[] point(String s) {
        String[] p = s.split(",");
        return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        // No key parameter is required here, unlike the real service, which answers REQUEST_DENIED
        // without a valid key.
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private interface Answer {
        JSONObject get() throws Exception;
    }

    /** Sends the answer as JSON; a request it cannot read gets 400 and INVALID_REQUEST. */
    private static void reply(HttpExchange ex, Answer answer) throws IOException {
        int code = 200;
        String body;
        try {
            body = answer.get().toString();
        } catch (Exception e) {
            code = 400;
            body = "{\"status\":\"INVALID_REQUEST\",\"rows\":[],\"results\":[]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
