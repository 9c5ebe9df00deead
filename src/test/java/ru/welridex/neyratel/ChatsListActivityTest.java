/*
 * Robolectric tests of the chats list screen and its dialogs against a live test server. State is
 * built through api as one or more users, then the screen is started signed in as anna. The tests
 * check rendered rows, badges, avatars and status text, or drive the new-chat and new-group
 * dialogs and inspect the started ChatActivity intent together with what the server stored.
 * Session expiry and logout are checked by the screen finishing and LoginActivity being started.
 */
package ru.welridex.neyratel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatsListActivityTest extends TelTestSupport {

    private ChatsListActivity list;
    private ListView chats;

    private void startList() {
        list = start(ChatsListActivity.class, new Intent());
        chats = list.findViewById(R.id.lv_chats);
    }

    private String status() {
        return text(list, R.id.tv_chats_status);
    }

    /** The new-chat dialog's views: query field, search button, hint, user list. */
    private View[] openSearchDialog() {
        list.findViewById(R.id.btn_new_chat).performClick();
        LinearLayout box = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        LinearLayout searchRow = (LinearLayout) box.getChildAt(0);
        return new View[]{ searchRow.getChildAt(0), searchRow.getChildAt(1), box.getChildAt(1), box.getChildAt(2) };
    }

    private Intent nextChat() throws Exception {
        Intent next = nextStarted(list);
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void listShowsTheServersChatsWithPreviewTimeAndBadge() throws Exception {
        signIn("boris");
        String direct = api.createDirectChat("anna").id;
        // 100 unread messages exceed the 99 that a badge shows, so it must read "99+".
        for (int i = 1; i <= 100; i++) api.sendTextMessage(direct, "сообщение " + i);
        String group = api.createGroupChat("Команда", Arrays.asList("anna")).id;
        api.sendMediaMessage(group, "file", api.uploadMedia(new byte[]{ 1 }, "plan.pdf", "application/pdf", 0), "");
        signIn("anna");
        // anna marks the group's only message read, so that row must show no badge.
        api.markChatRead(group, api.getMessages(group).get(0).id);

        startList();
        waitFor(() -> chats.getAdapter().getCount() == 2);
        assertEquals("Активных чатов: 2", status());
        View first = row(chats, 0);
        assertEquals("Борис Иванов", text(first, R.id.tv_chat_title));
        assertEquals("сообщение 100", text(first, R.id.tv_chat_last_msg));
        assertTrue(text(first, R.id.tv_chat_time).matches("\\d\\d:\\d\\d"));
        assertEquals("99+", text(first, R.id.tv_chat_unread));
        View second = row(chats, 1);
        assertEquals("👥 Команда", text(second, R.id.tv_chat_title));
        assertEquals("📄 plan.pdf", text(second, R.id.tv_chat_last_msg));
        assertEquals(View.GONE, second.findViewById(R.id.tv_chat_unread).getVisibility());
    }

    @Test
    public void emptyListSaysSoAndRejectedTokenReturnsToLogin() throws Exception {
        signIn("anna");
        startList();
        waitFor(() -> status().startsWith("Чатов пока нет"));

        // A token the server does not accept makes the next refresh fail, which must clear the
        // session and return to login.
        session.saveLogin("expired", "anna", "", "");
        list.findViewById(R.id.btn_refresh_chats).performClick();
        waitFor(list::isFinishing);
        assertFalse(session.isLoggedIn());
        assertEquals(LoginActivity.class.getName(),
            shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarsShowInitialsThenTheServersImage() throws Exception {
        signIn("boris");
        api.createDirectChat("anna");
        signIn("anna");
        startList();
        final ImageView mine = list.findViewById(R.id.iv_my_avatar);
        // The avatar starts as an initials bitmap; waiting until pixel (64,20) reads 0xFFF59E0B
        // means the server's image has replaced it.
        waitFor(() -> ((BitmapDrawable) mine.getDrawable()).getBitmap().getPixel(64, 20) == 0xFFF59E0B);

        waitFor(() -> chats.getAdapter().getCount() == 1);
        ImageView peer = row(chats, 0).findViewById(R.id.iv_chat_avatar);
        int initials = ((BitmapDrawable) peer.getDrawable()).getBitmap().getPixel(64, 20);
        // The peer still has an initials avatar: it is fully opaque and not the colour of the
        // server image.
        assertNotEquals(0xFFF59E0B, initials);
        assertEquals(0xFF, initials >>> 24);
    }

    @Test
    public void logoutClearsTheSessionButKeepsTheServer() throws Exception {
        signIn("anna");
        startList();
        list.findViewById(R.id.btn_logout).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        assertFalse(session.isLoggedIn());
        // Logout keeps the chosen server mode, here the test server's URL.
        assertEquals(server.baseUrl(), session.getServerMode());
        assertTrue(list.isFinishing());
        assertEquals(LoginActivity.class.getName(),
            shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchingAUserAndTappingItOpensTheDirectChat() throws Exception {
        signIn("anna");
        startList();
        View[] dialog = openSearchDialog();
        final TextView hint = (TextView) dialog[2];
        final ListView users = (ListView) dialog[3];

        // An empty query only shows the hint and does not search.
        dialog[1].performClick();
        assertEquals("Введите @username для поиска", hint.getText().toString());
        ((EditText) dialog[0]).setText("бор");
        dialog[1].performClick();
        waitFor(() -> users.getAdapter().getCount() == 1);
        assertEquals("@boris (Борис Иванов)", users.getAdapter().getItem(0));

        users.performItemClick(row(users, 0), 0, 0);
        Intent chat = nextChat();
        List<TelModels.TelChat> onServer = api.getChats();
        // Tapping a found user creates exactly one chat on the server, and the intent carries its
        // id.
        assertEquals(1, onServer.size());
        assertEquals(onServer.get(0).id, chat.getStringExtra(ChatActivity.EXTRA_CHAT_ID));
        assertEquals("boris", chat.getStringExtra(ChatActivity.EXTRA_PEER_USERNAME));
    }

    @Test
    public void openingDirectlyReusesTheChatAndUnknownUserShowsTheError() throws Exception {
        signIn("anna");
        String existing = api.createDirectChat("boris").id;
        startList();

        View[] dialog = openSearchDialog();
        ((EditText) dialog[0]).setText("@Boris");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(existing, nextChat().getStringExtra(ChatActivity.EXTRA_CHAT_ID));

        dialog = openSearchDialog();
        ((EditText) dialog[0]).setText("nobody");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The server's error text reaches the toast, and the status line names the failed action.
        waitFor(() -> "Ошибка создания чата".equals(status()));
        assertEquals("Ошибка: Пользователь @nobody не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newGroupIsCreatedOnTheServerAndOpened() throws Exception {
        signIn("anna");
        startList();
        list.findViewById(R.id.btn_new_group).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) box.getChildAt(0)).setText("Команда");
        ((EditText) box.getChildAt(1)).setText("@boris, Vera@neyratel.example;");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        Intent chat = nextChat();
        assertEquals("Команда", chat.getStringExtra(ChatActivity.EXTRA_CHAT_TITLE));
        assertEquals("group", chat.getStringExtra(ChatActivity.EXTRA_CHAT_TYPE));
        signIn("vera");
        assertEquals("Команда", api.getChats().get(0).title);
    }

    @Test
    public void groupWithoutTitleIsNotSent() throws Exception {
        signIn("anna");
        startList();
        list.findViewById(R.id.btn_new_group).performClick();
        // Pressing create with an empty title must be stopped before any request is made.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals("Введите название группы", ShadowToast.getTextOfLatestToast());
        assertTrue(api.getChats().isEmpty());
    }
}
