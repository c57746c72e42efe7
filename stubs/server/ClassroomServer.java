// Stand-in for the classroom and content server that the app talks to (it can't be had here):
// accounts, classes and rooms from accounts.json, static content from content/, over HTTPS and
// WebSocket on localhost with OkHttp's mockwebserver. Start: see README.md.
package server;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClassroomServer extends Dispatcher {
    static final Path HOME = Paths.get("stubs", "server");

    final MockWebServer server = new MockWebServer();
    final JSONObject data;
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Room> rooms = new HashMap<>();
    final Map<String, Companion> companions = new HashMap<>();

    static final class Room {
        final JSONObject info;
        JSONObject state;
        final Map<String, JSONArray> responses = new HashMap<>();
        final List<Peer> peers = new ArrayList<>();
        final List<String> signals = new ArrayList<>();

        Room(JSONObject info) throws Exception {
            this.info = info;
            this.state = info.optJSONObject("state") == null ? new JSONObject() : info.optJSONObject("state");
        }

        String role(String email) throws Exception {
            return info.getJSONObject("members").optString(email, "");
        }
    }

    static final class Peer {
        final String email;
        final String token;
        final String role;
        WebSocket socket;

        Peer(String email, String token, String role) {
            this.email = email;
            this.token = token;
            this.role = role;
        }
    }

    static final class Companion {
        final Room room;
        final String email;

        Companion(Room room, String email) {
            this.room = room;
            this.email = email;
        }
    }

    public ClassroomServer() throws Exception {
        data = new JSONObject(Files.readString(HOME.resolve("accounts.json")));
        JSONArray classes = data.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            rooms.put(classes.getJSONObject(i).getString("id"), new Room(classes.getJSONObject(i)));
        }
    }

    public void start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(HOME.resolve("localhost.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("localhost"), port);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public String url() {
        return "https://localhost:" + server.getPort();
    }

    public static void main(String[] args) throws Exception {
        ClassroomServer stub = new ClassroomServer();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Classroom server stand-in on " + stub.url());
        Thread.currentThread().join();
    }

    static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static MockResponse error(int code, String message) throws Exception {
        return json(code, new JSONObject().put("error", message));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        try {
            if (path.startsWith("/api/")) return api(request, path.substring(5).split("/"));
            if (path.startsWith("/companion/")) return companion(request, path.substring(11));
            return content(request, path.substring(1));
        } catch (Exception e) {
            return json(400, "{\"error\": \"Bad request\"}");
        }
    }

    MockResponse content(RecordedRequest request, String path) throws Exception {
        Path file = HOME.resolve("content").resolve(path).normalize();
        if (path.contains("..") || !Files.isRegularFile(file)) return error(404, "Not found");
        String type = path.endsWith(".json") ? "application/json" : path.endsWith(".png") ? "image/png" : "video/mp4";
        MockResponse response = new MockResponse().setHeader("Content-Type", type);
        if (request.getMethod().equals("HEAD")) return response.setHeader("Content-Length", Files.size(file));
        return response.setBody(new Buffer().write(Files.readAllBytes(file)));
    }

    MockResponse api(RecordedRequest request, String[] parts) throws Exception {
        String bearer = request.getHeader("Authorization");
        String email = bearer == null ? null : tokens.get(bearer.replaceFirst("^Bearer ", ""));
        if (parts[0].equals("auth") && parts[1].equals("login")) return login(new JSONObject(request.getBody().readUtf8()));
        if (email == null) return error(401, "Please sign in again.");
        if (parts[0].equals("auth") && parts[1].equals("logout")) return logout(bearer.substring(7));
        if (parts[0].equals("classes")) return classes(email);
        Room room = rooms.get(parts[1]);
        if (room == null) return error(404, "That class was not found.");
        if (parts[2].equals("socket")) return socket(room, email, bearer.substring(7));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        if (parts[2].equals("join")) {
            if (!room.info.getString("invite").equals(body.optString("invite"))) return error(403, "That invitation is not valid.");
            if (room.role(email).isEmpty()) room.info.getJSONObject("members").put(email, "student");
        }
        if (room.role(email).isEmpty()) return error(403, "You are not in this class.");
        if (room.info.getBoolean("ended")) return error(410, "This class has ended.");
        switch (parts[2]) {
            case "join":
            case "resume":
                return json(200, new JSONObject().put("room", new JSONObject().put("id", room.info.getString("id"))
                        .put("title", room.info.getString("title"))).put("iceServers", data.getJSONArray("iceServers")).put("state", room.state));
            case "responses":
                return respond(room, email, body);
            case "signals":
                return signal(room, email, body.getString("type"));
            case "companion":
                String code = UUID.randomUUID().toString();
                companions.put(code, new Companion(room, email));
                return json(200, new JSONObject().put("url", url() + "/companion/" + code));
            default:
                return error(404, "Not found");
        }
    }

    MockResponse login(JSONObject body) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(body.optString("email").trim())
                    && user.getString("password").equals(body.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getString("email"));
                return json(200, new JSONObject().put("token", token)
                        .put("user", new JSONObject().put("name", user.getString("name")).put("role", user.getString("role"))));
            }
        }
        return error(401, "Wrong email or password.");
    }

    /** Revokes the token; its open sockets close with 4401. */
    MockResponse logout(String token) throws Exception {
        tokens.remove(token);
        for (Room room : rooms.values()) {
            for (Iterator<Peer> it = room.peers.iterator(); it.hasNext(); ) {
                Peer peer = it.next();
                if (peer.token.equals(token)) {
                    it.remove();
                    if (peer.socket != null) peer.socket.close(4401, "Session expired");
                }
            }
        }
        return json(200, new JSONObject());
    }

    MockResponse classes(String email) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < data.getJSONArray("classes").length(); i++) {
            Room room = rooms.get(data.getJSONArray("classes").getJSONObject(i).getString("id"));
            if (room.role(email).isEmpty()) continue;
            list.put(new JSONObject().put("id", room.info.getString("id")).put("title", room.info.getString("title"))
                    .put("role", room.role(email)).put("ended", room.info.getBoolean("ended")));
        }
        return json(200, new JSONObject().put("classes", list));
    }

    /** Tallies every student's latest answer: a vote per chosen option, or for an order n - position points. */
    MockResponse respond(Room room, String email, JSONObject body) throws Exception {
        JSONObject activity = room.state.optJSONObject("activity");
        if (activity == null || activity.optBoolean("locked") || activity.optInt("run") != body.optInt("run")) {
            return error(409, "This question is closed.");
        }
        room.responses.put(email, body.getJSONArray("answer"));
        int options = activity.getJSONArray("options").length();
        int[] results = new int[options];
        for (JSONArray answer : room.responses.values()) {
            for (int i = 0; i < answer.length(); i++) {
                int option = answer.getInt(i);
                if (option >= 0 && option < options) results[option] += activity.optString("mode").equals("order") ? answer.length() - i : 1;
            }
        }
        activity.put("results", new JSONArray(results));
        broadcast(room, room.state.toString(), null);
        return json(200, room.state);
    }

    MockResponse signal(Room room, String email, String type) throws Exception {
        if (!type.equals("help") && !type.equals("repeat") && !type.equals("ready")) return error(400, "Unknown signal.");
        room.signals.add(email + ":" + type);
        broadcast(room, new JSONObject().put("type", "signal").put("from", email).put("signal", type).toString(), "teacher");
        return json(200, room.state);
    }

    /** Opening the link marks the phone online; opening it with ?left marks it offline. */
    MockResponse companion(RecordedRequest request, String code) throws Exception {
        Companion companion = companions.get(code);
        if (companion == null) return error(404, "This camera link has expired.");
        boolean online = !request.getRequestUrl().queryParameterNames().contains("left");
        String message = new JSONObject().put("type", "companion").put("online", online).toString();
        for (Peer peer : companion.room.peers) {
            if (peer.email.equals(companion.email) && peer.socket != null) peer.socket.send(message);
        }
        return new MockResponse().setHeader("Content-Type", "text/plain").setBody(online ? "Camera connected." : "Camera disconnected.");
    }

    MockResponse socket(Room room, String email, String token) throws Exception {
        String role = room.role(email);
        if (role.isEmpty()) return error(403, "You are not in this class.");
        Peer peer = new Peer(email, token, role);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                synchronized (ClassroomServer.this) {
                    peer.socket = webSocket;
                    room.peers.add(peer);
                    webSocket.send(room.state.toString());
                }
            }

            @Override public void onMessage(WebSocket webSocket, String text) {
                synchronized (ClassroomServer.this) {
                    try {
                        relay(text);
                    } catch (Exception e) {
                        webSocket.close(1011, "Bad message");
                    }
                }
            }

            void relay(String text) throws Exception {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                if (role.equals("teacher") && type.equals("state")) {
                    JSONObject activity = message.getJSONObject("state").optJSONObject("activity");
                    JSONObject before = room.state.optJSONObject("activity");
                    if (activity == null || before == null || activity.optInt("run") != before.optInt("run")) room.responses.clear();
                    room.state = message.getJSONObject("state");
                    broadcast(room, room.state.toString(), null);
                } else if (type.equals("rtc")) {
                    String from = role.equals("teacher") ? "teacher" : "student";
                    String relay = new JSONObject().put("type", "rtc").put("from", from).put("data", message.get("data")).toString();
                    broadcast(room, relay, role.equals("teacher") ? "student" : "teacher");
                }
            }

            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
                forget();
            }

            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                forget();
            }

            void forget() {
                synchronized (ClassroomServer.this) {
                    room.peers.remove(peer);
                }
            }
        });
    }

    /** Sends to every socket of the room, or only to those of one role. */
    void broadcast(Room room, String text, String role) {
        for (Peer peer : room.peers) {
            if (peer.socket != null && (role == null || peer.role.equals(role))) peer.socket.send(text);
        }
    }

    /** Closes every socket of the room without revoking anything, as a server restart does. */
    public synchronized void dropSockets(String roomId) {
        for (Peer peer : new ArrayList<>(rooms.get(roomId).peers)) if (peer.socket != null) peer.socket.close(1012, "Restarting");
    }
}
