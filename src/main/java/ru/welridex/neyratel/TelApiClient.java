/*
 * HTTP client for the NeyraTel server's /api/tel/* endpoints. A path starting with / is tried
 * against the session's candidate base URLs in order: a server that cannot be reached passes to the
 * next, and the first one that answers is remembered as the active URL. A full http(s) URL is used
 * as given. The saved token goes with every request, and a non-2xx answer becomes an ApiException
 * carrying the HTTP code and the server's error text. Calls block, so callers run them off the main
 * thread.
 */
package ru.welridex.neyratel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.welridex.neyratel.TelModels.TelChat;
import ru.welridex.neyratel.TelModels.TelMessage;
import ru.welridex.neyratel.TelModels.TelUploadResult;
import ru.welridex.neyratel.TelModels.TelUser;

// ===========================================================
//  API-клиент сервера NeyraTel (/api/tel/*)
// ===========================================================
public class TelApiClient {

    public static class ApiException extends Exception {
        public final int httpCode;

        public ApiException(int httpCode, String message) {
            super(message);
            this.httpCode = httpCode;
        }
    }

    /**
     * Content type for postJson bodies only; uploadMedia sends the file's own MIME type instead.
     */
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    /**
     * Supplies the token, the username and the candidate base URLs, and is told which base URL
     * last answered.
     */
    private final TelSessionManager session;

    public TelApiClient(TelSessionManager session) {
        this.session = session;
    }

    // ---------- Авторизация и пользователи ----------
    public JSONObject login(String login, String password) throws Exception {
        return postJson("/api/tel/login", new JSONObject().put("login", login).put("password", password));
    }

