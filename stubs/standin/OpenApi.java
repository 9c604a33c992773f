/*
 * Stand-in for the music open API (and its sign-in service) that the mini-player SDK calls: answers
 * the signed form requests under /openapi/music/basic/ from the data files in
 * stubs/standin/data/openapi (app.json: the app's id, secret and key pair; songs.json; users.json;
 * playlists.json; audio/), and serves the songs' audio by Range under /standin/audio/ on a second
 * port of 127.0.0.1.
 * Every answer is the envelope {code, subCode, message, data}. A request must carry the app's
 * appId and a sign that verifies with the app's public key. Tokens: anonymous login issues one;
 * a user's refresh token (users.json) issues a user token for two hours; each user's
 * "expiredAccessToken" is known and already expired. No accessToken answers 1407, an unknown one
 * 1408, an expired one 1406.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class OpenApi {
    public static final File DIR = new File(StandInServer.DATA, "openapi");
    private static final String API = "/openapi/music/basic/";
    private static final String AUDIO = "/standin/audio/";
    private static final long TOKEN_SECONDS = 7200;

    /**
     * A token: its holder's user id (null: anonymous), the key its likes are kept under, and its
     * expiry in ms (0: none).
     */
    private static final class Token {
        final String value;
        final String userId;
        final String key;
        final long expiresAt;

        Token(String value, String userId, String key, long expiresAt) {
            this.value = value;
            this.userId = userId;
            this.key = key;
            this.expiresAt = expiresAt;
        }
    }

    private static JsonObject app;
    private static final Map<String, JsonObject> songs = new LinkedHashMap<>();
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();
    private static JsonObject playlists;
    private static final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> likes = new ConcurrentHashMap<>();
    /** The (action, content) pairs of the logs that were sent, for tests of the play logs. */
    public static final List<String[]> records = new ArrayList<>();
    private static final AtomicInteger issued = new AtomicInteger();
    private static ServerSocket audio;
    /** Range requests the audio socket has answered, for tests of the song cache. */
    public static final AtomicInteger rangeRequests = new AtomicInteger();

    private OpenApi() {
    }

    /** Reads the data files and registers the paths; called by StandInServer.start(). */
    public static void install() throws IOException {
        app = read("app.json").getAsJsonObject();
        for (JsonElement song : read("songs.json").getAsJsonArray()) {
            songs.put(song.getAsJsonObject().get("id").getAsString(), song.getAsJsonObject());
        }
        for (JsonElement user : read("users.json").getAsJsonArray()) {
            JsonObject u = user.getAsJsonObject();
            users.put(u.get("id").getAsString(), u);
            String expired = u.get("expiredAccessToken").getAsString();
            tokens.put(expired, new Token(expired, u.get("id").getAsString(), u.get("id").getAsString(), 1));
        }
        playlists = read("playlists.json").getAsJsonObject();
        StandInServer.handle(API, OpenApi::api);
        audio = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = audio.accept();
                    Thread serve = new Thread(() -> serveAudio(socket), "standin-audio");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-audio-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8));
    }

    private static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, String> form = parseForm(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
        if (exchange.getRequestURI().getRawQuery() != null) {
            form.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
        }
        JsonObject answer;
        try {
            answer = answer(path, form);
        } catch (RuntimeException e) {
            answer = envelope(500, e.toString(), null);
        }
        StandInServer.sendJson(exchange, 200, answer.toString());
    }

    private static JsonObject answer(String path, Map<String, String> form) throws IOException {
        if (!app.get("appId").getAsString().equals(form.get("appId"))) {
            return envelope(400, "unknown appId " + form.get("appId"), null);
        }
        if (!verify(form)) {
            return envelope(400, "sign check failed", null);
        }
        JsonObject biz = form.containsKey("bizContent") ? JsonParser.parseString(form.get("bizContent")).getAsJsonObject() : new JsonObject();
        switch (path) {
            case "oauth2/login/anonymous":
                return ok(tokenAnswer(issue(null), false));
            case "user/oauth2/token/refresh/v2":
                return refresh(biz);
            default:
                break;
        }
        String accessToken = form.get("accessToken");
        if (accessToken == null) {
            return envelope(1407, "accessToken is missing", null);
        }
        Token token = tokens.get(accessToken);
        if (token == null) {
            return envelope(1408, "accessToken is not valid", null);
        }
        if (token.expiresAt != 0 && token.expiresAt < System.currentTimeMillis()) {
            return envelope(1406, "accessToken has expired", null);
        }
        switch (path) {
            case "user/profile/get/v2":
                return ok(token.userId == null ? null : profile(users.get(token.userId)));
            case "operate/playlist/recommend": {
                JsonObject data = new JsonObject();
                data.add("songListVoList", songList(playlists.getAsJsonArray("recommend"), Integer.MAX_VALUE, token));
                return ok(data);
            }
            case "song/list/get/v2":
                return ok(songList(JsonParser.parseString(biz.get("songIdList").getAsString()).getAsJsonArray(), Integer.MAX_VALUE, token));
            case "radio/fm/get/v2":
                return ok(songList(playlists.getAsJsonArray("fm"), biz.get("limit").getAsInt(), token));
            case "song/detail/get/v2": {
                JsonObject song = song(biz.get("songId").getAsString(), token);
                return song == null ? envelope(404, "no such song", null) : ok(song);
            }
            case "song/playurl/get/v2":
                return playUrl(biz.get("songId").getAsString(), token);
            case "playlist/song/like/v2": {
                String songId = biz.get("songId").getAsString();
                if (!songs.containsKey(songId)) {
                    return envelope(404, "no such song", null);
                }
                Set<String> liked = likes.computeIfAbsent(token.key, k -> ConcurrentHashMap.newKeySet());
                if (Boolean.parseBoolean(biz.get("isLike").getAsString())) {
                    liked.add(songId);
                } else {
                    liked.remove(songId);
                }
                return ok(new JsonObject());
            }
            case "song/text/play/get/v2":
                return playHint(biz.get("songId").getAsString(), token);
            case "common/data/record": {
                String action = biz.has("action") ? biz.get("action").getAsString() : "";
                String content = biz.has("content") ? biz.get("content").getAsString() : "";
                synchronized (records) {
                    records.add(new String[]{action, content});
                }
                System.out.println("[open api] record " + action + " " + content);
                return ok(null);
            }
            default:
                return envelope(404, "no such api: " + path, null);
        }
    }

    private static JsonObject refresh(JsonObject biz) {
        if (!app.get("appId").getAsString().equals(str(biz, "clientId")) || !app.get("appSecret").getAsString().equals(str(biz, "clientSecret"))) {
            return envelope(400, "client id or secret is wrong", null);
        }
        for (JsonObject user : users.values()) {
            if (user.get("refreshToken").getAsString().equals(str(biz, "refreshToken"))) {
                return ok(tokenAnswer(issue(user.get("id").getAsString()), true));
            }
        }
        return envelope(1408, "refreshToken is not valid", null);
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static Token issue(String userId) {
        String value = (userId == null ? "anon" : "user" + userId) + "-" + issued.incrementAndGet() + "-" + Long.toHexString(System.nanoTime());
        Token token = new Token(value, userId, userId == null ? value : userId,
                userId == null ? 0 : System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        tokens.put(value, token);
        return token;
    }

    private static JsonObject tokenAnswer(Token token, boolean withRefresh) {
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", token.value);
        if (withRefresh) {
            data.addProperty("refreshToken", users.get(token.userId).get("refreshToken").getAsString());
            data.addProperty("expiresTime", TOKEN_SECONDS);
        }
        data.addProperty("isAnonymous", token.userId == null);
        return data;
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject profile = user.deepCopy();
        profile.remove("refreshToken");
        profile.remove("expiredAccessToken");
        return profile;
    }

    private static boolean isVip(Token token) {
        if (token.userId == null) {
            return false;
        }
        for (JsonElement vip : users.get(token.userId).getAsJsonArray("vipDetail")) {
            if (vip.getAsJsonObject().get("expireTime").getAsLong() > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the token's holder may hear the whole song: free songs, or a VIP for VIP songs. */
    private static boolean mayPlay(JsonObject song, Token token) {
        return !song.has("vipFlag") || !song.get("vipFlag").getAsBoolean() || isVip(token);
    }

    private static JsonObject song(String id, Token token) {
        JsonObject data = songs.get(id);
        if (data == null) {
            return null;
        }
        JsonObject song = data.deepCopy();
        song.remove("audio");
        song.addProperty("liked", likes.getOrDefault(token.key, Set.of()).contains(id));
        song.addProperty("vipPlayFlag", song.has("vipFlag") && song.get("vipFlag").getAsBoolean());
        if (!mayPlay(data, token)) {
            song.add("freeTrialPrivilege", privilege());
        }
        return song;
    }

    private static JsonObject privilege() {
        JsonObject privilege = new JsonObject();
        privilege.addProperty("cannotListenReason", 1);
        privilege.addProperty("resConsumable", false);
        privilege.addProperty("userConsumable", false);
        return privilege;
    }

    private static JsonArray songList(JsonArray ids, int limit, Token token) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject song = song(id.getAsString(), token);
            if (song != null && list.size() < limit) {
                list.add(song);
            }
        }
        return list;
    }

    private static JsonObject playUrl(String songId, Token token) throws IOException {
        JsonObject song = songs.get(songId);
        if (song == null) {
            return envelope(404, "no such song", null);
        }
        File file = new File(DIR, "audio/" + song.get("audio").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("url", "http://127.0.0.1:" + audio.getLocalPort() + AUDIO + file.getName());
        data.addProperty("size", file.length());
        data.addProperty("md5", file.isFile() ? md5(file) : "");
        data.addProperty("br", song.get("br").getAsInt());
        data.addProperty("level", "standard");
        if (!mayPlay(song, token)) {
            JsonObject trial = new JsonObject();
            trial.addProperty("start", 0);
            trial.addProperty("end", song.get("duration").getAsInt() / 2);
            data.add("freeTrail", trial);
            data.add("freeTrialPrivilege", privilege());
        }
        return ok(data);
    }

    private static JsonObject playHint(String songId, Token token) {
        JsonObject song = songs.get(songId);
        if (song == null) {
            return envelope(404, "no such song", null);
        }
        JsonObject hint = new JsonObject();
        if (!mayPlay(song, token)) {
            hint.addProperty("text", "\"" + song.get("name").getAsString() + "\" is for members: you hear a part of it.");
            hint.addProperty("buttonText", "Become a member");
        }
        return ok(hint);
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The sign covers every other field, sorted by name, as "k1=v1&k2=v2", SHA256withRSA. */
    private static boolean verify(Map<String, String> form) {
        String sign = form.get("sign");
        if (sign == null) {
            return false;
        }
        TreeMap<String, String> signed = new TreeMap<>(form);
        signed.remove("sign");
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            content.append(content.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(app.get("publicKey").getAsString())));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(content.toString().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    /** Form or query fields; "+" stays "+" (the client percent-encodes spaces). */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(name), decode(value));
        }
        return form;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static JsonObject ok(JsonElement data) {
        return envelope(200, "success", data);
    }

    private static JsonObject envelope(int code, String message, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("subCode", code);
        answer.addProperty("message", message);
        answer.add("data", data);
        return answer;
    }

    /**
     * Serves GETs of audio files on its own socket, one thread a connection, keep-alive: the whole
     * file, or with "Range: bytes=a-b" (b optional) a 206 of those bytes. Its own server because
     * the signed GET's query carries raw JSON ("{"), which the JDK's HttpServer rejects with 400.
     */
    private static void serveAudio(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                String range = null;
                for (String header; (header = readLine(in)) != null && !header.isEmpty(); ) {
                    if (header.regionMatches(true, 0, "Range:", 0, 6)) {
                        range = header.substring(6).trim();
                        rangeRequests.incrementAndGet();
                    }
                }
                String path = line.split(" ")[1].split("\\?")[0];
                File file = new File(DIR, "audio/" + new File(path).getName());
                String head;
                byte[] bytes = new byte[0];
                if (!file.isFile()) {
                    head = "404 Not Found\r\n";
                } else {
                    long length = file.length();
                    long from = 0;
                    long to = length - 1;
                    head = "200 OK\r\n";
                    if (range != null && range.startsWith("bytes=")) {
                        String[] ends = range.substring(6).split("-", 2);
                        from = Long.parseLong(ends[0].trim());
                        if (ends.length > 1 && !ends[1].trim().isEmpty()) {
                            to = Math.min(Long.parseLong(ends[1].trim()), length - 1);
                        }
                        head = from > to ? "416 Range Not Satisfiable\r\nContent-Range: bytes */" + length + "\r\n"
                                : "206 Partial Content\r\nContent-Range: bytes " + from + "-" + to + "/" + length + "\r\n";
                    }
                    if (from <= to) {
                        bytes = new byte[(int) (to - from + 1)];
                        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                            raf.seek(from);
                            raf.readFully(bytes);
                        }
                    }
                    head += "Accept-Ranges: bytes\r\nContent-Type: audio/mpeg\r\n";
                }
                out.write(("HTTP/1.1 " + head + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
                out.flush();
            }
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent something else than a GET: the connection ends
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
