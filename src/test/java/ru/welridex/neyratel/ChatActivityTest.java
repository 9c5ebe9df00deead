/*
 * Robolectric tests of the chat screen against a live test server. Each test prepares chats and
 * messages through api while signed in as one user, switches to the other user with signIn, opens
 * the chat through a tap on the chats list and then waits for adapter rows. Assertions check the
 * rendered bubbles and the server's stored messages together. Picker results, permission grants,
 * recorder output and media playback are driven through Robolectric shadows, and waitFor polls
 * until asynchronous loads settle.
 */
package ru.welridex.neyratel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ChatActivityTest extends TelTestSupport {

    /**
     * Bytes written into the recorder's output file and later compared byte for byte with what the
     * server hands back.
     */
    private static final byte[] AUDIO = "m4a-audio".getBytes(StandardCharsets.UTF_8);

    /**
     * Both fields are set by openFirstChat and used by the row helpers below.
     */
    private ChatActivity chat;
    private ListView messages;

    /** boris opens a direct chat with anna; anna is signed in when this returns. */
    private String directChatFromBoris() throws Exception {
        // api calls act as whichever user signIn last named, so the chat is created by boris and
        // then seen by anna.
        signIn("boris");
        String chatId = api.createDirectChat("anna").id;
        signIn("anna");
        return chatId;
    }

    /** Opens the first chat of the list the way a tap on its row does, and lets its first fetch end. */
    private void openFirstChat() throws Exception {
        // The chat is reached through the list so that ChatActivity gets exactly the extras a real
        // row tap gives it.
        ChatsListActivity list = start(ChatsListActivity.class, new Intent());
        final ListView lv = list.findViewById(R.id.lv_chats);
        waitFor(() -> lv.getAdapter().getCount() > 0);
        lv.performItemClick(row(lv, 0), 0, 0);
        chat = (ChatActivity) startNext(list);
        messages = chat.findViewById(R.id.lv_messages);
        // The subtitle takes the form "группа • <server>" (checked in the first test), so waiting
        // for the separator means the first load has finished.
        waitFor(() -> text(chat, R.id.tv_chat_header_sub).contains(" • "));
    }

    private void waitForMessages(final int count) throws Exception {
        waitFor(() -> messages.getAdapter().getCount() == count);
    }

    private String rowText(int position, int id) {
        return text(row(messages, position), id);
    }

    /** Plays the picker: the chosen file is served by the app's own provider. */
    private void pick(String name, byte[] content) throws Exception {
        // The file is placed in cache/tel_downloads under the same name that the content URI below
        // asks the provider for.
        File file = new File(chat.getCacheDir(), "tel_downloads/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        chat.findViewById(R.id.btn_attach).performClick();
        // The attach button must have started an activity for result; receiveResult feeds the
        // chosen URI back as the picker would.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://ru.welridex.neyratel.fileprovider/files/" + name)));
    }

    private void grantMicrophoneOnRequest() {
        chat.findViewById(R.id.btn_voice).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(chat).getLastRequestedPermission();
        assertArrayEquals(new String[]{ Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
        // The shadow grant comes first so that permission checks pass. The callback is then called
        // by hand, because Robolectric does not deliver it.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{ PackageManager.PERMISSION_GRANTED });
    }

    /** The file the recorder writes to, filled as the microphone would. */
    private File recordedFile() {
        // Reads the activity's private mediaRecorder field by reflection, so renaming that field
        // breaks these tests.
        MediaRecorder recorder = ReflectionHelpers.getField(chat, "mediaRecorder");
        return new File(shadowOf(recorder).getOutputPath());
    }

    private static boolean showsBitmap(ImageView view) {
        // A non-null bitmap means decoding has finished, not just that a placeholder was set.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static int horizontalGravity(View row) {
        // Masks off the vertical bits so that START and END compare directly.
        return ((LinearLayout) row.findViewById(R.id.msg_row_root)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    @Test
    public void chatShowsBubblesTicksAndMarksTheLastIncomingRead() throws Exception {
        signIn("boris");
        // boris creates the group with anna in it, so row 0 is his message and row 1 is anna's.
        String group = api.createGroupChat("Команда", Arrays.asList("anna")).id;
        api.sendTextMessage(group, "привет");
        signIn("anna");
        api.sendTextMessage(group, "ответ");

        openFirstChat();
        waitForMessages(2);
        assertEquals("Команда", text(chat, R.id.tv_chat_header_title));
        assertTrue(text(chat, R.id.tv_chat_header_sub)
            .startsWith("группа • " + server.baseUrl()));
        View theirs = row(messages, 0);
        assertEquals(Gravity.START, horizontalGravity(theirs));
        assertEquals("Борис Иванов", text(theirs, R.id.tv_msg_sender));
        assertTrue(text(theirs, R.id.tv_msg_time).matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, theirs.findViewById(R.id.tv_msg_ticks).getVisibility());
        View mine = row(messages, 1);
        assertEquals(Gravity.END, horizontalGravity(mine));
        assertEquals(View.GONE, mine.findViewById(R.id.tv_msg_sender).getVisibility());
        // One tick while the other member has not read the message, two ticks once they have.
        assertEquals("✓", text(mine, R.id.tv_msg_ticks));

        signIn("boris");
        List<TelModels.TelMessage> seenByBoris = api.getMessages(group);
        assertTrue(seenByBoris.get(0).isRead);
        // boris marks anna's message read; after the switch back, anna's screen has to pick this
        // up on its own refresh.
        api.markChatRead(group, seenByBoris.get(1).id);
        signIn("anna");
        // Runs the main-thread tasks posted within the next 2 s, which lets the open chat refresh
        // without any user action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "✓✓".equals(rowText(1, R.id.tv_msg_ticks)));
    }

    @Test
    public void sentTextReachesTheServerAndTheList() throws Exception {
        String chatId = directChatFromBoris();
        openFirstChat();
        ((EditText) chat.findViewById(R.id.et_message_input)).setText("Как дела?");
        chat.findViewById(R.id.btn_send).performClick();

        waitForMessages(1);
        assertEquals("Как дела?", rowText(0, R.id.tv_msg_text));
        assertEquals("Как дела?", api.getMessages(chatId).get(0).text);
    }

    @Test
    public void blankTextIsNotSentAndAFailedSendGivesTheTextBack() throws Exception {
        String chatId = directChatFromBoris();
        openFirstChat();
        final EditText input = chat.findViewById(R.id.et_message_input);
        input.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        // Blank text sends nothing and leaves the send button enabled.
        assertTrue(chat.findViewById(R.id.btn_send).isEnabled());
        assertTrue(api.getMessages(chatId).isEmpty());

        // Stopping the server makes the next send fail with a connection error rather than an HTTP
        // error.
        server.stop();
        input.setText("не дойдёт");
        chat.findViewById(R.id.btn_send).performClick();
        // The input is cleared at once, before the result is known, and the text is restored only
        // after the failure comes back.
        assertEquals("", input.getText().toString());
        waitFor(() -> "не дойдёт".equals(input.getText().toString()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка отправки: "));
    }

    @Test
    public void pickedPhotoAndFileAreUploadedAndSent() throws Exception {
        String chatId = directChatFromBoris();
        openFirstChat();
        // Maps the png extension so the picked file is typed image/png and sent as an image.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        byte[] photo = Files.readAllBytes(new File("stubs/avatars/anna.png").toPath());

        pick("photo.png", photo);
        waitForMessages(1);
        final ImageView thumbnail = row(messages, 0).findViewById(R.id.iv_msg_image);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        waitFor(() -> showsBitmap(thumbnail));

        pick("notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
        waitForMessages(2);
        assertEquals("notes.txt", rowText(1, R.id.tv_file_name));
        // "hello" is 5 bytes, hence "5 Б".
        assertEquals("5 Б • Скачать", rowText(1, R.id.tv_file_size));

        List<TelModels.TelMessage> sent = api.getMessages(chatId);
        assertEquals("image", sent.get(0).msgType);
        // The stored media URL is fetched through the API client and must match the picked file
        // exactly.
        assertArrayEquals(photo, api.downloadBytes(sent.get(0).mediaUrl));
        assertEquals("file", sent.get(1).msgType);

        // Two rows bound to one photo while it is still downloading both show it.
        TelMediaCache cache = new TelMediaCache(api);
        final ImageView first = new ImageView(chat), second = new ImageView(chat);
        cache.loadImageThumbnail(sent.get(0).mediaUrl, first);
        cache.loadImageThumbnail(sent.get(0).mediaUrl, second);
        waitFor(() -> showsBitmap(first) && showsBitmap(second));
    }

    @Test
    public void fileOver32MbIsRefused() throws Exception {
        String chatId = directChatFromBoris();
        openFirstChat();
        // One byte over 32 × 1024 × 1024, the smallest size the limit must refuse.
        pick("big.bin", new byte[32 * 1024 * 1024 + 1]);

        waitFor(() -> "Ошибка загрузки: Файл слишком большой (> 32 МБ)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(api.getMessages(chatId).isEmpty());
    }

    @Test
    public void recordedVoiceNoteIsUploadedAndSent() throws Exception {
        String chatId = directChatFromBoris();
        openFirstChat();
        grantMicrophoneOnRequest();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_recording_bar).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.layout_composer).getVisibility());
        File voice = recordedFile();
        Files.write(voice.toPath(), AUDIO);

        // A real 1.1 s sleep, followed by 250 ms of looper time, lets the timer read "0:01".
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("● Запись голоса: 0:01", text(chat, R.id.tv_recording_timer));
        chat.findViewById(R.id.btn_voice).performClick();

        waitForMessages(1);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_composer).getVisibility());
        // The recording file is deleted once it has been sent.
        assertFalse(voice.exists());
        TelModels.TelMessage sent = api.getMessages(chatId).get(0);
        assertEquals("voice", sent.msgType);
        // The duration is at least 1 because about 1.1 s passed between starting and stopping.
        assertTrue(sent.durationSec >= 1);
        assertArrayEquals(AUDIO, api.downloadBytes(sent.mediaUrl));
    }

    @Test
    public void cancelledOrEmptyRecordingIsNotSent() throws Exception {
        String chatId = directChatFromBoris();
        openFirstChat();
        grantMicrophoneOnRequest();
        File voice = recordedFile();
        Files.write(voice.toPath(), AUDIO);
        // Cancel deletes the file and restores the composer, so nothing is left to upload.
        chat.findViewById(R.id.btn_voice_cancel).performClick();
        assertFalse(voice.exists());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_composer).getVisibility());

        // A fresh recording is sent at once with nothing written to its file, which the screen
        // must refuse as empty.
        chat.findViewById(R.id.btn_voice).performClick();
        chat.findViewById(R.id.btn_voice_send).performClick();
        assertEquals("Пустая голосовая запись", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(api.getMessages(chatId).isEmpty());
    }

    @Test
    public void voiceNotePlaysPausesAndStopsWhenAnotherStarts() throws Exception {
        String chatId = directChatFromBoris();
        signIn("boris");
        // Stored durations of 3 and 5 seconds differ from each other while the player below
        // reports 3000 ms for every source. The "0:05" label therefore proves that rows show the
        // message's own duration.
        api.sendMediaMessage(chatId, "voice", api.uploadMedia(AUDIO, "a.m4a", "audio/mp4", 3), "");
        api.sendMediaMessage(chatId, "voice", api.uploadMedia(AUDIO, "b.m4a", "audio/mp4", 5), "");
        signIn("anna");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        openFirstChat();
        waitForMessages(2);

        assertEquals("▶", rowText(0, R.id.btn_voice_play));
        row(messages, 0).findViewById(R.id.btn_voice_play).performClick();
        // "загрузка..." shows synchronously on the tap, before the audio has been downloaded.
        assertEquals("0:03 • загрузка...", rowText(0, R.id.tv_voice_duration));
        waitFor(() -> rowText(0, R.id.tv_voice_duration).equals("0:03 • воспроизведение"));
        assertEquals("⏸", rowText(0, R.id.btn_voice_play));
        row(messages, 0).findViewById(R.id.btn_voice_play).performClick();
        assertEquals("▶", rowText(0, R.id.btn_voice_play));

        row(messages, 1).findViewById(R.id.btn_voice_play).performClick();
        // Starting row 1 returns row 0 to the bare duration, so only one note plays at a time.
        assertEquals("0:03", rowText(0, R.id.tv_voice_duration));
        waitFor(() -> rowText(1, R.id.tv_voice_duration).equals("0:05 • воспроизведение"));
    }

    @Test
    public void tappedPhotoOpensInADialogAndCanBeHandedOn() throws Exception {
        String chatId = directChatFromBoris();
        signIn("boris");
        byte[] photo = Files.readAllBytes(new File("stubs/avatars/anna.png").toPath());
        api.sendMediaMessage(chatId, "image", api.uploadMedia(photo, "photo.png", "image/png", 0), "");
        signIn("anna");
        openFirstChat();
        waitForMessages(1);

        row(messages, 0).findViewById(R.id.iv_msg_image).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("photo.png", shadowOf(preview).getTitle().toString());
        assertTrue(shadowOf(preview).getView() instanceof ImageView);
        // The positive button starts a chooser whose EXTRA_INTENT wraps the view intent for the
        // saved copy.
        press(preview, AlertDialog.BUTTON_POSITIVE);

        Intent view = nextStarted(chat).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://ru.welridex.neyratel.fileprovider/files/photo.png"), view.getData());
    }

    @Test
    public void tappingFileRowSavesItAndOffersItThroughTheFileProvider() throws Exception {
        String chatId = directChatFromBoris();
        byte[] content = "отчёт за март".getBytes(StandardCharsets.UTF_8);
        signIn("boris");
        api.sendMediaMessage(chatId, "file", api.uploadMedia(content, "report.txt", "text/plain", 0), "");
        signIn("anna");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        openFirstChat();
        waitForMessages(1);

        row(messages, 0).findViewById(R.id.layout_msg_file).performClick();
        Intent view = nextStarted(chat).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = Uri.parse("content://ru.welridex.neyratel.fileprovider/files/report.txt");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("text/plain", view.getType());
        // Reading back through the content resolver proves that the provider serves the downloaded
        // bytes.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }
}
