/*
 * Turns loosely shaped server JSON into immutable user, chat and message objects, and adds small
 * formatting helpers for the UI. Every parser reads a field by trying several alternative key
 * names in order through firstNonEmpty, so a missing or blank field becomes an empty string rather
 * than null. Chat and message parsing take the current user's name to find the peer and to tell
 * whether a message is one's own. Both pass raw timestamps through formatShortTime to get an HH:mm
 * label. Usernames go through the session manager's normalization so comparisons match the stored
 * login.
 */
package ru.welridex.neyratel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// ===========================================================
//  Модели данных
//  Разбор JSON-ответов от сервера /api/tel/*
// ===========================================================
public class TelModels {

    // ---------- Пользователь ----------
    public static class TelUser {
        public final String username;
        public final String displayName;
        public final String email;
        public final String avatarUrl;

        public TelUser(String username, String displayName, String email, String avatarUrl) {
            this.username = username;
            this.displayName = displayName;
            this.email = email;
            this.avatarUrl = avatarUrl;
        }

        /**
         * Username comes from the first non-empty of several keys, else from the part of the email
         * before @; the display name falls back to the username, so both are non-null even when
         * the JSON has neither.
         */
        public static TelUser fromJson(JSONObject o) {
            if (o == null) return null;
            String username = firstNonEmpty(o, "username", "user", "login", "name");
            if (username.isEmpty()) {
                username = TelSessionManager.normalizeUsername(o.optString("email", ""));
            }
            String display = firstNonEmpty(o, "display_name", "full_name", "name", "username");
            if (display.isEmpty()) display = username;
            String email = o.optString("email", "");
            String avatar = o.optString("avatar_url", "");
            return new TelUser(username, display, email, avatar);
        }
    }

    // ---------- Чат ----------
    public static class TelChat {
        public final String id;
        public final String type;       // "direct" | "group"
        public final String title;
        public final String peerUsername;
        public final String avatarUrl;
        public final String lastMessagePreview;
        public final String lastMessageTime;
        public final int unreadCount;

        public TelChat(String id, String type, String title, String peer, String avatar,
                String preview, String time, int unread) {
            this.id = id; this.type = type; this.title = title;
            this.peerUsername = peer; this.avatarUrl = avatar;
            this.lastMessagePreview = preview; this.lastMessageTime = time;
            this.unreadCount = unread;
        }

        /**
         * Case-insensitive, so any type other than group, including empty, counts as a direct
         * chat.
         */
        public boolean isGroup() { return "group".equalsIgnoreCase(type); }

        public static TelChat fromJson(JSONObject o, String myUsername) {
            if (o == null) return null;
            String id = firstNonEmpty(o, "id", "chat_id");
            String type = firstNonEmpty(o, "type", "chat_type");
            // Payloads that carry only a boolean flag still get a type string.
            if (type.isEmpty()) type = o.optBoolean("is_group", false) ? "group" : "direct";

            String peerUsername = firstNonEmpty(o, "peer_username", "other_username", "username");
            // Without an explicit peer field, the first member whose normalized name differs from
            // myUsername is taken; members may be objects or plain strings.
            if (peerUsername.isEmpty() && o.has("members")) {
                JSONArray members = o.optJSONArray("members");
                if (members != null) {
                    for (int i = 0; i < members.length(); i++) {
                        Object m = members.opt(i);
                        String mu = "";
                        if (m instanceof JSONObject) {
                            JSONObject mo = (JSONObject) m;
                            mu = TelSessionManager.normalizeUsername(firstNonEmpty(mo, "username", "user"));
                        } else if (m != null) {
                            mu = TelSessionManager.normalizeUsername(String.valueOf(m));
                        }
                        if (!mu.isEmpty() && !mu.equalsIgnoreCase(myUsername)) {
                            peerUsername = mu;
                            break;
                        }
                    }
                }
            }

            String title = firstNonEmpty(o, "title", "name", "display_name");
            // Without a title, a chat with a known peer shows @peer and otherwise its id, e.g. Чат
            // #42.
            if (title.isEmpty()) title = peerUsername.isEmpty() ? ("Чат #" + id) : ("@" + peerUsername);

            String avatar = firstNonEmpty(o, "avatar_url", "peer_avatar");
            String time = firstNonEmpty(o, "last_message_at", "updated_at", "created_at");

            String preview = "";
            // last_message may be an object describing the message or a plain string; only the
            // object form gets a type-specific preview and can supply the time.
            Object lastMsg = o.opt("last_message");
            if (lastMsg instanceof JSONObject) {
                JSONObject lm = (JSONObject) lastMsg;
                String lastType = firstNonEmpty(lm, "msg_type", "type");
                String text = firstNonEmpty(lm, "text", "body", "content");
                String fname = firstNonEmpty(lm, "file_name", "filename");
                if ("voice".equalsIgnoreCase(lastType) || "audio".equalsIgnoreCase(lastType)) {
                    preview = "🎤 Голосовое сообщение";
                } else if ("image".equalsIgnoreCase(lastType) || "photo".equalsIgnoreCase(lastType)) {
                    preview = "🖼 Фото" + (text.isEmpty() ? "" : ": " + text);
                } else if ("file".equalsIgnoreCase(lastType)) {
                    preview = "📄 " + (fname.isEmpty() ? "Файл" : fname);
                } else {
                    preview = text;
                }
                if (time.isEmpty()) time = firstNonEmpty(lm, "created_at", "timestamp");
            } else {
                preview = firstNonEmpty(o, "last_message", "last_message_text", "preview");
            }
            if (preview.isEmpty()) preview = "Нет сообщений";

            // unread_count wins; unread is read only when it is missing, and 0 is used when both
            // are.
            int unread = o.optInt("unread_count", o.optInt("unread", 0));
            return new TelChat(id, type, title, peerUsername, avatar, preview, formatShortTime(time), unread);
        }
    }

