// Stands in for the platform API server (the backend at BuildConfig.CONFIG's base url), which no
// run or test may reach. Serves every endpoint of co.cytero.videoapp.api.CyteroApi on 127.0.0.1,
// computing each answer from stub-data.json beside this file and from earlier requests.
package co.cytero.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data: the consumer site, directories (channel ids), channels (with their video ids), videos
 * (with their access rules: "media", "bundles", "rentals", "geoBlocked"), categories, bundles,
 * coupons (bundle ids a code applies to) and the purchases users already have. A request names
 * its user in the X-Cytero-User header; a submitted receipt adds a purchase for that user.
 */
public class StubApiServer {

    public static final String DATA_FILE = "stubs/co/cytero/stubserver/stub-data.json";
    private static final String USER_HEADER = "X-Cytero-User";

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> videos = new HashMap<>();
    private final Map<String, JsonObject> channels = new HashMap<>();
    private final Map<String, JsonObject> bundles = new HashMap<>();
    /** user -> purchases {purchaseId, bundleId, videoId?}. */
    private final Map<String, List<JsonObject>> purchases = new HashMap<>();
    private final AtomicInteger purchaseIds = new AtomicInteger();

    private StubApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        // "{base}" in the data stands for this server's own address (media and image urls).
        data = JsonParser.parseString(text.replace("{base}", baseUrl())).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("videos")) put(videos, e, "uid");
        for (JsonElement e : data.getAsJsonArray("channels")) put(channels, e, "id");
        for (JsonElement e : data.getAsJsonArray("bundles")) put(bundles, e, "id");
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("purchases").entrySet()) {
            for (JsonElement bundleId : e.getValue().getAsJsonArray()) {
                addPurchase(e.getKey(), bundleId.getAsString(), null);
            }
        }
        server.createContext("/", this::handle);
    }

    public static StubApiServer start(int port) {
        try {
            StubApiServer stub = new StubApiServer(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void put(Map<String, JsonObject> map, JsonElement e, String key) {
        map.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject());
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String user = ex.getRequestHeaders().getFirst(USER_HEADER);
        if (user == null) user = "anonymous";
        boolean post = "POST".equals(ex.getRequestMethod());
        String route = post ? "POST " + path[0] + (path.length > 1 ? "/" + path[1] : "") : path[0];
        Object answer;
        synchronized (this) {
            switch (route) {
                case "consumer":
                    answer = data.get("consumer");
                    break;
                case "categories":
                    answer = categories();
                    break;
                case "directories":
                    JsonElement ids = data.getAsJsonObject("directories").get(path[1]);
                    answer = ids == null ? error(404, 404, "Unknown directory") : channelList(ids.getAsJsonArray());
                    break;
                case "clientinfo":
                    JsonObject info = new JsonObject();
                    info.addProperty("ip", ex.getRemoteAddress().getAddress().getHostAddress());
                    answer = info;
                    break;
                case "channels":
                    answer = channelVideos(path[1], query);
                    break;
                case "videos":
                    answer = playUrl(path[1], user);
                    break;
                case "bundles":
                    answer = path.length > 1 ? availableBundles(user, query.get("coupon")) : data.get("bundles");
                    break;
                case "purchases":
                    JsonArray owned = new JsonArray();
                    for (JsonObject p : purchasesOf(user)) {
                        if (!owned.contains(p.get("bundleId"))) owned.add(p.get("bundleId"));
                    }
                    answer = owned;
                    break;
                case "POST purchases":
                    answer = submitReceipt(user, body(ex));
                    break;
                case "POST purchases/cancel":
                    String purchaseId = body(ex).get("purchaseId").getAsString();
                    purchasesOf(user).removeIf(p -> p.get("purchaseId").getAsString().equals(purchaseId));
                    answer = new JsonObject();
                    break;
                default:
                    answer = error(404, 404, "Unknown endpoint");
            }
        }
        int status = 200;
        if (answer instanceof Error) {
            status = ((Error) answer).status;
            answer = ((Error) answer).body;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static JsonObject body(HttpExchange ex) {
        return JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A channel as the API sends it: without its video list. */
    private JsonObject channel(String id) {
        JsonObject c = channels.get(id).deepCopy();
        c.remove("videos");
        return c;
    }

    private JsonArray channelList(JsonArray ids) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) list.add(channel(id.getAsString()));
        return list;
    }

    /** Each featured entry is a video with the entry's fields laid over it; "channel" ids become channels. */
    private JsonArray categories() {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject src = e.getAsJsonObject();
            JsonObject category = new JsonObject();
            category.add("categoryId", src.get("categoryId"));
            category.add("title", src.get("title"));
            JsonArray featured = new JsonArray();
            for (JsonElement f : src.getAsJsonArray("featured")) {
                JsonObject item = videos.get(f.getAsJsonObject().get("video").getAsString()).deepCopy();
                for (Map.Entry<String, JsonElement> field : f.getAsJsonObject().entrySet()) {
                    item.add(field.getKey(), field.getKey().equals("channel")
                            ? channelList(field.getValue().getAsJsonArray()) : field.getValue());
                }
                featured.add(item);
            }
            category.add("featuredVideos", featured);
            category.add("channels", channelList(src.getAsJsonArray("channels")));
            result.add(category);
        }
        return result;
    }

    private Object channelVideos(String channelId, Map<String, String> query) {
        JsonObject channel = channels.get(channelId);
        if (channel == null) return error(404, 404, "Unknown channel");
        JsonArray result = new JsonArray();
        // A channel the device keeps (watch later): the videos of the ids it sends, in their order.
        if (query.containsKey("ids")) {
            for (String id : query.get("ids").split(",")) if (!id.isEmpty()) result.add(videos.get(id));
            return result;
        }
        int size = Integer.parseInt(query.getOrDefault("size", "20"));
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        JsonArray ids = channel.getAsJsonArray("videos");
        for (int i = page * size; i < Math.min(ids.size(), (page + 1) * size); i++) {
            result.add(videos.get(ids.get(i).getAsString()));
        }
        return result;
    }

    /**
     * A geo-blocked video is a 403 with code 121. A video the user may not watch names the
     * bundles (products apart) and rentals that open it; one without media has no url.
     */
    private Object playUrl(String videoId, String user) {
        JsonObject video = videos.get(videoId);
        if (video == null) return error(404, 404, "Unknown video");
        if (video.has("geoBlocked") && video.get("geoBlocked").getAsBoolean()) {
            return error(403, 121, "This video is not available in your region");
        }
        JsonArray bundleIds = new JsonArray();
        JsonArray productIds = new JsonArray();
        JsonArray needed = video.has("bundles") ? video.getAsJsonArray("bundles") : new JsonArray();
        for (JsonElement id : needed) {
            boolean product = "PRODUCT".equals(bundles.get(id.getAsString()).get("type").getAsString());
            (product ? productIds : bundleIds).add(id);
        }
        JsonArray rentalIds = video.has("rentals") ? video.getAsJsonArray("rentals") : new JsonArray();
        boolean open = needed.size() == 0 && rentalIds.size() == 0;
        for (JsonObject p : purchasesOf(user)) {
            JsonElement bundleId = p.get("bundleId");
            boolean forThisVideo = p.has("videoId") && p.get("videoId").getAsString().equals(videoId);
            if (bundleIds.contains(bundleId) || (forThisVideo && (productIds.contains(bundleId) || rentalIds.contains(bundleId)))) {
                open = true;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", open && video.has("media"));
        if (!open) {
            answer.add("bundleIds", bundleIds);
            answer.add("productIds", productIds);
            answer.add("rentalIds", rentalIds);
            if (bundleIds.size() > 0) answer.add("recommendedBundleId", bundleIds.get(0));
        } else if (video.has("media")) {
            answer.addProperty("url", baseUrl() + "media/" + video.get("media").getAsString()
                    + "?device=[DEVICE_ID]&ip=[IP]&lat=[LAT]&cb=[CB]");
            answer.addProperty("urlType", "application/x-mpegURL");
            answer.addProperty("paidAccess", needed.size() + rentalIds.size() > 0);
        }
        return answer;
    }

    /** Bundles the user has not bought; with a coupon, only those the coupon applies to. */
    private Object availableBundles(String user, String coupon) {
        JsonArray applies = null;
        if (coupon != null) {
            JsonElement c = data.getAsJsonObject("coupons").get(coupon);
            if (c == null) return error(404, 131, "Unknown coupon");
            applies = c.getAsJsonArray();
        }
        JsonArray result = new JsonArray();
        for (JsonElement b : data.getAsJsonArray("bundles")) {
            JsonElement id = b.getAsJsonObject().get("id");
            boolean bought = false;
            for (JsonObject p : purchasesOf(user)) bought |= p.get("bundleId").equals(id);
            if (!bought && (applies == null || applies.contains(id))) result.add(b);
        }
        return result;
    }

    /** A receipt for a known bundle or rental makes it purchased for the user. */
    private Object submitReceipt(String user, JsonObject receipt) {
        String bundleId = receipt.get("bundleId").getAsString();
        boolean known = bundles.containsKey(bundleId);
        for (JsonObject v : videos.values()) {
            known |= v.has("rentals") && v.getAsJsonArray("rentals").contains(receipt.get("bundleId"));
        }
        if (!known || !receipt.has("gatewayData")) return error(400, 400, "Invalid receipt");
        String videoId = receipt.has("videoId") ? receipt.get("videoId").getAsString() : null;
        return addPurchase(user, bundleId, videoId);
    }

    private JsonObject addPurchase(String user, String bundleId, String videoId) {
        JsonObject p = new JsonObject();
        p.addProperty("purchaseId", "p" + purchaseIds.incrementAndGet());
        p.addProperty("bundleId", bundleId);
        if (videoId != null) p.addProperty("videoId", videoId);
        purchasesOf(user).add(p);
        return p;
    }

    private List<JsonObject> purchasesOf(String user) {
        return purchases.computeIfAbsent(user, u -> new ArrayList<>());
    }

    private static Error error(int status, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        return new Error(status, body);
    }

    private static final class Error {
        final int status;
        final JsonObject body;

        Error(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
