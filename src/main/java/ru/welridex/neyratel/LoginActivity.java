/*
 * Signs the user in against a selectable API server, or goes straight to the chats list when a
 * saved session already exists. onCreate wires up the server picker, the login button and the
 * keyboard Done action. The server choice is stored in the session manager as "auto", one of the
 * preset URLs, or a custom URL. performLogin checks the input on the main thread, runs the network
 * call on one background thread, then posts the outcome back through the main-thread handler,
 * which clears the isSubmitting flag. On success the token and the resolved user names are saved
 * before the chats screen opens and this activity finishes.
 */
package ru.welridex.neyratel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LoginActivity extends Activity
{
    private TelSessionManager session;
    private TelApiClient apiClient;
    /**
     * A single worker thread, so login requests run one at a time and off the UI thread; onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted through this handler because views may only be touched on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Blocks a second submission while a request is in flight. It is read and written only on the
     * main thread: performLogin sets it, and the posted runnables clear it.
     */
    private boolean isSubmitting = false;

    private EditText etLogin;
    private EditText etPassword;
    private Button btnServerSelect;
    private Button btnLogin;
    private ProgressBar pbLogin;
    private TextView tvLoginStatus;
    private TextView tvLoginEndpoints;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        session = new TelSessionManager(this);

        // Returning before setContentView leaves every view field unassigned on this path, so
        // nothing below may run; onDestroy still shuts the executor down.
        if (session.isLoggedIn())
        {
            openChatsAndFinish();
            return;
        }

        setContentView(R.layout.activity_login);
        // Created only after the logged-in check, so it exists only when the login form is shown.
        apiClient = new TelApiClient(session);

        etLogin = findViewById(R.id.et_login);
        etPassword = findViewById(R.id.et_password);
        btnServerSelect = findViewById(R.id.btn_server_select);
        btnLogin = findViewById(R.id.btn_login);
        pbLogin = findViewById(R.id.pb_login);
        tvLoginStatus = findViewById(R.id.tv_login_status);
        tvLoginEndpoints = findViewById(R.id.tv_login_endpoints);

        // Shows the stored server mode before the user touches anything.
        refreshServerButtonLabel();

        btnServerSelect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showServerSelectorDialog();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performLogin();
            }
        });

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action submits. Other IME actions return false so their default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    performLogin();
                    return true;
                }
                return false;
            }
        });
    }

    private void refreshServerButtonLabel()
    {
        // The selector dialogs store either "auto" or a URL string, and any value other than
        // "auto" is displayed as it is.
        String mode = session.getServerMode();
        if (TelSessionManager.SERVER_AUTO.equals(mode))
        {
            btnServerSelect.setText("Сервер: Авто (primary.example -> зеркала)");
        }
        else
        {
            btnServerSelect.setText("Сервер: " + mode);
        }
    }

    private void showServerSelectorDialog()
    {
        // Positions matter: index 0 maps to auto, indexes 1 to 3 are stored as URL strings exactly
        // as written, and index 4 opens the custom URL dialog.
        final String[] labels = new String[] {
                "Авто (primary.example -> mirror.example -> tel.primary.example)",
                "https://primary.example",
                "https://mirror.example",
                "https://tel.primary.example",
                "Указать другой URL..."
        };

        new AlertDialog.Builder(this)
                .setTitle("Выбор сервера NeyraTel")
                .setItems(labels, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == 0)
                        {
                            session.setServerMode(TelSessionManager.SERVER_AUTO);
                            refreshServerButtonLabel();
                        }
                        else if (which >= 1 && which <= 3)
                        {
                            // The label text itself becomes the stored server, so labels 1 to 3
                            // must stay plain URLs.
                            session.setServerMode(labels[which]);
                            refreshServerButtonLabel();
                        }
                        else
                        {
                            showCustomServerDialog();
                        }
                    }
                })
                .show();
    }

    private void showCustomServerDialog()
    {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://tel.primary.example");

        String current = session.getServerMode();
        // Prefills the current custom URL so the user can edit it instead of retyping it; in auto
        // mode the field stays empty and shows only the hint.
        if (!TelSessionManager.SERVER_AUTO.equals(current))
        {
            input.setText(current);
        }

        new AlertDialog.Builder(this)
                .setTitle("Адрес сервера API")
                .setView(input)
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String value = input.getText().toString().trim();
                        // An empty entry falls back to auto mode rather than saving a blank URL.
                        if (value.isEmpty())
                        {
                            session.setServerMode(TelSessionManager.SERVER_AUTO);
                        }
                        else
                        {
                            if (!value.startsWith("http://") && !value.startsWith("https://"))
                            {
                                value = "https://" + value;
                            }
                            session.setServerMode(value);
                        }
                        refreshServerButtonLabel();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void performLogin()
    {
        // Ignores taps and Done presses while a login is still running.
        if (isSubmitting)
        {
            return;
        }

        final String loginStr = etLogin.getText().toString().trim();
        // The password is not trimmed, since leading or trailing spaces may belong to it; only the
        // login is trimmed.
        final String passStr = etPassword.getText().toString();

        if (loginStr.isEmpty())
        {
            tvLoginStatus.setText("Введите логин (UserName или UserName@primary.example)");
            return;
        }
        if (passStr.isEmpty())
        {
            tvLoginStatus.setText("Введите пароль почты NeyraMail");
            return;
        }

        // Puts the form into a busy state. The failure path restores it on the main thread, and
        // the success path leaves the screen instead.
        isSubmitting = true;
        btnLogin.setEnabled(false);
        pbLogin.setVisibility(View.VISIBLE);
        tvLoginStatus.setTextColor(0xFF38BDF8);
        tvLoginStatus.setText("Авторизация на сервере...");

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject result = apiClient.login(loginStr, passStr);
                    // Tries several token key names in order, so servers that use any of these
                    // names are accepted.
                    String token = TelModels.firstNonEmpty(result, "token", "access_token", "session_token");
                    JSONObject userJson = result.optJSONObject("user");
                    String displayName = "";
                    String email = "";
                    String username = "";
                    if (userJson != null)
                    {
                        username = TelModels.firstNonEmpty(userJson, "username", "login", "name");
                        email = userJson.optString("email", "");
                        displayName = TelModels.firstNonEmpty(userJson, "display_name", "full_name", "username");
                    }
                    // Username fallbacks run in order: the user object, then top-level "username"
                    // or "user", then the normalized text the user typed.
                    if (username.isEmpty())
                    {
                        username = TelModels.firstNonEmpty(result, "username", "user");
                    }
                    if (username.isEmpty())
                    {
                        username = TelSessionManager.normalizeUsername(loginStr);
                    }
                    // The token is checked only after the names are parsed. A missing token
                    // becomes an ApiException with code 401 carrying the server's error or message
                    // text, and the catch block shows that text.
                    if (token.isEmpty())
                    {
                        throw new TelApiClient.ApiException(401, TelModels.firstNonEmpty(result, "error", "message"));
                    }

                    // The session is saved on the worker thread before control switches to the
                    // main thread.
                    session.saveLogin(token, username, email, displayName);

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            isSubmitting = false;
                            openChatsAndFinish();
                        }
                    });
                }
                catch (final Exception e)
                {
                    // Any failure, whether a network error, a parse error or a missing token,
                    // restores the form on the main thread.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            isSubmitting = false;
                            btnLogin.setEnabled(true);
                            pbLogin.setVisibility(View.GONE);
                            tvLoginStatus.setTextColor(0xFFEF4444);
                            // The exception message is shown as it is, and a null or empty message
                            // falls back to a generic text.
                            String msg = e.getMessage();
                            if (msg == null || msg.isEmpty())
                            {
                                msg = "Не удалось выполнить вход";
                            }
                            tvLoginStatus.setText(msg);
                        }
                    });
                }
            }
        });
    }

    private void openChatsAndFinish()
    {
        Intent intent = new Intent(this, ChatsListActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so pressing Back in the chats
        // list does not return here.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Interrupts a running login task and stops the executor from accepting new ones once the
        // activity is destroyed.
        executor.shutdownNow();
    }
}