    // ---------- Сообщение ----------
    public static class TelMessage {
        public final String id;
        public final String chatId;
        public final String senderUsername;
        public final String senderDisplayName;
        public final boolean isMine;
        /** Тип в нижнем регистре ("photo" → "image", "audio" → "voice") */
        public final String msgType;
        public final String text;
        /** URL медиа, если аттачмент */
        public final String mediaUrl;
        public final String mediaId;
        public final String fileName;
        public final long fileSizeBytes;
        /** Длительность голосового (сек) */
        public final int durationSec;
        public final String timeLabel;
        public final boolean isDelivered;
        public final boolean isRead;

        public TelMessage(String id, String chatId, String sender, String senderDisplay,
                   boolean isMine, String msgType, String text, String mediaUrl,
                   String mediaId, String fileName, long fileSize, int durationSec,
                   String timeLabel, boolean isDelivered, boolean isRead) {
            this.id = id; this.chatId = chatId;
            this.senderUsername = sender; this.senderDisplayName = senderDisplay;
            this.isMine = isMine; this.msgType = msgType; this.text = text;
            this.mediaUrl = mediaUrl; this.mediaId = mediaId; this.fileName = fileName;
            this.fileSizeBytes = fileSize; this.durationSec = durationSec;
            this.timeLabel = timeLabel; this.isDelivered = isDelivered; this.isRead = isRead;
        }

        public static TelMessage fromJson(JSONObject o, String myUsername) {
            if (o == null) return null;
            String id = firstNonEmpty(o, "id", "msg_id", "message_id");
            String chatId = firstNonEmpty(o, "chat_id");
            String sender = TelSessionManager.normalizeUsername(firstNonEmpty(o, "sender_username", "sender", "from_username", "username"));
            String senderDisplay = firstNonEmpty(o, "sender_display_name", "sender_name", "sender_username", "sender");
            if (senderDisplay.isEmpty()) senderDisplay = sender;
            // An explicit is_mine flag wins, even when false; otherwise the normalized sender is
            // compared with myUsername, and an empty myUsername never matches.
            boolean isMine = o.has("is_mine") ? o.optBoolean("is_mine", false) : (!myUsername.isEmpty() && myUsername.equalsIgnoreCase(sender));
            String mtype = firstNonEmpty(o, "msg_type", "type");
            if (mtype.isEmpty()) mtype = "text";
            String text = firstNonEmpty(o, "text", "body", "content");
            String mediaId = firstNonEmpty(o, "media_id", "file_id");
            String mediaUrl = firstNonEmpty(o, "media_url", "file_url", "url");
            // When only an id is given the URL is built as a server path, which loadImageThumbnail
            // passes unchanged to the API client.
            if (mediaUrl.isEmpty() && !mediaId.isEmpty()) mediaUrl = "/api/tel/media/" + mediaId;
            String fileName = firstNonEmpty(o, "file_name", "filename", "original_name");
            // Nested defaults give the key priority file_size, then size_bytes, then size.
            long fileSize = o.optLong("file_size", o.optLong("size_bytes", o.optLong("size", 0L)));
            // Fractional seconds are rounded, so 4.6 becomes 5.
            int durationSec = (int) Math.round(o.optDouble("duration_sec", o.optDouble("duration", 0.0)));
            String time = firstNonEmpty(o, "created_at", "timestamp", "sent_at");
            String status = o.optString("status", "");
            // Read when any signal says so: the flag, a read status, or a positive read counter.
            boolean read = o.optBoolean("is_read", false) || "read".equalsIgnoreCase(status) || o.optInt("read_count", 0) > 0 || o.optInt("read_by_count", 0) > 0;
            // Read implies delivered; is_delivered counts as true when absent, and a message with
            // a non-empty id also counts as delivered.
            boolean delivered = read || o.optBoolean("is_delivered", true) || "delivered".equalsIgnoreCase(status) || "sent".equalsIgnoreCase(status) || !id.isEmpty();
            // Aliases are mapped before lowercasing; equalsIgnoreCase also catches mixed case such
            // as Photo.
            if ("photo".equalsIgnoreCase(mtype)) mtype = "image";
            if ("audio".equalsIgnoreCase(mtype)) mtype = "voice";
            return new TelMessage(id, chatId, sender, senderDisplay, isMine, mtype.toLowerCase(Locale.US),
                text, mediaUrl, mediaId, fileName, fileSize, durationSec, formatShortTime(time), delivered, read);
        }
    }

