/*
 * STAND-IN for the SDK's ad service, which cannot be had here: a small HTTP server on this
 * machine that answers ApiCaller's requests from the apps in stubs/adservice/apps.json. By the
 * "action" parameter: "store" lists every app; "keyword" gives one app, picked at random, whose
 * keywords hold the "keyword" parameter and whose types hold "ad_type" (404 when none does); any
 * other action is refused (400). Point the SDK at it with the system property adx.api.host.
 * Run on its own: java -cp <test class path> adservice.AdServiceStandIn [port]
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdServiceStandIn implements HttpHandler {
    private final JSONArray apps;
    private final HttpServer server;
    private final Random random = new Random();

    /** Starts the service on 127.0.0.1 at the port (0: any free one). */
    public AdServiceStandIn(int port) throws IOException, JSONException {
        apps = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/adservice/apps.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The value for the adx.api.host property. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int status = 200;
        String body;
        try {
            if ("store".equals(params.get("action"))) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < apps.length(); i++) {
                    list.put(app(apps.getJSONObject(i)));
                }
                body = list.toString();
            } else if ("keyword".equals(params.get("action"))) {
                List<JSONObject> matches = new ArrayList<>();
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);
                    if (holds(app.getJSONArray("keywords"), params.get("keyword"))
                            && holds(app.getJSONArray("types"), params.get("ad_type"))) {
                        matches.add(app);
                    }
                }
                if (matches.isEmpty()) {
                    status = 404;
                    body = "no app for keyword " + params.get("keyword") + " and type " + params.get("ad_type");
                } else {
                    body = app(matches.get(random.nextInt(matches.size()))).toString();
                }
            } else {
                status = 400;
                body = "unknown action " + params.get("action");
            }
        } catch (JSONException e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean holds(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** The app as the SDK reads it. */
    private static JSONObject app(JSONObject app) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[] {"title", "packageName", "icon", "link", "devName"}) {
            out.put(key, app.getString(key));
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        AdServiceStandIn service = new AdServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ad service stand-in at " + service.host() + " (-D" + "adx.api.host=" + service.host() + ")");
    }
}
