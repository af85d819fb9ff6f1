/*
 * Stands in for the app's outside servers, none of which can be had: the remote config server, the
 * cloud scan server, the activity and retention report server, the scan-result upload server and the
 * updater's update description. Test-scoped: tests and the start command run it in-process on a free
 * port of 127.0.0.1 and point AppConfig's URL settings at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServer {
    /** Paths, below {@link #url()}, of the servers it stands in for. */
    public static final String CONFIG = "/config";
    public static final String SCAN = "/scan";
    public static final String REPORT_ACTIVITY = "/report/activity";
    public static final String REPORT_RETENTION = "/report/retention";
    public static final String UPLOAD = "/upload";
    public static final String UPDATE = "/update";

    /** Package lookups (scan or legit) that one device id may ask for in a day. */
    private static final int DAILY_QUOTA = 1000;

    private final HttpServer http;
    /** Known-bad packages: an md5 or a package name to its verdict {score, virus_name, category}. */
    private final Map<String, JSONObject> badApps = new HashMap<>();
    /** Package name to the md5 of its legitimate publisher's signing certificate. */
    private final Map<String, String> publishers = new HashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    /** Lookups answered so far, by day and device id. */
    private final Map<String, Integer> lookups = new HashMap<>();

    public LocalServer() throws IOException {
        for (String line : lines("bad_apps.txt")) {
            String[] f = line.split("\t");
            try {
                badApps.put(f[0].toLowerCase(), new JSONObject().put("score", Integer.parseInt(f[1]))
                        .put("virus_name", f[2]).put("category", f[3]));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        for (String line : lines("publishers.txt")) {
            String[] f = line.split("\t");
            publishers.put(f[0], f[1].toLowerCase());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    public LocalServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The request bodies received so far on a path, oldest first. */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
        }
        String answer;
        String type = "application/json";
        try {
            switch (path) {
                case CONFIG:
                    answer = String.join("\n", lines("config.json"));
                    break;
                case UPDATE:
                    answer = String.join("\n", lines("update.json"));
                    break;
                case SCAN:
                    answer = scan(form(body)).toString();
                    break;
                case REPORT_ACTIVITY:
                case REPORT_RETENTION:
                case UPLOAD:
                    answer = "0";
                    type = "text/plain";
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (JSONException | RuntimeException e) {
            answer = "{\"msgid\":\"msg_400\",\"message\":\"bad request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A verdict for each package of the request's data (type scan), or the publisher check of each
     * package it knows (type legit). A request without a token is refused with msg_401, and one
     * that would take its device id past the daily quota of lookups with msg_402.
     */
    private JSONObject scan(Map<String, String> form) throws JSONException {
        if (form.getOrDefault("token", "").isEmpty()) {
            return new JSONObject().put("msgid", "msg_401").put("message", "unauthorized");
        }
        JSONArray data = new JSONArray(form.get("data"));
        String device = LocalDate.now() + "/" + form.getOrDefault("deviceid", "");
        synchronized (lookups) {
            int used = lookups.getOrDefault(device, 0);
            if (used + data.length() > DAILY_QUOTA) {
                return new JSONObject().put("msgid", "msg_402").put("message", "quota exceeded");
            }
            lookups.put(device, used + data.length());
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject pkg = data.getJSONObject(i);
            String name = pkg.getString("pkg");
            String md5 = pkg.getString("md5").toLowerCase();
            if ("legit".equals(form.get("type"))) {
                String publisher = publishers.get(name);
                if (publisher != null) {
                    JSONArray certs = pkg.optJSONArray("certs");
                    boolean signed = certs != null && certs.toString().toLowerCase().contains("\"" + publisher + "\"");
                    results.put(new JSONObject().put("appid", name).put("md5", md5)
                            .put("pem", new JSONArray().put(new JSONObject().put("legit", signed ? "1" : "0")).toString()));
                }
                continue;
            }
            JSONObject verdict = badApps.containsKey(md5) ? badApps.get(md5) : badApps.get(name.toLowerCase());
            JSONObject result = new JSONObject().put("md5", md5).put("score", 0);
            if (verdict != null) {
                result = new JSONObject(verdict.toString()).put("md5", md5);
            }
            results.put(result);
        }
        return new JSONObject().put("msgid", "msg_200").put("results", results);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The data file's lines, without blank lines and # comments. */
    private static List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = LocalServer.class.getResourceAsStream(name)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }
}
