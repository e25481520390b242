// Stand-in for the Quavinix backend (BuildConfig.QUAVINIX_BACKEND_BASE_URL), which can't be had here.
// A small working HTTPS server on this machine, written from the app's own clients: it stores
// installations, subscriptions and preferences in memory, serves the catalogue, place profiles and
// geo-push zones of backend-data.json, accepts reports, notification events and analytics, and
// serves the JPEGs that the data names. One line on stdout for each request it handles.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    private static final int MAX_REPORT_BYTES = 64 * 1024;
    private static BackendServer running;

    private final String baseUrl;
    private final JSONObject data;
    private final Map<String, byte[]> images = new HashMap<>();
    private final HttpsServer server;

    /** installation id -> device token. */
    public final Map<String, String> registrations = new LinkedHashMap<>();
    /** installation id -> (business slug -> [service, promo]). */
    public final Map<String, Map<String, boolean[]>> subscriptions = new LinkedHashMap<>();
    /** operation id -> report (with its report_id). */
    public final Map<String, JSONObject> reports = new LinkedHashMap<>();
    public final List<JSONObject> notificationEvents = new ArrayList<>();
    /** "installation|campaign|day" -> entry count. */
    public final Map<String, Integer> analytics = new LinkedHashMap<>();

    private BackendServer(String baseUrl, Path dataFile, Path keystore) throws Exception {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.data = new JSONObject(Files.readString(dataFile));
        JSONObject imageSpecs = data.getJSONObject("images");
        for (java.util.Iterator<String> ids = imageSpecs.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject spec = imageSpecs.getJSONObject(id);
            images.put(id, jpeg(spec.getInt("width"), spec.getInt("height"), Color.decode(spec.getString("color"))));
        }
        URI uri = URI.create(this.baseUrl);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", uri.getPort() < 0 ? 443 : uri.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in at baseUrl once per class loader; a second call returns the running one. */
    public static synchronized BackendServer start(String baseUrl) throws Exception {
        if (running == null) {
            BackendServer created = new BackendServer(baseUrl, Path.of("stubs/backend/backend-data.json"),
                Path.of(System.getProperty("backend.keystore", "target/stubs/localhost.p12")));
            created.server.start();
            running = created;
            log("listening on " + baseUrl);
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : System.getProperty("quavinix.backend.base.url", "https://localhost:8443"));
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static byte[] jpeg(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            synchronized (this) {
                reply = route(method, path, query, body);
            }
        } catch (JSONException e) {
            reply = new Reply(400, "text/plain; charset=utf-8", ("Некорректный JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8), null);
        }
        log(method + " " + exchange.getRequestURI() + " -> " + reply.status + (reply.note == null ? "" : " " + reply.note));
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body) throws JSONException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (get && path.startsWith("/images/") && path.endsWith(".jpg")) {
            byte[] image = images.get(path.substring("/images/".length(), path.length() - ".jpg".length()));
            return image == null ? notFound() : new Reply(200, "image/jpeg", image, null);
        }
        if (post && path.equals("/installations/register")) return register(new JSONObject(text(body)));
        if (post && path.equals("/installations/delete")) return deleteInstallation(new JSONObject(text(body)));
        if (get && path.equals("/subscriptions")) return listSubscriptions(query.get("installation_id"));
        if (post && path.equals("/subscriptions")) return subscribe(new JSONObject(text(body)), false);
        if (post && path.equals("/subscriptions/preferences")) return subscribe(new JSONObject(text(body)), true);
        if (post && path.equals("/subscriptions/unsubscribe")) return unsubscribe(new JSONObject(text(body)));
        if (get && path.equals("/public/businesses/search")) return search(query.getOrDefault("query", ""));
        if (get && path.equals("/public/businesses/catalog/page")) return catalogPage(query);
        if (get && path.startsWith("/public/businesses/")) return business(path.substring("/public/businesses/".length()));
        if (post && path.equals("/api/visitor/reports")) return report(body);
        if (get && path.equals("/installations/geopush-zones")) return zones(query.get("installation_id"));
        if (post && path.equals("/installations/geopush-analytics")) return geoAnalytics(new JSONObject(text(body)));
        if (post && path.equals("/installations/notification-events")) return notificationEvent(new JSONObject(text(body)));
        return notFound();
    }

    private Reply register(JSONObject request) throws JSONException {
        String installationId = request.optString("installation_id").trim();
        String token = request.optString("device_token").trim();
        if (installationId.isEmpty() || token.isEmpty() || !"fcm".equals(request.optString("provider"))) {
            return error(400, "installation_id, provider fcm and device_token are required");
        }
        registrations.put(installationId, token);
        return json(200, new JSONObject().put("installation_id", installationId)).note("registered " + installationId);
    }

    private Reply deleteInstallation(JSONObject request) throws JSONException {
        String installationId = request.optString("installation_id").trim();
        if (installationId.isEmpty()) return error(400, "installation_id is required");
        registrations.remove(installationId);
        subscriptions.remove(installationId);
        return json(200, new JSONObject().put("deleted", true)).note("deleted " + installationId);
    }

    private Reply listSubscriptions(String installationId) throws JSONException {
        if (installationId == null || installationId.isBlank()) return error(400, "installation_id is required");
        JSONArray list = new JSONArray();
        for (Map.Entry<String, boolean[]> entry : subscriptions.getOrDefault(installationId, Map.of()).entrySet()) {
            String slug = entry.getKey();
            boolean[] prefs = entry.getValue();
            JSONObject place = findBusiness(slug);
            JSONObject item = new JSONObject()
                .put("business_name", place.getString("name"))
                .put("business_slug", slug)
                .put("business_description", place.optString("description"))
                .put("business_address", place.optString("address"))
                .put("business_menu_url", place.optString("menu_url"))
                .put("preferences", new JSONObject().put("service", prefs[0]).put("promo", prefs[1]));
            if (place.has("logo")) item.put("business_logo", image(place.getString("logo")));
            list.put(item);
        }
        return json(200, new JSONObject().put("subscriptions", list));
    }

    private Reply subscribe(JSONObject request, boolean preferencesOnly) throws JSONException {
        String installationId = request.optString("installation_id").trim();
        String slug = request.optString("business_slug").trim();
        if (installationId.isEmpty() || slug.isEmpty()) return error(400, "installation_id and business_slug are required");
        if (findBusiness(slug) == null) return error(404, "Место не найдено");
        Map<String, boolean[]> own = subscriptions.computeIfAbsent(installationId, key -> new LinkedHashMap<>());
        if (preferencesOnly && !own.containsKey(slug)) return error(404, "Подписка не найдена");
        boolean[] prefs = {request.optBoolean("service_enabled", true), request.optBoolean("promo_enabled", true)};
        own.put(slug, prefs);
        return json(200, new JSONObject().put("business_slug", slug))
            .note("stored " + installationId + " -> " + slug + " service=" + prefs[0] + " promo=" + prefs[1]);
    }

    private Reply unsubscribe(JSONObject request) throws JSONException {
        String installationId = request.optString("installation_id").trim();
        String slug = request.optString("business_slug").trim();
        if (installationId.isEmpty() || slug.isEmpty()) return error(400, "installation_id and business_slug are required");
        Map<String, boolean[]> own = subscriptions.get(installationId);
        if (own != null) own.remove(slug);
        return json(200, new JSONObject().put("business_slug", slug)).note("removed " + installationId + " -> " + slug);
    }

    private List<JSONObject> matching(String query) throws JSONException {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = data.getJSONArray("businesses");
        for (int i = 0; i < all.length(); i++) {
            JSONObject place = all.getJSONObject(i);
            String haystack = (place.getString("name") + " " + place.getString("slug") + " " + place.optString("description"))
                .toLowerCase(Locale.ROOT);
            if (needle.isEmpty() || haystack.contains(needle)) found.add(place);
        }
        return found;
    }

    private Reply search(String query) throws JSONException {
        JSONArray results = new JSONArray();
        for (JSONObject place : matching(query)) results.put(item(place));
        return json(200, new JSONObject().put("results", results));
    }

    private Reply catalogPage(Map<String, String> query) throws JSONException {
        List<JSONObject> found = matching(query.getOrDefault("query", ""));
        int limit;
        int offset;
        try {
            limit = Integer.parseInt(query.getOrDefault("limit", "20"));
            offset = query.containsKey("cursor") ? Integer.parseInt(query.get("cursor")) : 0;
        } catch (NumberFormatException e) {
            return error(400, "limit and cursor must be numbers");
        }
        if (limit < 1 || offset < 0) return error(400, "limit and cursor out of range");
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) items.put(item(found.get(i)));
        int next = offset + limit;
        return json(200, new JSONObject().put("items", items).put("next_cursor", next < found.size() ? String.valueOf(next) : JSONObject.NULL));
    }

    private Reply business(String slug) throws JSONException {
        JSONObject place = findBusiness(slug.trim());
        if (place == null) return json(404, new JSONObject().put("found", false));
        JSONObject business = item(place);
        if (place.has("cover")) business.put("cover", image(place.getString("cover")));
        JSONArray stories = new JSONArray();
        JSONArray given = place.optJSONArray("stories");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject story = given.getJSONObject(i);
            stories.put(new JSONObject().put("id", story.getString("id")).put("title", story.getString("title"))
                .put("image", image(story.getString("image"))));
        }
        business.put("stories", stories);
        return json(200, new JSONObject().put("found", true).put("business", business));
    }

    private Reply report(byte[] body) throws JSONException {
        if (body.length > MAX_REPORT_BYTES) return error(413, "Жалоба слишком большая");
        JSONObject request = new JSONObject(text(body));
        String operationId = request.optString("operation_id").trim();
        String targetType = request.optString("target_type");
        if (request.optString("installation_id").isBlank() || operationId.isEmpty()
            || request.optString("business_slug").isBlank() || request.optString("reason").isBlank()) {
            return error(400, "Не хватает данных жалобы");
        }
        if (!targetType.equals("sender") && !targetType.equals("message")) return error(400, "Неизвестный тип жалобы");
        if (targetType.equals("message") && request.optJSONObject("message") == null) return error(400, "Нет сообщения для жалобы");
        JSONObject stored = reports.get(operationId);
        if (stored == null) {
            stored = new JSONObject(request.toString()).put("report_id", "report-" + (reports.size() + 1));
            reports.put(operationId, stored);
        }
        return json(200, new JSONObject().put("accepted", true).put("report_id", stored.getString("report_id"))
            .put("operation_id", operationId))
            .note("report " + stored.getString("report_id") + " " + targetType + " " + request.optString("business_slug")
                + " reason=" + request.optString("reason") + " comment=" + request.optString("comment"));
    }

    private Reply zones(String installationId) throws JSONException {
        if (installationId == null || installationId.isBlank()) return error(400, "installation_id is required");
        Map<String, boolean[]> own = subscriptions.getOrDefault(installationId, Map.of());
        JSONArray zones = new JSONArray();
        JSONArray all = data.getJSONArray("zones");
        for (int i = 0; i < all.length(); i++) {
            JSONObject zone = all.getJSONObject(i);
            String slug = zone.getString("business_slug");
            if (own.containsKey(slug)) {
                zones.put(new JSONObject(zone.toString()).put("business_name", findBusiness(slug).getString("name")));
            }
        }
        return json(200, new JSONObject().put("zones", zones)).note(zones.length() + " zones");
    }

    private Reply geoAnalytics(JSONObject request) throws JSONException {
        String installationId = request.optString("installation_id").trim();
        JSONArray events = request.optJSONArray("events");
        if (installationId.isEmpty() || events == null) return error(400, "installation_id and events are required");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String key = installationId + "|" + event.getLong("campaign_id") + "|" + event.getString("day");
            analytics.merge(key, event.getInt("entry_count"), Integer::sum);
        }
        return json(200, new JSONObject().put("accepted", events.length())).note("analytics " + analytics);
    }

    private Reply notificationEvent(JSONObject request) throws JSONException {
        for (String field : new String[] {"installation_id", "delivery_id", "broadcast_id", "event_type"}) {
            if (request.optString(field).isBlank()) return error(400, field + " is required");
        }
        notificationEvents.add(request);
        return json(200, new JSONObject().put("recorded", true))
            .note("event " + request.getString("event_type") + " " + request.getString("delivery_id"));
    }

    private JSONObject findBusiness(String slug) throws JSONException {
        JSONArray all = data.getJSONArray("businesses");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("slug").equals(slug)) return all.getJSONObject(i);
        }
        return null;
    }

    private JSONObject item(JSONObject place) throws JSONException {
        JSONObject item = new JSONObject().put("name", place.getString("name")).put("slug", place.getString("slug"));
        for (String field : new String[] {"description", "address", "menu_url"}) {
            if (place.has(field)) item.put(field, place.getString(field));
        }
        if (place.has("logo")) item.put("logo", image(place.getString("logo")));
        return item;
    }

    private JSONObject image(String id) throws JSONException {
        JSONObject spec = data.getJSONObject("images").getJSONObject(id);
        return new JSONObject().put("id", id).put("url", imageUrl(id)).put("width", spec.getInt("width"))
            .put("height", spec.getInt("height")).put("byte_size", images.get(id).length);
    }

    /** The https address at which this stand-in serves the image of the data file with that id. */
    public String imageUrl(String id) throws JSONException {
        return baseUrl + "/images/" + id + ".jpg";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static Reply json(int status, JSONObject body) throws JSONException {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply error(int status, String message) throws JSONException {
        return json(status, new JSONObject().put("error", message)).note(message);
    }

    private static Reply notFound() throws JSONException {
        return error(404, "not found");
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        String note;

        Reply(int status, String contentType, byte[] body, String note) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.note = note;
        }

        Reply note(String text) {
            note = text;
            return this;
        }
    }
}