    public List<TelUser> searchUsers(String query) throws Exception {
        // A null query is sent as an empty q, and UTF-8 percent-encoding turns "бор" into
        // %D0%B1%D0%BE%D1%80. An answer without a "users" array gives an empty list because of the
        // null check in the loop.
        JSONArray arr = getJson("/api/tel/users/search?q=" + encode(query)).optJSONArray("users");
        List<TelUser> result = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) result.add(TelUser.fromJson(arr.optJSONObject(i)));
        return result;
    }

    // ---------- Чаты ----------
    public List<TelChat> getChats() throws Exception {
        JSONArray arr = getJson("/api/tel/chats").optJSONArray("chats");
        List<TelChat> result = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            // Each chat is built with the signed-in username, which is read from the session once
            // per element.
            result.add(TelChat.fromJson(arr.optJSONObject(i), session.getUsername()));
        }
        return result;
    }

    public TelChat createDirectChat(String username) throws Exception {
        JSONObject res = postJson("/api/tel/chats/direct", new JSONObject().put("username", username));
        // The created chat is read from the answer's "chat" object. If that key is missing,
        // optJSONObject yields null and that null is passed on as it is.
        return TelChat.fromJson(res.optJSONObject("chat"), session.getUsername());
    }

    public TelChat createGroupChat(String title, List<String> members) throws Exception {
        JSONObject body = new JSONObject().put("title", title).put("members", new JSONArray(members));
        return TelChat.fromJson(postJson("/api/tel/chats/group", body).optJSONObject("chat"), session.getUsername());
    }

    // ---------- Сообщения ----------
    public List<TelMessage> getMessages(String chatId) throws Exception {
        // The chat id is percent-encoded, so a "/" in it becomes %2F and the id stays inside one
        // path segment.
        JSONArray arr = getJson("/api/tel/chats/" + encode(chatId) + "/messages").optJSONArray("messages");
        List<TelMessage> result = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            result.add(TelMessage.fromJson(arr.optJSONObject(i), session.getUsername()));
        }
        return result;
    }

    public void markChatRead(String chatId, String messageId) throws Exception {
        // Nothing is read from the answer; a failure shows up only as an exception.
        postJson("/api/tel/chats/" + encode(chatId) + "/read", new JSONObject().put("message_id", messageId));
    }

    public void sendTextMessage(String chatId, String text) throws Exception {
        postJson("/api/tel/chats/" + encode(chatId) + "/messages",
            new JSONObject().put("msg_type", "text").put("text", text));
    }

    public void sendMediaMessage(String chatId, String msgType, TelUploadResult up, String caption) throws Exception {
        // The media must already be uploaded, because only up.mediaId is sent. The caption travels
        // in the same "text" field that plain messages use.
        postJson("/api/tel/chats/" + encode(chatId) + "/messages",
            new JSONObject().put("msg_type", msgType).put("text", caption).put("media_id", up.mediaId));
    }

    public JSONObject pollUpdates(String cursor) throws Exception {
        // A null cursor is sent as "cursor=" with an empty value.
        return getJson("/api/tel/updates?cursor=" + encode(cursor));
    }

    // ---------- Медиа ----------
    public TelUploadResult uploadMedia(byte[] bytes, String fileName, String mime, int durationSec) throws Exception {
        // The file travels as the raw request body with its MIME type as Content-Type, and the
        // name and duration go in the query. For example, ("a b.m4a", 3) gives
        // ?file_name=a+b.m4a&duration_sec=3.
        String path = "/api/tel/media?file_name=" + encode(fileName) + "&duration_sec=" + durationSec;
        JSONObject o = requestJson("POST", path, mime, bytes);
        // Each field missing from the answer falls back to what was sent: the id is taken from
        // media_id, else from id, and the size falls back to bytes.length.
        return new TelUploadResult(TelModels.firstNonEmpty(o, "media_id", "id"), o.optString("media_url", ""),
            o.optString("file_name", fileName), o.optString("mime_type", mime),
            o.optLong("size_bytes", bytes.length), o.optInt("duration_sec", durationSec));
    }

    public byte[] downloadBytes(String pathOrUrl) throws Exception {
        // Accepts either a path, which goes through the candidate servers, or a full URL such as a
        // server-given media URL.
        return request("GET", pathOrUrl, null, null);
    }

    public void downloadToFile(String pathOrUrl, File out) throws Exception {
        // The whole body is downloaded before the file is opened, so a failed download never
        // creates or truncates the target file.
        byte[] bytes = downloadBytes(pathOrUrl);
        File dir = out.getParentFile();
        // The result of mkdirs is ignored; if the directory cannot be made, opening the stream
        // below throws instead.
        if (dir != null) dir.mkdirs();
        OutputStream os = new FileOutputStream(out);
        try { os.write(bytes); } finally { os.close(); }
    }

    // ---------- HTTP ----------
    private JSONObject getJson(String path) throws Exception {
        return requestJson("GET", path, null, null);
    }

    private JSONObject postJson(String path, JSONObject body) throws Exception {
        return requestJson("POST", path, JSON_TYPE, body.toString().getBytes("UTF-8"));
    }

    private JSONObject requestJson(String method, String path, String contentType, byte[] body) throws Exception {
        // The body is decoded as UTF-8 and must be a JSON object. Otherwise the JSON parser throws
        // after the server has already been marked active.
        return new JSONObject(new String(request(method, path, contentType, body), "UTF-8"));
    }

    /** Full URLs go straight out; paths try each candidate server until one answers. */
    private byte[] request(String method, String pathOrUrl, String contentType, byte[] body) throws Exception {
        // A full URL passes a null base, so it never changes which server is remembered as active.
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return execute(method, pathOrUrl, contentType, body, null);
        }
        // Only an IOException moves on to the next candidate. An ApiException is not an
        // IOException, so a server that answers with, say, 401 ends the loop at once. A malformed
        // candidate URL throws MalformedURLException, which is an IOException, so it is skipped as
        // well.
        IOException lastError = null;
        for (String base : session.getCandidateBaseUrls()) {
            try {
                return execute(method, base + pathOrUrl, contentType, body, base);
            } catch (IOException e) {
                lastError = e;
            }
        }
        throw lastError;
    }

    /**
     * IOException means the server was not reached; once it answers, its base (if any) is
     * remembered and a non-2xx code becomes an ApiException.
     */
    private byte[] execute(String method, String url, String contentType, byte[] body, String base) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits up to 10 s to connect and up to 30 s for each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            String token = session.getToken();
            // A token is expected to be non-null. When it is empty, as before login, no
            // Authorization header is sent.
            if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            // The body is written before getResponseCode, which is what actually sends the
            // request.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream os = conn.getOutputStream();
                try { os.write(body); } finally { os.close(); }
            }
            // getResponseCode throws an IOException when no answer arrives, which hands control
            // back to the candidate loop. Only after it returns is the server counted as reached.
            int code = conn.getResponseCode();
            // Recorded even for error codes, because the server did answer.
            if (base != null) session.setActiveBaseUrl(base);
            if (code >= 200 && code < 300) return readAll(conn.getInputStream());

            String message = "HTTP " + code;
            try {
                // The readable message is taken from "error", else "message", in a JSON error
                // body. A missing error stream or a non-JSON body is swallowed, and the text stays
                // "HTTP <code>".
                String err = TelModels.firstNonEmpty(new JSONObject(new String(readAll(conn.getErrorStream()), "UTF-8")), "error", "message");
                if (!err.isEmpty()) message = err;
            } catch (Exception ignored) {}
            throw new ApiException(code, message);
        } finally {
            // Runs on success, on an ApiException and on an IOException alike.
            conn.disconnect();
        }
    }

    /**
     * Reads in 8 KB chunks until read returns -1. The stream is closed even when a read fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        } finally {
            in.close();
        }
        return bos.toByteArray();
    }

    private static String encode(String s) throws Exception {
        // null is encoded as an empty string rather than failing.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