    // ---------- Результат загрузки файла ----------
    public static class TelUploadResult {
        public final String mediaId;
        public final String mediaUrl;
        public final String fileName;
        public final String mimeType;
        public final long sizeBytes;
        public final int durationSec;

        public TelUploadResult(String mediaId, String mediaUrl, String fileName,
                               String mimeType, long sizeBytes, int durationSec) {
            this.mediaId = mediaId; this.mediaUrl = mediaUrl; this.fileName = fileName;
            this.mimeType = mimeType; this.sizeBytes = sizeBytes; this.durationSec = durationSec;
        }
    }

    // ---------- Утилиты ----------
    public static String firstNonEmpty(JSONObject o, String... keys) {
        // Returns the first value among keys, in the given order, that is present, not JSON null,
        // not blank after trimming and not the text null; returns an empty string when none
        // qualifies, never null.
        for (String key : keys) {
            if (o.has(key) && !o.isNull(key)) {
                String v = o.optString(key, "").trim();
                if (!v.isEmpty() && !"null".equalsIgnoreCase(v)) return v;
            }
        }
        return "";
    }

    public static String formatShortTime(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        try {
            // Numeric input is an epoch value; below 100_000_000_000 it is taken as seconds and
            // scaled to milliseconds, so 1_000_000_000 becomes 1_000_000_000_000 ms, and the label
            // uses the device's time zone.
            long ms = Long.parseLong(raw.trim());
            if (ms < 100_000_000_000L) ms *= 1000L;
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ms));
        } catch (NumberFormatException ignored) {}
        // Text timestamps are cut, not parsed: the five characters after T give HH:mm in a form
        // such as yyyy-MM-ddTHH:mm:ss, with no time zone conversion.
        int t = raw.indexOf('T');
        if (t >= 0 && raw.length() >= t + 6) return raw.substring(t + 1, t + 6);
        // Same cut after a space for the yyyy-MM-dd HH:mm:ss form.
        int sp = raw.indexOf(' ');
        if (sp >= 0 && raw.length() >= sp + 6) return raw.substring(sp + 1, sp + 6);
        // A value already starting with HH: is trimmed to five characters; anything else is
        // returned unchanged.
        if (raw.length() >= 5 && raw.charAt(2) == ':') return raw.substring(0, 5);
        return raw;
    }

    public static String formatDuration(int seconds) {
        // Negative input shows as 0:00; 125 seconds gives 2:05, and minutes are not wrapped into
        // hours.
        if (seconds < 0) seconds = 0;
        int m = seconds / 60, s = seconds % 60;
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String formatSizeHuman(long bytes) {
        // Zero or negative sizes give an empty label so the UI can omit it; 1536 bytes gives 1.5
        // КБ.
        if (bytes <= 0) return "";
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f КБ", bytes / 1024.0);
        return String.format(Locale.US, "%.1f МБ", bytes / (1024.0 * 1024.0));
    }
}
