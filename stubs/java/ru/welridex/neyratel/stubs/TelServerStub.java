/*
 * Stand-in for the NeyraTel server, which can't be had here: a small in-memory server for the
 * app's /api/tel/* calls on the JDK's com.sun.net.httpserver, bound to 127.0.0.1. Accounts come
 * from a text file (login|password|display name|email per line), avatars from the image files
 * <accounts file's folder>/avatars/<user>.png. Chats, messages, read marks and uploaded media live
 * in memory until it stops. Start: TelServerStub <port> <accounts file>; port 0 picks a free one.
 */
package ru.welridex.neyratel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelServerStub {

    private static class Chat {
        final String id;
        final String type;
        final String title;
        final List<String> members;
        final List<JSONObject> messages = new ArrayList<>();
        /** member -> number of messages that member has read (a message's seq is its index + 1) */
        final Map<String, Integer> readUpTo = new HashMap<>();

        Chat(String id, String type, String title, List<String> members) {
            this.id = id; this.type = type; this.title = title; this.members = members;
        }
    }

    private static class Media {
        final byte[] bytes;
        final String fileName;
        final String mime;
        final int durationSec;

        Media(byte[] bytes, String fileName, String mime, int durationSec) {
            this.bytes = bytes; this.fileName = fileName; this.mime = mime; this.durationSec = durationSec;
        }
    }

    /** login -> {password, display name, email} */
    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Chat> chats = new ArrayList<>();
    private final Map<String, Media> media = new HashMap<>();
    private final File avatarDir;
    private final HttpServer server;
    private long nextId = 1;
    private long cursor = 0;

    public TelServerStub(int port, File accountsFile) throws Exception {
        for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (!line.startsWith("#") && f.length == 4) accounts.put(f[0].trim(), new String[]{ f[1], f[2], f[3] });
        }
        avatarDir = new File(accountsFile.getAbsoluteFile().getParentFile(), "avatars");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/tel/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws Exception {
        TelServerStub stub = new TelServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("NeyraTel server stand-in: " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) {
        try {
            route(ex);
        } catch (Exception e) {
            try {
                sendError(ex, 400, "Неверный запрос: " + e.getMessage());
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring("/api/tel/".length());
        String method = ex.getRequestMethod();
        if (path.equals("login") && method.equals("POST")) {
            login(ex, readJson(ex));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String me = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (me == null) {
            sendError(ex, 401, "Требуется вход");
            return;
        }
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        if (parts[0].equals("avatar") && parts.length == 2) {
            File f = new File(avatarDir, normalize(parts[1]) + ".png");
            if (f.isFile()) send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
            else sendError(ex, 404, "Аватар не найден");
        } else if (path.equals("media") && method.equals("POST")) {
            upload(ex, query);
        } else if (parts[0].equals("media") && parts.length == 2) {
            Media m = media.get(parts[1]);
            if (m == null) sendError(ex, 404, "Файл не найден");
            else send(ex, 200, m.mime, m.bytes);
        } else if (path.equals("users/search")) {
            searchUsers(ex, me, normalize(query.getOrDefault("q", "")));
        } else if (path.equals("updates")) {
            sendJson(ex, 200, new JSONObject().put("cursor", String.valueOf(cursor)));
        } else if (path.equals("chats") && method.equals("GET")) {
            JSONArray arr = new JSONArray();
            for (Chat c : chats) if (c.members.contains(me)) arr.put(chatJson(c, me));
            sendJson(ex, 200, new JSONObject().put("chats", arr));
        } else if (path.equals("chats/direct") && method.equals("POST")) {
            createDirect(ex, me, readJson(ex));
        } else if (path.equals("chats/group") && method.equals("POST")) {
            createGroup(ex, me, readJson(ex));
        } else if (parts[0].equals("chats") && parts.length == 3) {
            chatAction(ex, me, parts[1], parts[2], method);
        } else {
            sendError(ex, 404, "Нет такого метода");
        }
    }

    private void login(HttpExchange ex, JSONObject body) throws Exception {
        String login = normalize(body.optString("login", ""));
        String[] acc = accounts.get(login);
        if (acc == null || !acc[0].equals(body.optString("password", ""))) {
            sendError(ex, 401, "Неверный логин или пароль");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, login);
        sendJson(ex, 200, new JSONObject().put("token", token).put("user", userJson(login)));
    }

    private void searchUsers(HttpExchange ex, String me, String q) throws Exception {
        JSONArray arr = new JSONArray();
        for (String login : accounts.keySet()) {
            if (!login.equals(me) && (login.contains(q) || accounts.get(login)[1].toLowerCase().contains(q))) {
                arr.put(userJson(login));
            }
        }
        sendJson(ex, 200, new JSONObject().put("users", arr));
    }

    private void createDirect(HttpExchange ex, String me, JSONObject body) throws Exception {
        String peer = normalize(body.optString("username", ""));
        if (!accounts.containsKey(peer)) {
            sendError(ex, 404, "Пользователь @" + peer + " не найден");
            return;
        }
        for (Chat c : chats) {
            if (c.type.equals("direct") && c.members.contains(me) && c.members.contains(peer)) {
                sendJson(ex, 200, new JSONObject().put("chat", chatJson(c, me)));
                return;
            }
        }
        List<String> members = new ArrayList<>();
        members.add(me);
        members.add(peer);
        sendJson(ex, 200, new JSONObject().put("chat", chatJson(addChat("direct", "", members), me)));
    }

    private void createGroup(HttpExchange ex, String me, JSONObject body) throws Exception {
        String title = body.optString("title", "").trim();
        if (title.isEmpty()) {
            sendError(ex, 400, "Нужно название группы");
            return;
        }
        Set<String> members = new LinkedHashSet<>();
        members.add(me);
        JSONArray arr = body.optJSONArray("members");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            String u = normalize(arr.optString(i));
            if (!accounts.containsKey(u)) {
                sendError(ex, 404, "Пользователь @" + u + " не найден");
                return;
            }
            members.add(u);
        }
        sendJson(ex, 200, new JSONObject().put("chat", chatJson(addChat("group", title, new ArrayList<>(members)), me)));
    }

    private Chat addChat(String type, String title, List<String> members) {
        Chat c = new Chat(String.valueOf(nextId++), type, title, members);
        chats.add(c);
        cursor++;
        return c;
    }

    private void chatAction(HttpExchange ex, String me, String chatId, String action, String method) throws Exception {
        Chat chat = null;
        for (Chat c : chats) if (c.id.equals(chatId) && c.members.contains(me)) chat = c;
        if (chat == null) {
            sendError(ex, 404, "Чат не найден");
        } else if (action.equals("messages") && method.equals("GET")) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < chat.messages.size(); i++) arr.put(messageJson(chat, i));
            sendJson(ex, 200, new JSONObject().put("messages", arr));
        } else if (action.equals("messages") && method.equals("POST")) {
            postMessage(ex, me, chat, readJson(ex));
        } else if (action.equals("read") && method.equals("POST")) {
            String id = readJson(ex).optString("message_id");
            for (int i = 0; i < chat.messages.size(); i++) {
                if (chat.messages.get(i).optString("id").equals(id) && chat.readUpTo.getOrDefault(me, 0) < i + 1) {
                    chat.readUpTo.put(me, i + 1);
                    cursor++;
                }
            }
            sendJson(ex, 200, new JSONObject().put("ok", true));
        } else {
            sendError(ex, 404, "Нет такого метода");
        }
    }

    private void postMessage(HttpExchange ex, String me, Chat chat, JSONObject body) throws Exception {
        String type = body.optString("msg_type", "text");
        String text = body.optString("text", "").trim();
        JSONObject m = new JSONObject()
            .put("id", String.valueOf(nextId++))
            .put("chat_id", chat.id)
            .put("sender_username", me)
            .put("sender_display_name", accounts.get(me)[1])
            .put("msg_type", type)
            .put("text", text)
            .put("created_at", System.currentTimeMillis());
        if (type.equals("text")) {
            if (text.isEmpty()) {
                sendError(ex, 400, "Пустое сообщение");
                return;
            }
        } else {
            String mediaId = body.optString("media_id", "");
            Media md = media.get(mediaId);
            if (md == null) {
                sendError(ex, 400, "Файл не найден");
                return;
            }
            m.put("media_id", mediaId).put("file_name", md.fileName).put("file_size", md.bytes.length)
                .put("mime_type", md.mime).put("duration_sec", md.durationSec);
        }
        chat.messages.add(m);
        chat.readUpTo.put(me, chat.messages.size());
        cursor++;
        sendJson(ex, 200, new JSONObject().put("message", messageJson(chat, chat.messages.size() - 1)));
    }

    private void upload(HttpExchange ex, Map<String, String> query) throws Exception {
        String mime = ex.getRequestHeaders().getFirst("Content-Type");
        String id = String.valueOf(nextId++);
        Media m = new Media(readBody(ex), query.getOrDefault("file_name", "file_" + id),
            mime == null ? "application/octet-stream" : mime,
            Integer.parseInt(query.getOrDefault("duration_sec", "0")));
        media.put(id, m);
        sendJson(ex, 200, new JSONObject().put("media_id", id).put("media_url", "/api/tel/media/" + id)
            .put("file_name", m.fileName).put("mime_type", m.mime)
            .put("size_bytes", m.bytes.length).put("duration_sec", m.durationSec));
    }

    // ---------- JSON ----------
    private JSONObject userJson(String login) throws Exception {
        String[] acc = accounts.get(login);
        return new JSONObject().put("username", login).put("display_name", acc[1]).put("email", acc[2]);
    }

    private JSONObject chatJson(Chat c, String me) throws Exception {
        JSONObject o = new JSONObject().put("id", c.id).put("type", c.type).put("members", new JSONArray(c.members));
        if (c.type.equals("group")) {
            o.put("title", c.title);
        } else {
            String peer = c.members.get(c.members.get(0).equals(me) ? 1 : 0);
            o.put("peer_username", peer).put("title", accounts.get(peer)[1]);
        }
        int unread = 0;
        for (int i = c.readUpTo.getOrDefault(me, 0); i < c.messages.size(); i++) {
            if (!c.messages.get(i).optString("sender_username").equals(me)) unread++;
        }
        o.put("unread_count", unread);
        if (!c.messages.isEmpty()) o.put("last_message", c.messages.get(c.messages.size() - 1));
        return o;
    }

    /** A message is read once every other member's read mark has reached it. */
    private JSONObject messageJson(Chat c, int index) throws Exception {
        JSONObject m = c.messages.get(index);
        int seq = index + 1;
        boolean read = true;
        for (String member : c.members) {
            if (!member.equals(m.optString("sender_username")) && c.readUpTo.getOrDefault(member, 0) < seq) read = false;
        }
        return new JSONObject(m.toString()).put("is_read", read);
    }

    // ---------- HTTP ----------
    /** Strips one leading @ and any @domain, lowercased: the login form accepts name@domain. */
    private static String normalize(String raw) {
        String v = raw.trim();
        if (v.startsWith("@")) v = v.substring(1);
        int at = v.indexOf('@');
        return (at > 0 ? v.substring(0, at) : v).toLowerCase();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static byte[] readBody(HttpExchange ex) throws Exception {
        return ex.getRequestBody().readAllBytes();
    }

    private static JSONObject readJson(HttpExchange ex) throws Exception {
        return new JSONObject(new String(readBody(ex), StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange ex, int code, String message) throws Exception {
        sendJson(ex, code, new JSONObject().put("error", message));
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject o) throws Exception {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
