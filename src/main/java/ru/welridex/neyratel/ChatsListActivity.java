/*
 * Shows the signed-in user's chat list, keeps it current by polling, and lets the user open a
 * chat, start a direct or group chat, or log out. onCreate checks the session first and, if logged
 * in, builds the views, the API client and the avatar cache; onResume then loads the list and
 * starts a self-rescheduling poll that onPause stops. All network calls run one at a time on a
 * single background thread and post their results back to the main thread, where every view and
 * the shared chat list are touched. A chosen or created chat is handed to ChatActivity through
 * Intent extras, while a 401 or a confirmed logout sends the user to LoginActivity.
 */
package ru.welridex.neyratel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatsListActivity extends Activity {

    private TelSessionManager session;
    private TelApiClient apiClient;
    private TelMediaCache mediaCache;

    private ImageView ivMyAvatar;
    private TextView tvMyName;
    private TextView tvMyMeta;
    private TextView tvChatsStatus;
    private Button btnRefresh;
    private Button btnLogout;
    private Button btnNewChat;
    private Button btnNewGroup;
    private ListView lvChats;

    /**
     * Backing list shared by reference with chatsAdapter; it is only changed on the main thread,
     * by clearing and refilling it and then notifying the adapter.
     */
    private final List<TelModels.TelChat> chatsList = new ArrayList<>();
    private ChatsAdapter chatsAdapter;

    /**
     * A single worker thread runs every network call in order, so a search or chat creation queued
     * behind a slow refresh waits for it to finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Delay between silent background refreshes while the activity is in the foreground.
     */
    private static final long POLL_CHATS_INTERVAL_MS = 4000L;

    private boolean isResumed = false;
    /**
     * Guards against overlapping loads: it is set before a load is queued and cleared in every
     * result callback on the main thread, so polls that fire during a slow request are dropped
     * rather than queued behind it.
     */
    private boolean isRefreshing = false;

    /**
     * Each run refreshes silently and then posts itself again, forming a chain that continues
     * until isResumed is false or onPause removes the pending post.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isResumed) return;
            refreshChats(true);
            mainHandler.postDelayed(this, POLL_CHATS_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new TelSessionManager(this);
        // With no session the activity finishes before any view or client is created, so those
        // fields stay null; Android then skips onResume and goes to onDestroy, which is why that
        // method null-checks mediaCache.
        if (!session.isLoggedIn()) {
            goToLogin();
            return;
        }

        setContentView(R.layout.activity_chats_list);

        apiClient = new TelApiClient(session);
        mediaCache = new TelMediaCache(apiClient);

        ivMyAvatar = findViewById(R.id.iv_my_avatar);
        tvMyName = findViewById(R.id.tv_my_name);
        tvMyMeta = findViewById(R.id.tv_my_meta);
        tvChatsStatus = findViewById(R.id.tv_chats_status);
        btnRefresh = findViewById(R.id.btn_refresh_chats);
        btnLogout = findViewById(R.id.btn_logout);
        btnNewChat = findViewById(R.id.btn_new_chat);
        btnNewGroup = findViewById(R.id.btn_new_group);
        lvChats = findViewById(R.id.lv_chats);

        chatsAdapter = new ChatsAdapter(this, chatsList);
        lvChats.setAdapter(chatsAdapter);

        String me = session.getUsername();
        String meName = session.getDisplayName();
        tvMyName.setText(meName + " (@" + me + ")");
        tvMyMeta.setText(session.getActiveBaseUrl());
        mediaCache.loadAvatar(me, meName, ivMyAvatar);

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshChats(false);
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });

        btnNewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserSearchDialog();
            }
        });

        btnNewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateGroupDialog();
            }
        });

        lvChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a click for a position the list no longer holds, for example after a
                // refresh replaced its contents.
                if (position < 0 || position >= chatsList.size()) return;
                openChat(chatsList.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        refreshChats(false);
        // Removing any pending post first ensures at most one poll chain is alive, even if
        // onResume runs while a post is still queued.
        mainHandler.removeCallbacks(pollRunnable);
        // The first poll waits a full interval because the call above has just started a load; if
        // that load is still running when the poll fires, isRefreshing makes the poll skip.
        mainHandler.postDelayed(pollRunnable, POLL_CHATS_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag also stops a poll run that was already dequeued from rescheduling
        // itself, since the runnable checks it first.
        isResumed = false;
        mainHandler.removeCallbacks(pollRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacks(pollRunnable);
        if (mediaCache != null) mediaCache.shutdown();
        // Interrupts a running network call and discards any calls still queued on the worker.
        executor.shutdownNow();
    }

    /**
     * silent is true for polls: it skips the status message and hides ordinary errors, so a
     * failing poll leaves the last shown list and text in place; a 401 is acted on either way.
     */
    private void refreshChats(final boolean silent) {
        if (isRefreshing) return;
        isRefreshing = true;
        if (!silent) {
            tvChatsStatus.setText("Обновление списка чатов...");
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread; the result is only applied inside the posted
                    // runnable so views and chatsList are never touched off the main thread.
                    final List<TelModels.TelChat> loaded = apiClient.getChats();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Every outcome resets the flag on the main thread, where it is also
                            // read, so the flag needs no synchronization.
                            isRefreshing = false;
                            // Replacing the contents in place, rather than assigning a new list,
                            // keeps the adapter bound to the same instance.
                            chatsList.clear();
                            chatsList.addAll(loaded);
                            chatsAdapter.notifyDataSetChanged();
                            // The server address is re-read from the session on every successful
                            // load so the header shows the session's current value.
                            tvMyMeta.setText(session.getActiveBaseUrl());
                            tvChatsStatus.setText(loaded.isEmpty()
                                    ? "Чатов пока нет. Нажмите «Новый чат (@user)»"
                                    : "Активных чатов: " + loaded.size());
                        }
                    });
                } catch (final TelApiClient.ApiException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isRefreshing = false;
                            // An expired session is handled even for silent polls: the stored
                            // session is cleared and the user is sent to login, which also
                            // finishes this activity.
                            if (e.httpCode == 401) {
                                Toast.makeText(ChatsListActivity.this,
                                        "Сессия истекла. Войдите снова.", Toast.LENGTH_LONG).show();
                                session.logout();
                                goToLogin();
                                return;
                            }
                            if (!silent) {
                                tvChatsStatus.setText("Ошибка загрузки: " + e.getMessage());
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Any other failure, such as a lost connection, only updates the status text,
                    // and only for a non-silent refresh.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isRefreshing = false;
                            if (!silent) {
                                tvChatsStatus.setText("Нет связи: " + e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the dialog in code: a query field with a search button, a hint line and a
     * fixed-height result list. Searching fills two parallel lists, foundUsers and displayRows,
     * kept index for index so a tapped row maps back to its user.
     */
    private void showUserSearchDialog() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        box.setPadding(pad, pad, pad, pad);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        final EditText etQuery = new EditText(this);
        etQuery.setHint("@username или имя");
        etQuery.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button btnSearch = new Button(this);
        btnSearch.setText("Найти");
        searchRow.addView(etQuery);
        searchRow.addView(btnSearch);
        box.addView(searchRow);

        final TextView tvHint = new TextView(this);
        tvHint.setText("Введите @username для поиска или нажмите «Открыть напрямую»");
        tvHint.setPadding(0, dp(8), 0, dp(8));
        tvHint.setTextSize(12);
        box.addView(tvHint);

        final List<TelModels.TelUser> foundUsers = new ArrayList<>();
        final List<String> displayRows = new ArrayList<>();
        final ArrayAdapter<String> usersAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, displayRows);
        final ListView lvUsers = new ListView(this);
        lvUsers.setAdapter(usersAdapter);
        lvUsers.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
        box.addView(lvUsers);

        // The positive button opens a chat with whatever was typed, without searching first; the
        // dialog closes on that button in every case, and an empty query just closes it.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("Новый личный чат")
                .setView(box)
                .setPositiveButton("Открыть напрямую", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String query = etQuery.getText().toString().trim();
                        if (query.isEmpty()) return;
                        startDirectChatWith(query);
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured as final so the worker uses the text as it was when the button was
                // tapped, not any later edits.
                final String query = etQuery.getText().toString().trim();
                if (query.isEmpty()) {
                    tvHint.setText("Введите @username для поиска");
                    return;
                }
                tvHint.setText("Поиск \"" + query + "\"...");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final List<TelModels.TelUser> results = apiClient.searchUsers(query);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Both lists are rebuilt together on the main thread, so their
                                    // indices always line up for the item click handler.
                                    foundUsers.clear();
                                    displayRows.clear();
                                    foundUsers.addAll(results);
                                    for (TelModels.TelUser u : results) {
                                        String row = "@" + u.username;
                                        // The display name is appended only when it adds
                                        // something: user "ann" named "Ann" gives "@ann", while
                                        // named "Anna K" gives "@ann (Anna K)".
                                        if (!u.displayName.isEmpty()
                                                && !u.displayName.equalsIgnoreCase(u.username)) {
                                            row += " (" + u.displayName + ")";
                                        }
                                        displayRows.add(row);
                                    }
                                    usersAdapter.notifyDataSetChanged();
                                    tvHint.setText(results.isEmpty()
                                            ? "Никого не найдено. Можно открыть чат напрямую по @username."
                                            : "Найдено пользователей: " + results.size() + " (нажмите для чата)");
                                }
                            });
                        } catch (final Exception e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tvHint.setText("Ошибка поиска: " + e.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        });

        lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= foundUsers.size()) return;
                // Dismissed by hand because tapping a list row, unlike the dialog's own buttons,
                // does not close the dialog.
                dlg.dismiss();
                startDirectChatWith(foundUsers.get(position).username);
            }
        });

        dlg.show();
    }

    private void startDirectChatWith(final String targetUsername) {
        // The normalized name is used only in the status text; the API receives the name exactly
        // as typed or as returned by the search.
        tvChatsStatus.setText("Создание чата с @" + TelSessionManager.normalizeUsername(targetUsername) + "...");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final TelModels.TelChat chat = apiClient.createDirectChat(targetUsername);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A chat without an id cannot be opened, so the code falls back to
                            // reloading the list instead.
                            if (chat != null && !chat.id.isEmpty()) {
                                openChat(chat);
                            } else {
                                refreshChats(false);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChatsListActivity.this,
                                    "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            tvChatsStatus.setText("Ошибка создания чата");
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a two-field dialog in code for the group title and the member names; nothing is sent
     * until the positive button is pressed with a non-empty title.
     */
    private void showCreateGroupDialog() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        box.setPadding(pad, pad, pad, pad);

        final EditText etTitle = new EditText(this);
        etTitle.setHint("Название группы");
        box.addView(etTitle);

        final EditText etMembers = new EditText(this);
        etMembers.setHint("Участники через запятую (@user1, @user2)");
        box.addView(etMembers);

        new AlertDialog.Builder(this)
                .setTitle("Создать группу")
                .setView(box)
                .setPositiveButton("Создать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String title = etTitle.getText().toString().trim();
                        String membersRaw = etMembers.getText().toString().trim();
                        // An empty title shows a toast and returns, but the dialog still closes,
                        // so the typed members are lost.
                        if (title.isEmpty()) {
                            Toast.makeText(ChatsListActivity.this, "Введите название группы", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final List<String> members = new ArrayList<>();
                        // Members are split on any run of commas, semicolons or whitespace, so
                        // "@a, @b;c" gives "@a", "@b" and "c", each then normalized; pieces that
                        // normalize to an empty string are dropped. Duplicates are kept and the
                        // list may end up empty, which is still sent.
                        for (String part : membersRaw.split("[,;\\s]+")) {
                            String u = TelSessionManager.normalizeUsername(part);
                            if (!u.isEmpty()) members.add(u);
                        }
                        tvChatsStatus.setText("Создание группы \"" + title + "\"...");
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs on the worker thread behind any refresh or search
                                    // already queued.
                                    final TelModels.TelChat chat = apiClient.createGroupChat(title, members);
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Same fallback as for direct chats: open the new chat
                                            // when it has an id, otherwise reload the list.
                                            if (chat != null && !chat.id.isEmpty()) {
                                                openChat(chat);
                                            } else {
                                                refreshChats(false);
                                            }
                                        }
                                    });
                                } catch (final Exception e) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ChatsListActivity.this,
                                                    "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                            tvChatsStatus.setText("Ошибка создания группы");
                                        }
                                    });
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Passes the chat's fields as Intent extras under these keys; this activity stays on the back
     * stack, so returning from the chat resumes it and triggers a fresh load.
     */
    private void openChat(TelModels.TelChat chat) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CHAT_ID, chat.id);
        intent.putExtra(ChatActivity.EXTRA_CHAT_TITLE, chat.title);
        intent.putExtra(ChatActivity.EXTRA_CHAT_TYPE, chat.type);
        intent.putExtra(ChatActivity.EXTRA_PEER_USERNAME, chat.peerUsername);
        intent.putExtra(ChatActivity.EXTRA_AVATAR_URL, chat.avatarUrl);
        startActivity(intent);
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Выход из аккаунта")
                .setMessage("Выйти из учётной записи @" + session.getUsername() + "?")
                .setPositiveButton("Выйти", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the stored session before navigating, so the new login screen
                        // starts signed out.
                        session.logout();
                        goToLogin();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP with NEW_TASK plus finish() leaves the login screen without this activity
        // behind it, so Back does not return to the chat list.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private int dp(int dp) {
        // Converts density-independent pixels to pixels, rounding to the nearest: 16 dp at density
        // 2.0 is 32 px, and at 1.5 it is 24 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Binds each TelChat in chatsList to a row of item_chat, loading the row avatar through the
     * activity's shared mediaCache.
     */
    private class ChatsAdapter extends ArrayAdapter<TelModels.TelChat> {
        private final LayoutInflater inflater;

        ChatsAdapter(Context context, List<TelModels.TelChat> items) {
            super(context, R.layout.item_chat, items);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the previous chat's state, so every field below is set on each
            // bind, including both branches of the unread badge visibility.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item_chat, parent, false);
            }

            TelModels.TelChat chat = getItem(position);
            // A null item returns the row as it is, possibly still showing an earlier chat's data.
            if (chat == null) return view;

            ImageView ivAvatar = view.findViewById(R.id.iv_chat_avatar);
            TextView tvTitle = view.findViewById(R.id.tv_chat_title);
            TextView tvTime = view.findViewById(R.id.tv_chat_time);
            TextView tvLast = view.findViewById(R.id.tv_chat_last_msg);
            TextView tvUnread = view.findViewById(R.id.tv_chat_unread);

            String title = chat.title;
            if (chat.isGroup()) {
                // Group chats are marked by a prefix on the title rather than by a separate view.
                title = "👥 " + title;
            }
            tvTitle.setText(title);
            tvTime.setText(chat.lastMessageTime);
            tvLast.setText(chat.lastMessagePreview);

            if (chat.unreadCount > 0) {
                tvUnread.setVisibility(View.VISIBLE);
                // Counts above 99 are capped in the badge: 7 shows "7", while 150 shows "99+".
                tvUnread.setText(chat.unreadCount > 99 ? "99+" : String.valueOf(chat.unreadCount));
            } else {
                tvUnread.setVisibility(View.GONE);
            }

            // Avatar source: explicit URL, else the peer's username, else the chat title
            String avatarKey = !chat.avatarUrl.isEmpty() ? chat.avatarUrl
                    : (!chat.peerUsername.isEmpty() ? chat.peerUsername : chat.title);
            // The chat title is passed along with the key as the second argument, just as the
            // header call passes the user's display name.
            mediaCache.loadAvatar(avatarKey, chat.title, ivAvatar);

            return view;
        }
    }
}
