/*
 * STAND-IN: this file stands in for the REST server that the client library talks to, which
 * cannot be had here. It does the real work on objects kept in memory, over HTTPS on loopback.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.novell.sentinel.uri.GenericURI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server: tokens, collections of JSON objects with TinyQ filters and paging, and octet
 * data. Start it with: port (0 for any free port), user, password.
 */
public class StubServer {

    /** The keystore on the class path, with the self-signed certificate for localhost. */
    public static final String KEYSTORE_RESOURCE = "/stub-keystore.p12";

    public static final String KEYSTORE_PASSWORD = "changeit";

    /** The token service's path, as the client's requestors name it. */
    static final String TOKEN_PATH = "/SentinelAuthServices/auth/tokens";

    private static final String JSON = "application/json";

    private static final String OCTETS = "application/octet-stream";

    private final int port;

    private final String user;

    private final String password;

    private final SecureRandom random = new SecureRandom();

    private final Set<String> tokens = new HashSet<String>();

    private final Map<String, Collection> collections = new HashMap<String, Collection>();

    private final Map<String, byte[]> octets = new HashMap<String, byte[]>();

    private HttpsServer server;

    public StubServer(int port, String user, String password) {
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: StubServer <port, 0 for any> <user> <password>");
            System.exit(2);
        }
        StubServer stub = new StubServer(Integer.parseInt(args[0]), args[1], args[2]);
        stub.start();
        System.out.println("Stand-in server listening on https://localhost:" + stub.getPort() + "/");
    }

    public static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream(KEYSTORE_RESOURCE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return keyStore;
    }

    public void start() throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An error answer: the status and the JSON fault the client reads. */
    private static class Fault extends Exception {
        final int status;
        final String code;
        final String subcode;

        Fault(int status, String code, String subcode, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.subcode = subcode;
        }
    }

    /** A collection: its objects by id, and its changes since the last listing that counted them. */
    private static class Collection {
        final String url;
        final String name;
        final Map<String, JsonObject> objects = new LinkedHashMap<String, JsonObject>();
        int lastId;
        int created;
        int deleted;
        int modified;

        Collection(String url, String name) {
            this.url = url;
            this.name = name;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (Fault f) {
            JsonObject code = new JsonObject();
            code.addProperty("Value", f.code);
            JsonObject subcode = new JsonObject();
            subcode.addProperty("Value", f.subcode);
            code.add("Subcode", subcode);
            JsonObject reason = new JsonObject();
            reason.addProperty("Text", f.getMessage());
            JsonObject fault = new JsonObject();
            fault.add("Code", code);
            fault.add("Reason", reason);
            JsonObject body = new JsonObject();
            body.add("Fault", fault);
            send(exchange, f.status, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange) throws IOException, Fault {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        byte[] body = exchange.getRequestBody().readAllBytes();

        if (path.equals(TOKEN_PATH) && method.equals("POST")) {
            checkCredentials(exchange);
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            tokens.add(token);
            JsonObject answer = new JsonObject();
            answer.addProperty("Token", token);
            sendJSON(exchange, 200, answer);
            return;
        }
        if (path.startsWith(TOKEN_PATH + "/") && method.equals("DELETE")) {
            checkCredentials(exchange);
            if (! tokens.remove(path.substring(TOKEN_PATH.length() + 1)))
                throw new Fault(404, "NotFound", "UnknownToken", "No such token.");
            send(exchange, 204, null, null);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || ! authorization.startsWith("X-SAML ") || ! tokens.contains(authorization.substring(7)))
            throw new Fault(401, "Unauthorized", "InvalidToken", "A live token is needed.");

        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        GenericURI uri = new GenericURI(base + exchange.getRequestURI());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String accept = exchange.getRequestHeaders().getFirst("Accept");

        if (method.equals("PUT") && contentType != null && contentType.startsWith(OCTETS)) {
            octets.put(path, body);
            send(exchange, 204, null, null);
        } else if (method.equals("GET") && accept != null && accept.startsWith(OCTETS)) {
            byte[] data = octets.get(path);
            if (data == null)
                throw new Fault(404, "NotFound", "NoData", "No data at " + path);
            send(exchange, 200, OCTETS, data);
        } else if (method.equals("POST")) {
            Collection collection = collections.get(path);
            if (collection == null) {
                List<String> parts = uri.getPathComponents();
                collection = new Collection(base + path, parts.isEmpty() ? "" : parts.get(parts.size() - 1));
                collections.put(path, collection);
            }
            JsonObject object = readObject(body);
            String id = String.valueOf(++collection.lastId);
            JsonObject meta = new JsonObject();
            meta.add("type", object.getAsJsonObject("meta").get("type"));
            meta.addProperty("@href", collection.url + "/" + id);
            object.add("meta", meta);
            collection.objects.put(id, object);
            collection.created++;
            sendJSON(exchange, 201, select(object, null));
        } else if (collections.containsKey(path) && method.equals("GET")) {
            list(exchange, collections.get(path), uri);
        } else {
            int slash = path.lastIndexOf('/');
            Collection collection = collections.get(path.substring(0, Math.max(slash, 0)));
            String id = path.substring(slash + 1);
            JsonObject object = (collection == null) ? null : collection.objects.get(id);
            if (object == null)
                throw new Fault(404, "NotFound", "UnknownObject", "No object at " + path);
            if (method.equals("GET")) {
                sendJSON(exchange, 200, select(object, uri.getQueryItems().get("fields")));
            } else if (method.equals("PUT")) {
                JsonObject replacement = readObject(body);
                replacement.add("meta", object.get("meta"));
                collection.objects.put(id, replacement);
                collection.modified++;
                sendJSON(exchange, 200, select(replacement, null));
            } else if (method.equals("DELETE")) {
                collection.objects.remove(id);
                collection.deleted++;
                send(exchange, 204, null, null);
            } else {
                throw new Fault(405, "MethodNotAllowed", method, method + " is not served here.");
            }
        }
    }

    private void list(HttpExchange exchange, Collection collection, GenericURI uri) throws IOException, Fault {
        Map<String, List<String>> items = uri.getQueryItems();
        Predicate<JsonObject> filter = object -> true;
        if (first(items, "filter") != null) {
            try {
                filter = TinyQFilter.parse(first(items, "filter"));
            } catch (IllegalArgumentException e) {
                throw new Fault(400, "BadRequest", "InvalidFilter", e.getMessage());
            }
        }
        List<JsonObject> matches = new ArrayList<JsonObject>();
        for (JsonObject object : collection.objects.values()) {
            if (filter.test(object))
                matches.add(object);
        }
        JsonObject answer = new JsonObject();
        if ("true".equals(first(items, "count"))) {
            answer.addProperty("count", matches.size());
            sendJSON(exchange, 200, answer);
            return;
        }
        int pageSize = number(items, "pagesize", Integer.MAX_VALUE);
        int offset = number(items, "offset", 0);
        JsonArray objects = new JsonArray();
        for (int i = offset; i < matches.size() && i - offset < pageSize; i++) {
            objects.add(select(matches.get(i), items.get("fields")));
        }
        answer.add("objects", objects);
        if ((long) offset + pageSize < matches.size())
            answer.add("next", link(uri, offset + pageSize));
        if (offset > 0)
            answer.add("prev", link(uri, Math.max(0, offset - pageSize)));
        if ("true".equals(first(items, "changecount"))) {
            JsonObject counts = new JsonObject();
            counts.addProperty("name", collection.name);
            counts.addProperty("created", collection.created);
            counts.addProperty("deleted", collection.deleted);
            counts.addProperty("modified", collection.modified);
            answer.add("change-count", counts);
            collection.created = collection.deleted = collection.modified = 0;
        }
        sendJSON(exchange, 200, answer);
    }

    private static JsonObject link(GenericURI uri, int offset) {
        GenericURI page = new GenericURI(uri);
        page.setQueryItem("offset", String.valueOf(offset));
        JsonObject link = new JsonObject();
        link.addProperty("@href", page.toString());
        return link;
    }

    /** The object with "meta" and, when fields is not null, only those fields. */
    private static JsonObject select(JsonObject object, List<String> fields) {
        JsonObject answer = new JsonObject();
        answer.add("meta", object.get("meta"));
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            if (! field.getKey().equals("meta") && (fields == null || fields.contains(field.getKey())))
                answer.add(field.getKey(), field.getValue());
        }
        return answer;
    }

    private static JsonObject readObject(byte[] body) throws Fault {
        try {
            JsonObject object = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            object.getAsJsonObject("meta").get("type").getAsString();
            return object;
        } catch (RuntimeException e) {
            throw new Fault(400, "BadRequest", "InvalidObject", "An object with \"meta\" {\"type\"} is needed.");
        }
    }

    private static String first(Map<String, List<String>> items, String key) {
        List<String> values = items.get(key);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    private static int number(Map<String, List<String>> items, String key, int absent) throws Fault {
        String value = first(items, key);
        try {
            return (value == null) ? absent : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Fault(400, "BadRequest", "InvalidNumber", key + " must be a number.");
        }
    }

    private void checkCredentials(HttpExchange exchange) throws Fault {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (! expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            throw new Fault(401, "Unauthorized", "InvalidCredentials", "User or password is wrong.");
    }

    private static void sendJSON(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, JSON + "; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, (body == null) ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
