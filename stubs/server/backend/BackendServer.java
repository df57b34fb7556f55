/*
 * Stand-in for the app's backend server, which can't be had here. A small working HTTP server on
 * this machine that answers every endpoint the app calls from its own data (backend.data beside
 * this file): accounts and hash keys, OAuth tokens, the data time and download, barcode (serial)
 * checks, product lookups, and the scans and reports it stores.
 *
 * Run: java stubs/server/backend/BackendServer.java [port] [data file]   (port 8780 by default,
 * the port the app's device settings name). Tests start it with BackendServer.start(port, file).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendServer {
    private static final String[] CONFIGURATION_KEYS = {"device", "alias", "allowed", "focus", "edge",
            "gamma", "contrast", "glare", "zoom", "far", "close", "blur_cycle", "blur_step", "blur_limit",
            "original", "copy", "steady", "width", "height", "multiplier", "fullscreen", "adjustment",
            "camera_mode", "run_mode", "crosshair_mode"};
    private static final String[] PRODUCT_KEYS = {"product_id", "application_id", "product_name",
            "product_teritory", "product_barcode", "product_description", "manufacturers_name",
            "company_id", "product_url", "serial_number", "product_logo"};

    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> products = new LinkedHashMap<>();
    private final Map<String, String[]> serials = new LinkedHashMap<>();
    private final List<String[]> models = new ArrayList<>();
    private final List<String[]> configurations = new ArrayList<>();
    private String lastChangeTime = "";

    /** device_id to {user, hash key} of each login; access token to its expiry in millis. */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final List<Map<String, String>> scans = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    private HttpServer http;

    private BackendServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String kind = line.substring(0, space);
            String[] fields = line.substring(space + 1).replace("\\n", "\n").split("\\|", -1);
            switch (kind) {
                case "account": accounts.put(fields[0], fields[1]); break;
                case "product": products.put(fields[0], fields); break;
                case "serial": serials.put(fields[0], fields); break;
                case "model": models.add(fields); break;
                case "configuration": configurations.add(fields); break;
                case "last_change_time": lastChangeTime = fields[0]; break;
                default: throw new IOException("Unknown line in " + data + ": " + line);
            }
        }
    }

    public static BackendServer start(int port, Path data) throws IOException {
        BackendServer server = new BackendServer(data);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public List<Map<String, String>> scans() {
        return scans;
    }

    public List<Map<String, String>> reports() {
        return reports;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/backend/backend.data");
        start(port, data);
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = "POST".equals(exchange.getRequestMethod())
                ? parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : Collections.emptyMap();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (path.equals("/v1/account/create")) {
            body = createAccount(form);
        } else if (path.equals("/oauth/token")) {
            body = issueToken(form);
        } else if (!validToken(query.get("access_token"))) {
            body = null;
            status = 401;
        } else if (path.equals("/v1/data/time")) {
            body = json("last_change_time", lastChangeTime);
        } else if (path.equals("/v1/data/download")) {
            body = download(query.get("application_id"));
        } else if (path.equals("/v1/product/serial")) {
            body = checkSerial(query.get("barcode_number"));
        } else if (path.equals("/v1/product/info")) {
            body = product(query.get("product_id"));
        } else if (path.equals("/v1/store/scan")) {
            scans.add(form);
            body = json("message", "Scan " + scans.size() + " stored");
        } else if (path.equals("/v1/store/report")) {
            body = storeReport(form);
        } else {
            body = null;
            status = 404;
        }
        if (body == null && status == 200) status = 401;
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A known user with the right password gets a hash key for this device; others get null. */
    private String createAccount(Map<String, String> form) {
        String user = form.get("username");
        String deviceId = form.get("device_id");
        if (user == null || deviceId == null || !form.getOrDefault("password", "").equals(accounts.get(user))) {
            return null;
        }
        String hash = sha256(user + ":" + deviceId + ":" + UUID.randomUUID());
        devices.put(deviceId, new String[]{user, hash});
        return json("hash_key", hash);
    }

    /** The password grant: username is the device id, password the hash key it was given. */
    private String issueToken(Map<String, String> form) {
        String[] device = devices.get(form.getOrDefault("username", ""));
        if (!"password".equals(form.get("grant_type")) || device == null
                || !device[1].equals(form.get("password"))) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + 3600_000L);
        return "{\"access_token\":\"" + token + "\",\"refresh_token\":\"" + UUID.randomUUID()
                + "\",\"token_type\":\"bearer\",\"expires_in\":3600}";
    }

    private boolean validToken(String token) {
        Long expiry = token == null ? null : tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private String download(String applicationId) {
        StringBuilder modelList = new StringBuilder("{\"models\":[");
        for (int i = 0; i < models.size(); i++) {
            String[] m = models.get(i);
            modelList.append(i > 0 ? "," : "").append(object(new String[]{"type", "mode", "row", "block", "model"}, m));
        }
        StringBuilder configList = new StringBuilder("{\"configurations\":[");
        for (int i = 0; i < configurations.size(); i++) {
            configList.append(i > 0 ? "," : "").append(object(CONFIGURATION_KEYS, configurations.get(i)));
        }
        Base64.Encoder base64 = Base64.getEncoder();
        return "{\"application_id\":" + quote(applicationId == null ? "" : applicationId)
                + ",\"top_logo\":" + quote(base64.encodeToString(modelList.append("]}").toString().getBytes(StandardCharsets.UTF_8)))
                + ",\"scan_button\":" + quote(base64.encodeToString(configList.append("]}").toString().getBytes(StandardCharsets.UTF_8)))
                + "}";
    }

    /** A known serial answers its state; an unknown barcode answers in plain text. */
    private String checkSerial(String barcode) {
        String[] s = barcode == null ? null : serials.get(barcode);
        if (s == null) return "Barcode " + barcode + " is not registered";
        return "{\"serial_id\":" + quote(s[1]) + ",\"activated\":" + s[2] + ",\"deactivated\":" + s[3]
                + ",\"manufacture_date\":" + nullable(s[4]) + ",\"expiry_date\":" + nullable(s[5])
                + ",\"product_id\":" + s[6] + "}";
    }

    private String product(String productId) {
        String[] p = productId == null ? null : products.get(productId);
        return p == null ? null : object(PRODUCT_KEYS, p);
    }

    private String storeReport(Map<String, String> form) {
        for (String key : new String[]{"business_name", "business_adress", "report_date", "report_time"}) {
            if (form.getOrDefault(key, "").isEmpty()) return json("message", "error: no " + key);
        }
        reports.add(form);
        return json("message", "Report " + reports.size() + " stored");
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String object(String[] keys, String[] values) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keys.length; i++) {
            out.append(i > 0 ? "," : "").append(quote(keys[i])).append(':').append(quote(values[i]));
        }
        return out.append('}').toString();
    }

    private static String json(String key, String value) {
        return "{" + quote(key) + ":" + quote(value) + "}";
    }

    private static String nullable(String value) {
        return "null".equals(value) ? "null" : quote(value);
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
