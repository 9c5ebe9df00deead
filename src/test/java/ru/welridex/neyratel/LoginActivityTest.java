/*
 * Robolectric tests of the login screen against a live test server. The tests fill the form,
 * trigger login from the button or the keyboard's done action, and check the saved session, the
 * status text and colour, and that ChatsListActivity is started. Server choice goes through the
 * selection dialog, whose item 4 opens a free-text entry. A saved session makes the login screen
 * skip ahead, while screens opened without one send the user back to login.
 */
package ru.welridex.neyratel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends TelTestSupport {

    private static void fill(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.et_login)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
    }

    /**
     * Items are addressed by position, so the tests depend on the order of the server list.
     */
    private static void chooseServer(LoginActivity login, int item) {
        login.findViewById(R.id.btn_server_select).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Types the value into the custom server dialog and saves it. */
    private static void customServer(LoginActivity login, String value) {
        chooseServer(login, 4);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void goodLoginSavesTheSessionAndOpensTheChatsList() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // Logging in with a mixed-case email still yields the username anna, and the email is
        // stored in lower case.
        fill(login, "Anna@neyratel.example", "anna-pass");
        ((EditText) login.findViewById(R.id.et_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        waitFor(login::isFinishing);
        assertEquals(ChatsListActivity.class.getName(),
            shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session.getToken().isEmpty());
        assertEquals("anna", session.getUsername());
        assertEquals("Анна Петрова", session.getDisplayName());
        assertEquals("anna@neyratel.example", session.getEmail());
    }

    @Test
    public void missingFieldsAskAndWrongPasswordShowsTheServerErrorInRed() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        TextView status = login.findViewById(R.id.tv_login_status);
        Button button = login.findViewById(R.id.btn_login);

        // Whitespace-only login counts as missing, and no request is made, so the progress bar
        // stays hidden.
        fill(login, "  ", "anna-pass");
        button.performClick();
        assertTrue(status.getText().toString().startsWith("Введите логин"));
        fill(login, "anna", "");
        button.performClick();
        assertEquals("Введите пароль почты NeyraMail", status.getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.pb_login).getVisibility());

        fill(login, "anna", "wrong");
        button.performClick();
        // The button stays disabled while the request is in flight and comes back once the answer
        // arrives.
        assertFalse(button.isEnabled());
        waitFor(button::isEnabled);
        assertEquals("Неверный логин или пароль", status.getText().toString());
        // Error text is shown in red, 0xFFEF4444.
        assertEquals(0xFFEF4444, status.getCurrentTextColor());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void chosenServerTakesEveryCall() throws Exception {
        session.setServerMode(TelSessionManager.SERVER_AUTO);
        LoginActivity login = start(LoginActivity.class, new Intent());
        // The trailing slash is dropped: the label shows the bare base URL.
        customServer(login, server.baseUrl() + "/");
        assertEquals("Сервер: " + server.baseUrl(),
            ((Button) login.findViewById(R.id.btn_server_select)).getText().toString());

        fill(login, "boris", "boris-pass");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        assertEquals("boris", session.getUsername());
    }

    @Test
    public void serverDialogAddsHttpsPresetsAndEmptyMeansAuto() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        Button label = login.findViewById(R.id.btn_server_select);

        customServer(login, "tel.example.org");
        assertEquals("https://tel.example.org", session.getServerMode());
        customServer(login, "");
        assertEquals(TelSessionManager.SERVER_AUTO, session.getServerMode());
        assertTrue(label.getText().toString().startsWith("Сервер: Авто"));
        // Item 2 is the mirror preset.
        chooseServer(login, 2);
        assertEquals("https://mirror.example", session.getServerMode());
        assertEquals("Сервер: https://mirror.example", label.getText().toString());
    }

    @Test
    public void savedSessionSkipsTheFormAndScreensWithoutOneLeave() throws Exception {
        ChatsListActivity list = start(ChatsListActivity.class, new Intent());
        assertTrue(list.isFinishing());
        assertEquals(LoginActivity.class.getName(),
            shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Opening the chat screen without a session also finishes it at once.
        assertTrue(start(ChatActivity.class, new Intent()).isFinishing());

        signIn("anna");
        LoginActivity login = start(LoginActivity.class, new Intent());
        assertTrue(login.isFinishing());
        assertEquals(ChatsListActivity.class.getName(),
            shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
