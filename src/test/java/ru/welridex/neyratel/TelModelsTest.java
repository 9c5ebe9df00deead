/*
 * Checks how TelModels turns server JSON into chats, messages and users, including which of
 * several possible keys wins and what each fallback gives. It also checks the time, duration and
 * size formatters and the firstNonEmpty key lookup.
 */
package ru.welridex.neyratel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

import ru.welridex.neyratel.TelModels.TelChat;
import ru.welridex.neyratel.TelModels.TelMessage;

public class TelModelsTest {

    /**
     * Both parsers get "anna" as the current user, so own-message and peer decisions in these
     * tests are made relative to anna.
     */
    private static TelChat chat(String json) throws Exception {
        return TelChat.fromJson(new JSONObject(json), "anna");
    }

    private static TelMessage message(String json) throws Exception {
        return TelMessage.fromJson(new JSONObject(json), "anna");
    }

    private static String preview(String lastMessage) throws Exception {
        return chat("{\"id\":\"1\",\"last_message\":" + lastMessage + "}").lastMessagePreview;
    }

    @Test
    public void chatPreviewFollowsTheLastMessageType() throws Exception {
        // The type comes from msg_type or type: audio gives the voice label, while photo and image
        // give the photo label plus any text. For text messages the preview is read from body.
        assertEquals("🎤 Голосовое сообщение", preview("{\"msg_type\":\"audio\"}"));
        assertEquals("🖼 Фото: море", preview("{\"type\":\"photo\",\"text\":\"море\"}"));
        assertEquals("🖼 Фото", preview("{\"msg_type\":\"image\"}"));
        assertEquals("📄 plan.pdf", preview("{\"msg_type\":\"file\",\"file_name\":\"plan.pdf\"}"));
        assertEquals("📄 Файл", preview("{\"msg_type\":\"file\"}"));
        assertEquals("привет", preview("{\"msg_type\":\"text\",\"body\":\"привет\"}"));
        assertEquals("строкой", preview("\"строкой\""));
        assertEquals("Нет сообщений", chat("{\"id\":\"1\"}").lastMessagePreview);
        assertEquals("09:05", chat("{\"id\":\"1\",\"last_message\":{\"created_at\":\"2026-03-01T09:05:00\"}}").lastMessageTime);
    }

    @Test
    public void chatTitlePeerTypeAndUnreadFallBackInOrder() throws Exception {
        // Members mix objects and "@Boris@host" strings. The entry for anna is matched
        // case-insensitively and skipped, and the other becomes the peer, lowercased with the @
        // and host removed. The title falls back to "@boris", and the unread count comes from
        // unread.
        TelChat direct = chat("{\"id\":\"5\",\"members\":[{\"username\":\"Anna\"},\"@Boris@host\"],\"unread\":3}");
        assertEquals("boris", direct.peerUsername);
        assertEquals("@boris", direct.title);
        assertFalse(direct.isGroup());
        assertEquals(3, direct.unreadCount);
        // An unread_count of 0 still beats unread 4, because a present key wins even when it is
        // zero. With no title, a group is named after its id.
        TelChat group = chat("{\"id\":\"7\",\"is_group\":true,\"unread_count\":0,\"unread\":4}");
        assertEquals("Чат #7", group.title);
        assertTrue(group.isGroup());
        assertEquals(0, group.unreadCount);
    }

    @Test
    public void messageParsingRules() throws Exception {
        // The sender @Anna@host matches anna, and Photo maps to image. media_id builds a relative
        // media URL. size_bytes is preferred over size, and 4.6 seconds rounds to 5. With no
        // delivery fields the message counts as delivered but not read.
        TelMessage photo = message("{\"id\":\"m1\",\"sender\":\"@Anna@host\",\"type\":\"Photo\",\"media_id\":\"42\","
            + "\"size_bytes\":10,\"size\":20,\"duration\":4.6}");
        assertTrue(photo.isMine);
        assertEquals("image", photo.msgType);
        assertEquals("/api/tel/media/42", photo.mediaUrl);
        assertEquals(10, photo.fileSizeBytes);
        assertEquals(5, photo.durationSec);
        assertTrue(photo.isDelivered);
        assertFalse(photo.isRead);

        TelMessage voice = message("{\"sender_username\":\"anna\",\"is_mine\":false,\"msg_type\":\"audio\","
            + "\"read_count\":1,\"is_delivered\":false}");
        assertFalse(voice.isMine);
        assertEquals("voice", voice.msgType);
        assertTrue(voice.isRead);
        assertTrue(voice.isDelivered);
        assertFalse(message("{\"is_delivered\":false}").isDelivered);
        assertEquals("text", message("{}").msgType);
    }

    @Test
    public void formattingHelpers() {
        // 1000000000 seconds after the epoch is 01:46:40 UTC, and the millisecond form is the same
        // instant. The default zone is pinned to UTC so the expected text does not depend on the
        // machine, then restored.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("01:46", TelModels.formatShortTime("1000000000"));
            assertEquals("01:46", TelModels.formatShortTime("1000000000000"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // Date-time and time strings keep their HH:mm, and text that is not a time comes back
        // unchanged.
        assertEquals("18:30", TelModels.formatShortTime("2026-03-01 18:30:00"));
        assertEquals("07:45", TelModels.formatShortTime("07:45:10"));
        assertEquals("вчера", TelModels.formatShortTime("вчера"));
        // Negative seconds give 0:00, and 125 seconds is 2 minutes 5 seconds. Zero bytes gives an
        // empty string, and 1536 / 1024 gives 1.5 КБ.
        assertEquals("0:00", TelModels.formatDuration(-5));
        assertEquals("2:05", TelModels.formatDuration(125));
        assertEquals("", TelModels.formatSizeHuman(0));
        assertEquals("512 Б", TelModels.formatSizeHuman(512));
        assertEquals("1.5 КБ", TelModels.formatSizeHuman(1536));
        assertEquals("5.0 МБ", TelModels.formatSizeHuman(5L * 1024 * 1024));
    }

    @Test
    public void firstNonEmptySkipsNullBlankAndNullText() throws Exception {
        // Keys a, b and c are skipped as null, blank and the literal text "null". The value of d
        // is returned trimmed, and no usable key gives an empty string.
        JSONObject o = new JSONObject("{\"a\":null,\"b\":\"  \",\"c\":\"null\",\"d\":\" x \"}");
        assertEquals("x", TelModels.firstNonEmpty(o, "missing", "a", "b", "c", "d"));
        assertEquals("", TelModels.firstNonEmpty(o, "a", "b"));
        // With no username field, the username is the email's local part in lowercase, and the
        // display name falls back to it.
        TelModels.TelUser user = TelModels.TelUser.fromJson(new JSONObject("{\"email\":\"Vera@neyratel.example\"}"));
        assertEquals("vera", user.username);
        assertEquals("vera", user.displayName);
    }
}
