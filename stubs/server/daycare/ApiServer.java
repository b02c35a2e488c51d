/*
 * Stand-in for the daycare's web API (the app server and the serverless gateway), which can't be
 * had here: an HTTPS server on 127.0.0.1:443 that serves the calls the app makes, from the data of
 * stubs/server/api-data.json and the images of stubs/server/photos. It keeps changes in memory and
 * asks for Basic credentials with a 401 challenge. The app reaches it by its own URLs: the JVM maps
 * their host names here (stubs/server/hosts) and trusts its certificate, made by keytool at build.
 */
package daycare;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A test-run listener, so that surefire starts it once per JVM before Robolectric does anything.
 * The running server stands in the System properties as "stub.api", for tests whichever class
 * loader they run in: as a Runnable it reloads its data, which forgets every change, and as a
 * Supplier it gives the data it holds now, as JSON.
 */
public class ApiServer extends RunListener implements HttpHandler, Runnable, Supplier<String> {

    private static final String API = "/webapp/api/";

    private final File dataFile = new File(System.getProperty("stub.data"));
    private JsonObject data;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (System.getProperties().get("stub.api") != null) {
            return;
        }
        ApiServer api = new ApiServer();
        api.run();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // the top provider, set up before Robolectric adds Conscrypt
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", api);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.getProperties().put("stub.api", api);
    }

    @Override
    public synchronized void run() {
        try (Reader in = new InputStreamReader(new FileInputStream(dataFile), UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized String get() {
        return data.toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            synchronized (this) {
                JsonObject operator = operator(exchange.getRequestHeaders().getFirst("Authorization"));
                if (operator == null && !path.equals(API + "password-recovery/")) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
                    reply(exchange, 401, "{\"detail\":\"Invalid username/password\"}");
                } else if (path.startsWith(API)) {
                    api(exchange, exchange.getRequestMethod() + " " + path.substring(API.length()), form, operator);
                } else {
                    photo(exchange, path);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"detail\":\"" + e + "\"}");
        }
    }

    private void api(HttpExchange exchange, String call, Map<String, String> form, JsonObject operator)
            throws IOException {
        int classRoom = operator == null ? 0 : operator.get("class_room").getAsInt();
        String[] parts = call.split("/");
        if (call.equals("GET profile/")) {
            reply(exchange, 200, profile(operator));
        } else if (call.equals("PATCH profile/")) {
            if (form.containsKey("password")) {
                operator.addProperty("password", form.get("password"));
            }
            if (form.containsKey("tc_agree")) {
                operator.addProperty("tc_agree", Boolean.parseBoolean(form.get("tc_agree")));
                operator.addProperty("tc_time", form.get("tc_time"));
            }
            reply(exchange, 200, profile(operator));
        } else if (call.equals("POST password-recovery/")) {
            boolean known = find(data.getAsJsonArray("operators"), "email", form.get("email")) != null;
            reply(exchange, known ? 200 : 404, known ? "{\"detail\":\"sent\"}" : "{\"detail\":\"unknown email\"}");
        } else if (call.equals("POST feedback/")) {
            JsonObject feedback = new JsonObject();
            feedback.addProperty("email", operator.get("email").getAsString());
            feedback.addProperty("message", form.get("message"));
            data.getAsJsonArray("feedback").add(feedback);
            reply(exchange, 201, feedback);
        } else if (call.equals("GET authorized-people/")) {
            reply(exchange, 200, data.get("pickers"));
        } else if (call.startsWith("PATCH authorized-people/") && parts.length == 2) {
            JsonObject picker = find(data.getAsJsonArray("pickers"), "id", parts[1]);
            if (picker == null) {
                reply(exchange, 404, "{\"detail\":\"Not found.\"}");
                return;
            }
            picker.addProperty("photo_valid", Integer.parseInt(form.get("photo_valid")));
            for (String field : new String[]{"photo_valid_time", "photo_valid_reason", "photo_valid_by"}) {
                picker.addProperty(field, form.get(field));
            }
            reply(exchange, 200, picker);
        } else if (call.equals("GET op-reg-v2/")) {
            JsonArray registrations = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("children")) {
                JsonObject child = element.getAsJsonObject();
                if (child.get("classroom").getAsInt() == classRoom) {
                    JsonObject registration = new JsonObject();
                    registration.add("id", child.get("registration"));
                    JsonObject shown = child.deepCopy();
                    shown.remove("classroom");
                    shown.remove("registration");
                    registration.add("child", shown);
                    registrations.add(registration);
                }
            }
            reply(exchange, 200, registrations);
        } else if (call.equals("GET child-presv2/")) {
            JsonArray presence = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("presence")) {
                JsonObject child = find(data.getAsJsonArray("children"), "id",
                        element.getAsJsonObject().get("child").getAsString());
                if (child != null && child.get("classroom").getAsInt() == classRoom) {
                    presence.add(element);
                }
            }
            reply(exchange, 200, presence);
        } else if (call.equals("GET fastrelease/")) {
            reply(exchange, 200, data.get("fastrelease"));
        } else if (call.equals("GET operator-push/")) {
            reply(exchange, 200, data.get("push"));
        } else if (call.equals("POST operator-push/")) {
            JsonArray tokens = data.getAsJsonArray("push");
            tokens.remove(find(tokens, "email", operator.get("email").getAsString()));
            JsonObject token = new JsonObject();
            token.add("email", operator.get("email"));
            token.addProperty("token", form.get("token"));
            tokens.add(token);
            reply(exchange, 201, token);
        } else if (call.equals("GET classroom/")) {
            JsonArray classrooms = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("classrooms")) {
                classrooms.add(classroom(element.getAsJsonObject()));
            }
            reply(exchange, 200, classrooms);
        } else if (call.startsWith("GET classroom/") || call.startsWith("PUT classroom/")) {
            JsonObject classroom = find(data.getAsJsonArray("classrooms"), "id", parts[1]);
            if (classroom == null) {
                reply(exchange, 404, "{\"detail\":\"Not found.\"}");
                return;
            }
            if (form.containsKey("active")) {
                classroom.addProperty("active", form.get("active").equals("1") || form.get("active").equals("true"));
            }
            if (form.containsKey("next_class_id")) {
                classroom.addProperty("next_class_id", Integer.parseInt(form.get("next_class_id")));
            }
            reply(exchange, 200, classroom(classroom));
        } else if (call.equals("POST post-newstates/")) {
            setStatus(form.get("present"), 0);
            setStatus(form.get("absent"), 1);
            reply(exchange, 200, "{\"detail\":\"ok\"}");
        } else if (call.equals("POST transfert/")) {
            for (String id : ids(form.get("children"))) {
                find(data.getAsJsonArray("children"), "id", id)
                        .addProperty("classroom", Integer.parseInt(form.get("classid")));
            }
            reply(exchange, 200, "{\"detail\":\"ok\"}");
        } else {
            reply(exchange, 404, "{\"detail\":\"Not found.\"}");
        }
    }

    /** A child's full photo, /webapp/photos/opfull/<child id>, or a picker's, /<photourl>. */
    private void photo(HttpExchange exchange, String path) throws IOException {
        String name = path.substring(1);
        if (path.startsWith("/webapp/photos/opfull/")) {
            JsonObject child = find(data.getAsJsonArray("children"), "id", path.substring(path.lastIndexOf('/') + 1));
            name = child == null || child.get("photo").isJsonNull() ? "" : child.get("photo").getAsString();
        }
        File file = new File(new File(dataFile.getParentFile(), "photos"), name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            reply(exchange, 404, "{\"detail\":\"Not found.\"}");
            return;
        }
        byte[] image = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, image.length);
        exchange.getResponseBody().write(image);
        exchange.close();
    }

    private JsonObject operator(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] login = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8).split(":", 2);
        JsonObject operator = find(data.getAsJsonArray("operators"), "email", login[0]);
        return operator != null && login.length == 2 && operator.get("password").getAsString().equals(login[1])
                ? operator : null;
    }

    private JsonObject profile(JsonObject operator) {
        JsonObject profile = operator.deepCopy();
        profile.remove("password");
        return profile;
    }

    /** The classroom with "current", the count of its children who are in. */
    private JsonObject classroom(JsonObject classroom) {
        int current = 0;
        for (JsonElement element : data.getAsJsonArray("children")) {
            JsonObject child = element.getAsJsonObject();
            JsonObject presence = find(data.getAsJsonArray("presence"), "child", child.get("id").getAsString());
            if (child.get("classroom").equals(classroom.get("id"))
                    && presence != null && presence.get("status").getAsInt() == 0) {
                current++;
            }
        }
        JsonObject shown = classroom.deepCopy();
        shown.addProperty("current", current);
        return shown;
    }

    private void setStatus(String children, int status) {
        for (String id : ids(children)) {
            JsonObject presence = find(data.getAsJsonArray("presence"), "child", id);
            if (presence == null) {
                presence = new JsonObject();
                presence.addProperty("child", Integer.parseInt(id));
                presence.addProperty("lock", false);
                data.getAsJsonArray("presence").add(presence);
            }
            presence.addProperty("status", status);
        }
    }

    /** "12;34;" gives 12 and 34. */
    private static String[] ids(String list) {
        return list == null || list.isEmpty() ? new String[0] : list.split(";");
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            JsonElement field = element.getAsJsonObject().get(key);
            if (field != null && !field.isJsonNull() && field.getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The fields of a form, or of a JSON object. */
    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> field : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                form.put(field.getKey(), field.getValue().getAsString());
            }
            return form;
        }
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
