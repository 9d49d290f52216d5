// Stand-in for the offer-wall server behind com.ixtarel.sdk.IxtarelSdk (outside this project): a
// small local HTTP server that serves offers, clicks, claims, survey providers and surveys from a
// JSON data file, keeps missing-points claims as pending claims and registers surveys profiles.
package ixtarel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves an offer wall over HTTP from one JSON file, read once at start, on a free loopback port;
 * handle routes each request by path and is synchronized, so requests run one at a time. Offers
 * are filtered by the comma-separated categories query, and a relative img_url gets the base URL
 * in front; any /img/ path answers a generated solid-colour PNG. Per-user state lives under the
 * data's users object, and a record is created the first time a user_id is seen. Missing-points
 * claims and survey profiles change only this in-memory JSON and never the file; without user_id,
 * those two paths answer 404. Any exception is answered as a 500 carrying the exception's text.
 */
public class OfferWallServer implements HttpHandler {

    private final HttpServer server;
    private final JSONObject data;
    private final String baseUrl;

    private OfferWallServer(File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        server.start();
    }

    /** Starts a server on a free local port with the offers, users and surveys of dataFile. */
    public static OfferWallServer start(File dataFile) throws Exception {
        return new OfferWallServer(dataFile);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JSONObject user = user(query.get("user_id"));
            if (path.startsWith("/img/")) {
                answer(exchange, 200, "image/png", png(path.hashCode()));
            } else if (path.equals("/offers")) {
                List<String> categories = Arrays.asList(String.valueOf(query.get("categories")).split(","));
                JSONArray offers = new JSONArray();
                for (JSONObject offer : list(data.optJSONArray("offers"))) {
                    if (categories.contains(offer.optString("category"))) {
                        if (!offer.optString("img_url").startsWith("http")) {
                            offer = new JSONObject(offer.toString()).put("img_url", baseUrl + "/" + offer.optString("img_url"));
                        }
                        offers.put(offer);
                    }
                }
                json(exchange, 200, offers);
            } else if (path.equals("/clicks") || path.equals("/pending_claims") || path.equals("/claims")) {
                json(exchange, 200, array(user, path.substring(1)));
            } else if (path.equals("/surveys_providers")) {
                json(exchange, 200, array(data, "surveys_providers"));
            } else if (path.equals("/surveys")) {
                JSONArray surveys = new JSONArray();
                for (JSONObject survey : list(data.optJSONArray("surveys"))) {
                    if (query.get("provider") == null || query.get("provider").equals(survey.optString("provider"))) {
                        surveys.put(survey);
                    }
                }
                json(exchange, 200, surveys);
            } else if (path.equals("/missing_points") && user != null) {
                String clickId = body(exchange).optString("click_id");
                for (JSONObject click : list(array(user, "clicks"))) {
                    if (click.optString("id").equals(clickId)) {
                        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        JSONObject claim = new JSONObject().put("click_id", clickId).put("title", click.optString("title")).put("date", today);
                        user.put("pending_claims", array(user, "pending_claims").put(claim));
                        json(exchange, 200, claim);
                        return;
                    }
                }
                json(exchange, 404, new JSONObject().put("error", "unknown click"));
            } else if (path.equals("/surveys_profile") && user != null) {
                JSONObject profile = body(exchange);
                if (profile.optString("gender").isEmpty() || profile.optString("birth_year").isEmpty()) {
                    json(exchange, 400, new JSONObject().put("error", "gender and birth_year are required"));
                    return;
                }
                user.put("profile", profile).put("registered", true);
                json(exchange, 200, new JSONObject().put("registered", true));
            } else {
                json(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception e) {
            answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The user's record; a user that the data file lacks starts with no clicks or claims. */
    private JSONObject user(String userId) throws Exception {
        if (userId == null) {
            return null;
        }
        JSONObject users = data.optJSONObject("users");
        if (users == null) {
            data.put("users", users = new JSONObject());
        }
        if (!users.has(userId)) {
            users.put(userId, new JSONObject());
        }
        return users.getJSONObject(userId);
    }

    private static JSONArray array(JSONObject object, String name) {
        JSONArray array = object == null ? null : object.optJSONArray(name);
        return array != null ? array : new JSONArray();
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        JSONObject[] items = new JSONObject[array == null ? 0 : array.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = array.getJSONObject(i);
        }
        return Arrays.asList(items);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.size() == 0 ? new JSONObject() : new JSONObject(bytes.toString("UTF-8"));
    }

    private static void json(HttpExchange exchange, int status, Object json) throws IOException {
        answer(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A 48x48 placeholder image in one solid colour taken from the image's path. */
    private static byte[] png(int seed) throws IOException {
        int size = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(64 + (seed & 0x7f));
                raw.write(64 + ((seed >> 8) & 0x7f));
                raw.write(64 + ((seed >> 16) & 0x7f));
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
        deflater.write(raw.toByteArray());
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        new DataOutputStream(header).writeInt(size);
        new DataOutputStream(header).writeInt(size);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
