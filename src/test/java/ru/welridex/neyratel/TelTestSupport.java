package ru.welridex.neyratel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.welridex.neyratel.stubs.TelServerStub;

/** Starts the server stand-in on a free port and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TelTestSupport {
    protected TelServerStub server;
    protected TelSessionManager session;
    protected TelApiClient api;

    @Before
    public void startServer() throws Exception {
        server = new TelServerStub(0, new File("stubs/accounts.txt"));
        session = new TelSessionManager(RuntimeEnvironment.getApplication());
        session.setServerMode(server.baseUrl());
        api = new TelApiClient(session);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in as the account login (password login-pass) and saves the session. */
    protected void signIn(String login) throws Exception {
        JSONObject res = api.login(login, login + "-pass");
        JSONObject user = res.getJSONObject("user");
        session.saveLogin(res.getString("token"), user.getString("username"),
            user.getString("email"), user.getString("display_name"));
    }

    /** Like the system, an activity that finishes in onCreate is not resumed. */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits for the next activity that the given one starts, and returns its intent. */
    protected static Intent nextStarted(Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the next activity that the given one starts, with its intent. */
    protected static Activity startNext(Activity from) throws Exception {
        Intent next = nextStarted(from);
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Runs the main looper until the condition holds; background threads are real. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Dialog buttons hand their click on through the main looper. */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row as the list's own adapter binds it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
