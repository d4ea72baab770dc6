// Stand-in for the knowledge-base API server, which can't be had here. It serves the endpoints the
// app calls from the data in a seed file (users, teams, boards, cards, files), on 127.0.0.1 and a
// port chosen when it starts, with the JDK's built-in HTTP server. Logins, tokens and recently
// viewed cards live in memory for as long as it runs.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;

public final class ApiServer {
    private final Path seedDir;
    private final JsonObject seed;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> reloginTokens = new HashMap<>();
    private final Map<String, LinkedList<String>> recentlyViewed = new HashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, CountDownLatch> heldSearches = new ConcurrentHashMap<>();
    private final HttpServer server;

    private ApiServer(Path seedFile) throws IOException {
        seedDir = seedFile.toAbsolutePath().getParent();
        try (Reader reader = Files.newBufferedReader(seedFile)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            String email = user.get("email").getAsString();
            users.put(email, user);
            reloginTokens.put(email, user.get("reloginToken").getAsString());
            LinkedList<String> recent = new LinkedList<>();
            if (user.has("recentlyViewed")) {
                user.getAsJsonArray("recentlyViewed").forEach(id -> recent.add(id.getAsString()));
            }
            recentlyViewed.put(email, recent);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port with the data of the given seed file. */
    public static ApiServer start(Path seedFile) throws IOException {
        return new ApiServer(seedFile);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request served so far, as "METHOD path?query". */
    public List<String> requests() {
        return requests;
    }

    /** Answers searches for the given text only once the latch opens, as a slow server would. */
    public void holdSearches(String text, CountDownLatch latch) {
        heldSearches.put(text, latch);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(method + " " + exchange.getRequestURI());
            if (method.equals("POST") && path.equals("/auth/login")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                JsonObject user = users.get(request.get("email").getAsString());
                if (user == null || !user.get("password").getAsString().equals(request.get("password").getAsString())) {
                    send(exchange, 401, "{}");
                } else {
                    synchronized (this) {
                        reloginTokens.put(user.get("email").getAsString(), UUID.randomUUID().toString());
                    }
                    send(exchange, 200, authResult(user));
                }
            } else if (method.equals("POST") && path.equals("/user/auth")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                String email = request.get("email").getAsString();
                String reloginToken;
                synchronized (this) {
                    reloginToken = reloginTokens.get(email);
                }
                boolean valid = reloginToken != null && reloginToken.equals(request.get("reloginToken").getAsString());
                send(exchange, valid ? 200 : 401, valid ? authResult(users.get(email)) : "{}");
            } else if (method.equals("POST") && path.equals("/user/google-auth-mobile-android")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                JsonObject user = users.get(request.get("email").getAsString());
                boolean valid = user != null && idTokenNames(request.get("id_token").getAsString(), user.get("email").getAsString());
                send(exchange, valid ? 200 : 401, valid ? authResult(user) : "{}");
            } else if (method.equals("POST") && path.equals("/user/saml-auth-mobile")) {
                JsonArray providers = new JsonArray();
                JsonObject user = users.get(parameter(query, "email"));
                JsonObject team = user == null ? null : team(user);
                if (team != null && team.has("ssoUrl")) {
                    JsonObject provider = new JsonObject();
                    provider.addProperty("idpSSOUrl", team.get("ssoUrl").getAsString());
                    provider.addProperty("teamName", team.get("name").getAsString());
                    providers.add(provider);
                }
                send(exchange, 200, providers.toString());
            } else if (path.startsWith("/api/v1/") || path.startsWith("/files/view/")) {
                String email = authorizedEmail(exchange);
                if (email == null) {
                    send(exchange, 401, "{}");
                } else {
                    handleApi(exchange, method, path, query, email);
                }
            } else {
                send(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{}");
        }
    }

    private void handleApi(HttpExchange exchange, String method, String path, String query, String email) throws IOException {
        String apiUrl = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("/api/v1/search/query/recentcardsviewed")) {
            JsonArray result = new JsonArray();
            synchronized (this) {
                for (String id : recentlyViewed.get(email)) {
                    result.add(cardJson(findCard(id), apiUrl, true));
                }
            }
            send(exchange, 200, result.toString());
        } else if (method.equals("POST") && path.equals("/api/v1/search/query")) {
            String term = parameter(query, "title").toLowerCase(Locale.ROOT);
            CountDownLatch held = heldSearches.get(term);
            try {
                if (held != null && !held.await(10, TimeUnit.SECONDS)) {
                    throw new IOException("search for " + term + " held too long");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            JsonArray result = new JsonArray();
            for (JsonElement element : seed.getAsJsonArray("cards")) {
                JsonObject card = element.getAsJsonObject();
                if (card.get("preferredPhrase").getAsString().toLowerCase(Locale.ROOT).contains(term)
                        || card.get("content").getAsString().toLowerCase(Locale.ROOT).contains(term)) {
                    result.add(cardJson(card, apiUrl, true));
                }
            }
            send(exchange, 200, result.toString());
        } else if (method.equals("GET") && parts.length == 5 && path.startsWith("/api/v1/cards/")) {
            JsonObject card = findCard(parts[4]);
            if (card == null) {
                send(exchange, 404, "{}");
                return;
            }
            String id = card.get("id").getAsString();
            synchronized (this) {
                LinkedList<String> recent = recentlyViewed.get(email);
                recent.remove(id);
                recent.addFirst(id);
            }
            send(exchange, 200, cardJson(card, apiUrl, false).toString());
        } else if (method.equals("GET") && parts.length == 6 && path.startsWith("/api/v1/cards/") && parts[5].equals("boards")) {
            JsonObject card = findCard(parts[4]);
            if (card == null) {
                send(exchange, 404, "{}");
            } else {
                send(exchange, 200, boards(card).toString());
            }
        } else if (method.equals("GET") && parts.length == 4 && path.startsWith("/files/view/")
                && seed.getAsJsonObject("files").has(parts[3])) {
            byte[] bytes = Files.readAllBytes(seedDir.resolve(seed.getAsJsonObject("files").get(parts[3]).getAsString()));
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            send(exchange, 404, "{}");
        }
    }

    /** The email of the user whose current token the Basic authorization header carries, or null. */
    private synchronized String authorizedEmail(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String email = credentials.substring(0, colon);
        String token = tokens.get(email);
        return token != null && token.equals(credentials.substring(colon + 1)) ? email : null;
    }

    /** The stand-in's rule for Google id tokens: JWT-shaped, with a payload whose email is the user's. */
    private static boolean idTokenNames(String idToken, String email) {
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            JsonObject payload = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return payload.has("email") && payload.get("email").getAsString().equalsIgnoreCase(email);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Issues a fresh session token for the user and returns the login result. */
    private synchronized String authResult(JsonObject user) {
        String email = user.get("email").getAsString();
        String token = UUID.randomUUID().toString();
        tokens.put(email, token);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("reloginToken", reloginTokens.get(email));
        result.addProperty("name", user.get("firstName").getAsString() + " " + user.get("lastName").getAsString());
        result.addProperty("firstName", user.get("firstName").getAsString());
        result.addProperty("lastName", user.get("lastName").getAsString());
        result.addProperty("email", email);
        result.addProperty("admin", false);
        JsonObject team = team(user);
        JsonObject teamJson = new JsonObject();
        teamJson.addProperty("status", "ACTIVE");
        teamJson.addProperty("id", team.get("id").getAsString());
        teamJson.addProperty("name", team.get("name").getAsString());
        result.add("team", teamJson);
        return result.toString();
    }

    private JsonObject team(JsonObject user) {
        for (JsonElement team : seed.getAsJsonArray("teams")) {
            if (team.getAsJsonObject().get("id").equals(user.get("team"))) {
                return team.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findCard(String idOrSlug) {
        for (JsonElement card : seed.getAsJsonArray("cards")) {
            JsonObject object = card.getAsJsonObject();
            if (object.get("id").getAsString().equals(idOrSlug) || object.get("slug").getAsString().equals(idOrSlug)) {
                return object;
            }
        }
        return null;
    }

    private JsonArray boards(JsonObject card) {
        JsonArray result = new JsonArray();
        for (JsonElement boardId : card.getAsJsonArray("boards")) {
            for (JsonElement element : seed.getAsJsonArray("boards")) {
                JsonObject board = element.getAsJsonObject();
                if (board.get("id").equals(boardId)) {
                    int numberOfFacts = 0;
                    for (JsonElement other : seed.getAsJsonArray("cards")) {
                        if (other.getAsJsonObject().getAsJsonArray("boards").contains(boardId)) {
                            numberOfFacts++;
                        }
                    }
                    JsonObject json = board.deepCopy();
                    json.addProperty("numberOfFacts", numberOfFacts);
                    result.add(json);
                }
            }
        }
        return result;
    }

    /** The card as the API sends it: people as user objects, file links under this server's own URL. */
    private JsonObject cardJson(JsonObject card, String apiUrl, boolean withBoards) {
        JsonObject json = card.deepCopy();
        json.addProperty("content", card.get("content").getAsString().replace("{api}", apiUrl));
        json.add("owner", userJson(card.get("owner")));
        json.add("lastVerifiedBy", userJson(card.get("lastVerifiedBy")));
        if (withBoards) {
            json.add("boards", boards(card));
        } else {
            json.remove("boards");
        }
        return json;
    }

    private JsonElement userJson(JsonElement email) {
        JsonObject user = email == null || email.isJsonNull() ? null : users.get(email.getAsString());
        if (user == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("status", "ACTIVE");
        json.addProperty("email", user.get("email").getAsString());
        json.addProperty("firstName", user.get("firstName").getAsString());
        json.addProperty("lastName", user.get("lastName").getAsString());
        return json;
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
