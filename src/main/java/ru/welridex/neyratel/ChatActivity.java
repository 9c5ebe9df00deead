/*
 * Shows one chat and lets the user send text, files, images and recorded voice notes to it.
 * Messages are fetched on a background executor, and a fetch runs on resume, after each send, and
 * on a 2-second polling loop while the activity is resumed. A fetched list is applied to the
 * ListView only when its signature changes. Voice recording uses MediaRecorder writing into the
 * cache directory. Voice playback downloads into a cache file and plays it with a single shared
 * MediaPlayer. The inner adapter reads activeVoiceKey, mediaPlayer and isVoicePaused to show each
 * voice row's play, pause or loading state.
 */
package ru.welridex.neyratel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.welridex.neyratel.TelModels.TelMessage;
import ru.welridex.neyratel.TelModels.TelUploadResult;

/**
 * Threading rule kept throughout: network and file work runs on bgExecutor, and every view update
 * or change to messagesList is posted back through mainHandler, because views may only be touched
 * on the main thread.
 */
public class ChatActivity extends Activity {

    /**
     * Intent extra keys read once in onCreate; a missing chat id leaves chatId empty, which makes
     * fetching and sending return early.
     */
    public static final String EXTRA_CHAT_ID = "chat_id";
    public static final String EXTRA_CHAT_TITLE = "chat_title";
    public static final String EXTRA_CHAT_TYPE = "chat_type";
    public static final String EXTRA_PEER_USERNAME = "peer_username";
    public static final String EXTRA_AVATAR_URL = "avatar_url";

    /**
     * Request codes tell the file picker's result in onActivityResult apart from the microphone
     * permission reply in onRequestPermissionsResult.
     */
    private static final int REQ_PICK_FILE = 1001;
    private static final int REQ_RECORD_AUDIO = 1002;
    /**
     * pollRunnable schedules the next round right after fetchMessagesAsync returns, before the
     * background fetch has finished; a round that finds a fetch still running is dropped by the
     * isPollingNow guard.
     */
    private static final long POLL_INTERVAL_MS = 2000L;

    private TelSessionManager session;
    private TelApiClient apiClient;
    /**
     * Created in onCreate only after the login check passes; it stays null if the activity
     * finished early, which onDestroy checks for.
     */
    private TelMediaCache mediaCache;

    private Button btnBack;
    private ImageView ivPeerAvatar;
    private TextView tvHeaderTitle;
    private TextView tvHeaderSub;
    private ListView lvMessages;

    // Ряд ввода (скрывается на время записи голосового).
    private LinearLayout layoutComposer;
    private Button btnAttach;
    private EditText etMessageInput;
    private Button btnVoice;
    private Button btnSend;

    // Панель записи голосового (показывается вместо ряда ввода во время записи).
    private LinearLayout layoutRecordingBar;
    private TextView tvRecordingTimer;
    private Button btnVoiceCancel;
    private Button btnVoiceSend;

    private MessageAdapter messageAdapter;

    /**
     * Defaults hold when an extra is missing or empty; chatId stays empty instead of null, so the
     * isEmpty checks elsewhere never see null.
     */
    private String chatId = "";
    private String chatTitle = "Чат";
    private String chatType = "direct";
    private String peerUsername = "";
    private String avatarUrl = "";

    /**
     * Backing list of messageAdapter, cleared and refilled only on the main thread, so the adapter
     * never renders a half-built list.
     */
    private final List<TelMessage> messagesList = new ArrayList<>();
    /**
     * lastMessagesSignature is the signature of the list last applied to the screen.
     * lastMarkedReadId is the id last passed to markChatRead, so the same message is not reported
     * on every poll. lastPollCursor is passed to pollUpdates; it starts empty and is replaced only
     * by a non-empty cursor from a response.
     */
    private String lastMessagesSignature = "";
    private String lastMarkedReadId = "";
    private String lastPollCursor = "";

    /**
     * A cached pool lets fetches, uploads and downloads run at the same time; onDestroy shuts it
     * down with shutdownNow.
     */
    private final ExecutorService bgExecutor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * isResumed ends the poll chain once the activity pauses. isPollingNow admits one fetch at a
     * time: it is set before the task is submitted and cleared in the main-thread callback on both
     * the success and error paths.
     */
    private volatile boolean isResumed = false;
    private volatile boolean isPollingNow = false;

    // Состояние записи голосового.
    private MediaRecorder mediaRecorder = null;
    /**
     * currentVoiceFile is the cache file being written, recordStartMs is the base for both the
     * on-screen timer and the sent duration, and isRecording gates the timer runnable, the second
     * tap on the voice button, and the cancel in onPause.
     */
    private File currentVoiceFile = null;
    private long recordStartMs = 0L;
    private boolean isRecording = false;

    // Состояние воспроизведения голосового.
    private MediaPlayer mediaPlayer = null;
    /**
     * activeVoiceKey is the message id, or the media URL when the id is empty, of the voice
     * message now loading or playing, and it is empty when none is. isVoicePaused tells paused
     * from playing while a player exists.
     */
    private String activeVoiceKey = "";
    private boolean isVoicePaused = false;

    /**
     * Each run fetches with fromPoll true and then reposts itself. Returning while not resumed
     * ends the chain, and onResume starts a new one.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isResumed) {
                return;
            }
            fetchMessagesAsync(true);
            mainHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private final Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRecording) {
                return;
            }
            // Elapsed time is truncated to whole seconds, so 2,900 ms gives 2. The 250 ms refresh
            // keeps the display within a quarter second of each change.
            long seconds = (System.currentTimeMillis() - recordStartMs) / 1000L;
            tvRecordingTimer.setText("● Запись голоса: " + TelModels.formatDuration((int) seconds));
            mainHandler.postDelayed(this, 250L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new TelSessionManager(this);
        // Finishing here skips setContentView and view lookup, so onDestroy runs with null views.
        // Its null checks on mediaCache, and stopVoicePlayback's check on messageAdapter, cover
        // this path.
        if (!session.isLoggedIn()) {
            finish();
            return;
        }

        Intent intent = getIntent();
        // A null chat id becomes an empty string so later isEmpty checks are safe; title and type
        // keep their defaults unless the extra is non-empty.
        chatId = intent.getStringExtra(EXTRA_CHAT_ID);
        if (chatId == null) chatId = "";
        String t = intent.getStringExtra(EXTRA_CHAT_TITLE);
        if (t != null && !t.isEmpty()) chatTitle = t;
        String ct = intent.getStringExtra(EXTRA_CHAT_TYPE);
        if (ct != null && !ct.isEmpty()) chatType = ct;
        String peer = intent.getStringExtra(EXTRA_PEER_USERNAME);
        if (peer != null) peerUsername = peer;
        String av = intent.getStringExtra(EXTRA_AVATAR_URL);
        if (av != null) avatarUrl = av;

        setContentView(R.layout.activity_chat);

        apiClient = new TelApiClient(session);
        mediaCache = new TelMediaCache(apiClient);

        btnBack = findViewById(R.id.btn_back);
        ivPeerAvatar = findViewById(R.id.iv_chat_peer_avatar);
        tvHeaderTitle = findViewById(R.id.tv_chat_header_title);
        tvHeaderSub = findViewById(R.id.tv_chat_header_sub);
        lvMessages = findViewById(R.id.lv_messages);

        layoutRecordingBar = findViewById(R.id.layout_recording_bar);
        tvRecordingTimer = findViewById(R.id.tv_recording_timer);
        btnVoiceCancel = findViewById(R.id.btn_voice_cancel);
        btnVoiceSend = findViewById(R.id.btn_voice_send);

        layoutComposer = findViewById(R.id.layout_composer);
        btnAttach = findViewById(R.id.btn_attach);
        etMessageInput = findViewById(R.id.et_message_input);
        btnVoice = findViewById(R.id.btn_voice);
        btnSend = findViewById(R.id.btn_send);

        tvHeaderTitle.setText(chatTitle);
        // A group type, matched case-insensitively, shows a group label. Otherwise the subtitle is
        // "@" plus the peer username, falling back to the title. The first non-poll fetch rewrites
        // this line with the server host appended.
        tvHeaderSub.setText(
            "group".equalsIgnoreCase(chatType) ? "групповой чат" : "@" + (peerUsername.isEmpty() ? chatTitle : peerUsername)
        );

        // Avatar key preference is URL, then peer username, then title; with no URL and a peer of
        // "peer42", the key is "peer42", while the title is still passed for the placeholder.
        String avatarKey = !avatarUrl.isEmpty() ? avatarUrl : (!peerUsername.isEmpty() ? peerUsername : chatTitle);
        mediaCache.loadAvatar(avatarKey, chatTitle, ivPeerAvatar);

        // The adapter wraps messagesList directly, so refilling the list and calling
        // notifyDataSetChanged is enough to redraw.
        messageAdapter = new MessageAdapter(this, messagesList);
        lvMessages.setAdapter(messageAdapter);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendTextFromInput();
            }
        });

        btnAttach.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                launchFilePicker();
            }
        });

        btnVoice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onVoiceRecordClicked();
            }
        });

        btnVoiceCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                cancelVoiceRecording();
            }
        });

        btnVoiceSend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finishAndSendVoiceRecording();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first load is a non-poll fetch, which skips pollUpdates and refreshes the header.
        // removeCallbacks before posting keeps repeated resumes from starting a second poll chain.
        isResumed = true;
        fetchMessagesAsync(false);
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing ends the poll chain, stops playback, and discards an unfinished recording,
        // deleting its file instead of sending it.
        isResumed = false;
        mainHandler.removeCallbacks(pollRunnable);
        stopVoicePlayback();
        if (isRecording) {
            cancelVoiceRecording();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks are removed first so no runnable touches released objects. The
        // recorder is released with its file deleted, and shutdownNow stops accepting work and
        // tries to interrupt running tasks.
        mainHandler.removeCallbacks(pollRunnable);
        mainHandler.removeCallbacks(recordTimerRunnable);
        stopVoicePlayback();
        releaseMediaRecorder(true);
        if (mediaCache != null) mediaCache.shutdown();
        bgExecutor.shutdownNow();
    }

    // ============================================================
    // Сообщения
    // ============================================================

    private void fetchMessagesAsync(final boolean fromPoll) {
        // Returns at once without a chat id or while another fetch is in flight; a dropped call is
        // not queued, so a refresh requested after a send can be skipped while a poll runs, and
        // the next poll round picks up the change.
        if (chatId.isEmpty()) return;
        if (isPollingNow) return;
        isPollingNow = true;

        bgExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    // Only poll rounds call pollUpdates, and any failure there is ignored so the
                    // message list is still fetched. An empty cursor from TelModels.firstNonEmpty
                    // keeps the previous one.
                    if (fromPoll) {
                        try {
                            JSONObject updatesJson = apiClient.pollUpdates(lastPollCursor);
                            String newCursor = TelModels.firstNonEmpty(updatesJson, "cursor", "next_since", "ts");
                            if (!newCursor.isEmpty()) lastPollCursor = newCursor;
                        } catch (Exception ignored) {
                        }
                    }

                    // The list and its signature are both computed off the main thread; the
                    // callback below only compares strings and swaps list contents.
                    final List<TelMessage> fetched = apiClient.getMessages(chatId);
                    final String sig = buildMessagesSignature(fetched);

                    // Автоматически отмечаем последнее входящее как прочитанное.
                    String lastIncomingId = "";
                    // Walks backwards to find the last message in fetched order that is not mine
                    // and has an id; messages with an empty id are skipped.
                    for (int i = fetched.size() - 1; i >= 0; i--) {
                        TelMessage m = fetched.get(i);
                        if (!m.isMine && !m.id.isEmpty()) {
                            lastIncomingId = m.id;
                            break;
                        }
                    }
                    // markChatRead is called only when that id changes, and lastMarkedReadId is
                    // updated before the call. An exception from it, as from getMessages, lands in
                    // the outer catch, so this round's list is not applied.
                    if (!lastIncomingId.isEmpty() && !lastIncomingId.equals(lastMarkedReadId)) {
                        lastMarkedReadId = lastIncomingId;
                        apiClient.markChatRead(chatId, lastIncomingId);
                    }

                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            // Cleared here on the main thread in both branches, so the next fetch
                            // is admitted only after this result has been handled.
                            isPollingNow = false;
                            if (!sig.equals(lastMessagesSignature)) {
                                // atBottom is measured against the old list before replacement:
                                // with 10 messages and last visible position 8, 8 >= 8 holds and
                                // the view jumps to index 9 of the new list; if the user scrolled
                                // up to position 5, the position is kept.
                                boolean atBottom = messagesList.isEmpty()
                                    || lvMessages.getLastVisiblePosition() >= messagesList.size() - 2;
                                lastMessagesSignature = sig;
                                messagesList.clear();
                                messagesList.addAll(fetched);
                                messageAdapter.notifyDataSetChanged();
                                if (atBottom && !messagesList.isEmpty()) {
                                    lvMessages.setSelection(messagesList.size() - 1);
                                }
                            }
                            if (!fromPoll) {
                                tvHeaderSub.setText(
                                    ("group".equalsIgnoreCase(chatType)
                                        ? "группа"
                                        : "@" + (peerUsername.isEmpty() ? chatTitle : peerUsername))
                                    + " • " + session.getActiveBaseUrl().replace("https://", "")
                                );
                            }
                        }
                    });
                } catch (final Exception ex) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            isPollingNow = false;
                            if (!fromPoll) {
                                // Connection errors are shown only for non-poll fetches; poll
                                // errors stay silent and the next round simply retries.
                                tvHeaderSub.setText("ошибка связи: " + ex.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    private void sendTextFromInput() {
        // Input is trimmed, so whitespace-only text is ignored. The field is cleared and Send
        // disabled at once, so a second tap cannot resend while the request runs; both are
        // restored on failure.
        final String text = etMessageInput.getText().toString().trim();
        if (text.isEmpty() || chatId.isEmpty()) return;
        etMessageInput.setText("");
        btnSend.setEnabled(false);
        bgExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    apiClient.sendTextMessage(chatId, text);
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            btnSend.setEnabled(true);
                            // The sent message appears through a fresh server fetch, never as a
                            // local insert, so its id and status come from the server.
                            fetchMessagesAsync(false);
                        }
                    });
                } catch (final Exception ex) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            btnSend.setEnabled(true);
                            etMessageInput.setText(text); // вернём текст на ошибке
                            Toast.makeText(ChatActivity.this,
                                "Ошибка отправки: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // ============================================================
    // Вложения
    // ============================================================

    private void launchFilePicker() {
        // ACTION_GET_CONTENT with any MIME type and CATEGORY_OPENABLE asks for URIs that can be
        // opened as streams; if no chooser can start, the error is shown as a toast.
        try {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("*/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, "Выберите фото или файл"), REQ_PICK_FILE);
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось открыть выбор файла: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result carrying a URI starts an upload; a cancelled pick does nothing.
        if (requestCode == REQ_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadAndSendUri(data.getData());
        }
    }

    private void uploadAndSendUri(final Uri uri) {
        Toast.makeText(this, "Загрузка файла...", Toast.LENGTH_SHORT).show();
        bgExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    ContentResolver cr = getContentResolver();
                    // Name and MIME come from the ContentResolver; a missing MIME becomes
                    // application/octet-stream, which later makes the message type "file".
                    String name = queryDisplayName(cr, uri);
                    String mime = cr.getType(uri);
                    if (mime == null || mime.isEmpty()) mime = "application/octet-stream";

                    InputStream in = cr.openInputStream(uri);
                    if (in == null) {
                        throw new Exception("Не удалось прочитать выбранный файл");
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    long total = 0;
                    // The whole file is buffered in memory, capped at 32 * 1024 * 1024 =
                    // 33,554,432 bytes. The check runs after each 8 KB chunk, so reading aborts as
                    // soon as the total passes the cap.
                    while ((n = in.read(buf)) != -1) {
                        bos.write(buf, 0, n);
                        total += n;
                        if (total > 32L * 1024 * 1024) {
                            in.close();
                            throw new Exception("Файл слишком большой (> 32 МБ)");
                        }
                    }
                    in.close();

                    byte[] bytes = bos.toByteArray();
                    // Non-voice uploads pass duration 0. The type comes from the MIME prefix in
                    // Locale.US lower case: "image/PNG" gives "image", "application/pdf" gives
                    // "file".
                    TelUploadResult up = apiClient.uploadMedia(bytes, name, mime, 0);
                    String msgType = mime.toLowerCase(Locale.US).startsWith("image/") ? "image" : "file";
                    apiClient.sendMediaMessage(chatId, msgType, up, "");
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(ChatActivity.this, "Файл отправлен", Toast.LENGTH_SHORT).show();
                            fetchMessagesAsync(false);
                        }
                    });
                } catch (final Exception ex) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(ChatActivity.this,
                                "Ошибка загрузки: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // ============================================================
    // Голосовые записи
    // ============================================================

    private void onVoiceRecordClicked() {
        // While recording, the same button finishes and sends. On API 23 and up a missing
        // microphone grant triggers a request and returns; recording then starts from
        // onRequestPermissionsResult.
        if (isRecording) {
            finishAndSendVoiceRecording();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQ_RECORD_AUDIO);
                return;
            }
        }
        startVoiceRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_RECORD_AUDIO) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoiceRecording();
            } else {
                Toast.makeText(this, "Разрешение на микрофон отклонено", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startVoiceRecording() {
        // Any playing voice message is stopped first; each start writes to a new cache file named
        // by the current millisecond.
        stopVoicePlayback();
        try {
            // The MediaRecorder setters follow the order the API requires: audio source, then
            // output format, then encoder and its parameters and output file, then prepare and
            // start.
            File outFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
            MediaRecorder recorder = new MediaRecorder();
            // Held in the fields at once, so a failure below releases the recorder and deletes
            // the file.
            mediaRecorder = recorder;
            currentVoiceFile = outFile;
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(outFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            // isRecording is set only after start() succeeds, so a failure leaves it false and the
            // composer row visible.
            recordStartMs = System.currentTimeMillis();
            isRecording = true;

            layoutComposer.setVisibility(View.GONE);
            layoutRecordingBar.setVisibility(View.VISIBLE);
            tvRecordingTimer.setText("● Запись голоса: 0:00");
            // Removing before posting keeps a restart from running two timer chains.
            mainHandler.removeCallbacks(recordTimerRunnable);
            mainHandler.postDelayed(recordTimerRunnable, 250L);
        } catch (Exception e) {
            releaseMediaRecorder(true);
            Toast.makeText(this, "Не удалось начать запись: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void cancelVoiceRecording() {
        // isRecording is cleared first so an already queued timer run stops itself. The recorder
        // is released with its file deleted and the composer row returns.
        isRecording = false;
        mainHandler.removeCallbacks(recordTimerRunnable);
        releaseMediaRecorder(true);
        layoutRecordingBar.setVisibility(View.GONE);
        layoutComposer.setVisibility(View.VISIBLE);
    }

    private void finishAndSendVoiceRecording() {
        // Guards against a double finish, as from the recording bar's send button and the voice
        // button in the same moment.
        if (!isRecording) return;
        isRecording = false;
        mainHandler.removeCallbacks(recordTimerRunnable);

        // Duration is rounded to the nearest second with a minimum of 1: 2,600 ms gives 3 and 300
        // ms gives 1.
        final int durationSec = Math.max(1, (int) Math.round((System.currentTimeMillis() - recordStartMs) / 1000.0));
        final File fileToSend = currentVoiceFile;
        // Passing false keeps the file; stopping the recorder finalizes the MP4 container before
        // it is read.
        releaseMediaRecorder(false);

        layoutRecordingBar.setVisibility(View.GONE);
        layoutComposer.setVisibility(View.VISIBLE);

        // A missing or zero-length file is not sent; the user gets a toast instead.
        if (fileToSend == null || !fileToSend.exists() || fileToSend.length() == 0) {
            Toast.makeText(this, "Пустая голосовая запись", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "Отправка голосового (" + TelModels.formatDuration(durationSec) + ")...",
            Toast.LENGTH_SHORT).show();
        bgExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The local file is deleted right after being read into memory, before the
                    // upload starts, whatever its outcome. The upload uses a fresh timestamped
                    // name, audio/mp4 and the rounded duration.
                    byte[] bytes = readFileBytes(fileToSend);
                    fileToSend.delete();
                    TelUploadResult up = apiClient.uploadMedia(bytes,
                        "voice_" + System.currentTimeMillis() + ".m4a", "audio/mp4", durationSec);
                    apiClient.sendMediaMessage(chatId, "voice", up, "");
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            fetchMessagesAsync(false);
                        }
                    });
                } catch (final Exception ex) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(ChatActivity.this,
                                "Ошибка отправки голосового: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    private void releaseMediaRecorder(boolean deleteFile) {
        // stop() sits in its own try because it throws when no valid audio was captured, and
        // release must still run. Nulling the field makes repeat calls harmless. With deleteFile
        // false, currentVoiceFile is left untouched.
        if (mediaRecorder != null) {
            try { mediaRecorder.stop(); } catch (Exception ignored) {}
            try { mediaRecorder.reset(); mediaRecorder.release(); } catch (Exception ignored) {}
            mediaRecorder = null;
        }
        if (deleteFile && currentVoiceFile != null) {
            try { currentVoiceFile.delete(); } catch (Exception ignored) {}
            currentVoiceFile = null;
        }
    }

    // ============================================================
    // Воспроизведение голосовых
    // ============================================================

    private void toggleVoicePlayback(final TelMessage msg) {
        // A second tap on the same message with a live player toggles pause and resume; if that
        // throws, control falls through and the player is rebuilt.
        final String key = !msg.id.isEmpty() ? msg.id : msg.mediaUrl;
        if (key.isEmpty()) return;

        if (key.equals(activeVoiceKey) && mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    isVoicePaused = true;
                } else {
                    mediaPlayer.start();
                    isVoicePaused = false;
                }
                messageAdapter.notifyDataSetChanged();
                return;
            } catch (Exception ignored) {
                // Переустанавливаем плеер ниже.
            }
        }

        // Switching messages stops the previous player, which also clears activeVoiceKey; a
        // message without a URL only shows a toast.
        stopVoicePlayback();
        if (msg.mediaUrl.isEmpty()) {
            Toast.makeText(this, "Нет ссылки на аудиозапись", Toast.LENGTH_SHORT).show();
            return;
        }

        // The key is set and the list redrawn before the download, so the row shows the loading
        // state: active but with no player yet.
        activeVoiceKey = key;
        isVoicePaused = false;
        messageAdapter.notifyDataSetChanged();

        bgExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The cache file name comes from the URL's hash; an existing non-empty file is
                    // reused, so replaying skips the download.
                    String digest = String.valueOf(Math.abs(msg.mediaUrl.hashCode()));
                    final File cached = new File(getCacheDir(), "voice_play_" + digest + ".m4a");
                    if (!cached.exists() || cached.length() == 0) {
                        apiClient.downloadToFile(msg.mediaUrl, cached);
                    }
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            // Drops the result if the user tapped another message or playback was
                            // stopped meanwhile, since stopVoicePlayback clears the key.
                            if (!key.equals(activeVoiceKey)) return; // пользователь переключился
                            try {
                                MediaPlayer player = new MediaPlayer();
                                // Stored at once, so a failure below releases it.
                                mediaPlayer = player;
                                player.setDataSource(cached.getAbsolutePath());
                                // Completion and error both release the player and reset the row.
                                // Returning true from onError marks the error handled, so the
                                // completion listener is not also called.
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override public void onCompletion(MediaPlayer mp) {
                                        stopVoicePlayback();
                                    }
                                });
                                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                                        stopVoicePlayback();
                                        return true;
                                    }
                                });
                                // prepare() runs synchronously on the main thread from the local
                                // file.
                                player.prepare();
                                player.start();
                                isVoicePaused = false;
                                messageAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                stopVoicePlayback();
                                Toast.makeText(ChatActivity.this,
                                    "Ошибка воспроизведения: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (final Exception ex) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            stopVoicePlayback();
                            Toast.makeText(ChatActivity.this,
                                "Не удалось загрузить аудио: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void stopVoicePlayback() {
        // Clearing the key first makes pending download callbacks discard themselves. The adapter
        // null check covers onDestroy after an early finish in onCreate.
        activeVoiceKey = "";
        isVoicePaused = false;
        if (mediaPlayer != null) {
            try { if (mediaPlayer.isPlaying()) mediaPlayer.stop(); } catch (Exception ignored) {}
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
    }

    // ============================================================
    // Превью изображения и скачивание файла
    // ============================================================

    private void openImagePreview(final TelMessage msg) {
        // The full image is downloaded into memory and decoded; bytes that do not decode to a
        // Bitmap fall back to opening the file externally.
        if (msg.mediaUrl.isEmpty()) return;
        Toast.makeText(this, "Загрузка изображения...", Toast.LENGTH_SHORT).show();
        bgExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    byte[] bytes = apiClient.downloadBytes(msg.mediaUrl);
                    final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (bmp == null) {
                                downloadAndOpenExternal(msg);
                                return;
                            }
                            ImageView iv = new ImageView(ChatActivity.this);
                            iv.setImageBitmap(bmp);
                            iv.setAdjustViewBounds(true);
                            // Padding is in raw pixels, not converted with dp().
                            iv.setPadding(16, 16, 16, 16);

                            new AlertDialog.Builder(ChatActivity.this)
                                .setTitle(msg.fileName.isEmpty() ? "Изображение" : msg.fileName)
                                .setView(iv)
                                .setPositiveButton("Открыть внешне", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface d, int w) {
                                        downloadAndOpenExternal(msg);
                                    }
                                })
                                .setNegativeButton("Закрыть", null)
                                .show();
                        }
                    });
                } catch (final Exception ex) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(ChatActivity.this,
                                "Ошибка открытия фото: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    private void downloadAndOpenExternal(final TelMessage msg) {
        if (msg.mediaUrl.isEmpty()) return;
        Toast.makeText(this, "Скачивание файла...", Toast.LENGTH_SHORT).show();
        bgExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    // A message file name is sanitized by replacing every character outside
                    // letters, digits, dot, underscore and hyphen: "my photo (1).jpg" becomes
                    // "my_photo__1_.jpg", and "/" is replaced too, so the name stays one segment
                    // inside outDir. Without a name, the file is neyratel_<millis> with .jpg for
                    // images or .bin otherwise.
                    String name = msg.fileName.isEmpty()
                        ? ("neyratel_" + System.currentTimeMillis() + (msg.msgType.equals("image") ? ".jpg" : ".bin"))
                        : msg.fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
                    File outDir = new File(getCacheDir(), "tel_downloads");
                    final File outFile = new File(outDir, name);
                    apiClient.downloadToFile(msg.mediaUrl, outFile);

                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            try {
                                Uri uri = Uri.parse("content://ru.welridex.neyratel.fileprovider/files/" + outFile.getName());
                                String mime = getContentResolver().getType(uri);
                                Intent open = new Intent(Intent.ACTION_VIEW);
                                open.setDataAndType(uri, mime != null ? mime : "*/*");
                                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(Intent.createChooser(open, "Открыть файл"));
                            } catch (Exception e) {
                                Toast.makeText(ChatActivity.this,
                                    "Сохранено: " + outFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (final Exception ex) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(ChatActivity.this,
                                "Ошибка скачивания: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // ============================================================
    // Утилиты
    // ============================================================

    private static String queryDisplayName(ContentResolver cr, Uri uri) {
        // Reads DISPLAY_NAME from the first row when that column exists; query errors are ignored.
        // An empty result falls back to the URI's last path segment, then to file_<millis>.
        String result = null;
        try {
            Cursor c = cr.query(uri, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) result = c.getString(idx);
                }
                c.close();
            }
        } catch (Exception ignored) {}
        if (result == null || result.isEmpty()) {
            String last = uri.getLastPathSegment();
            result = (last != null && !last.isEmpty()) ? last : ("file_" + System.currentTimeMillis());
        }
        return result;
    }

    private static byte[] readFileBytes(File f) throws Exception {
        // The output buffer is pre-sized from the file length, and reading continues until end of
        // stream.
        FileInputStream fis = new FileInputStream(f);
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) f.length());
        byte[] buf = new byte[8192];
        int n;
        while ((n = fis.read(buf)) != -1) bos.write(buf, 0, n);
        fis.close();
        return bos.toByteArray();
    }

    private static String buildMessagesSignature(List<TelMessage> list) {
        // Encodes the count plus each message's id, read and delivered flags, so a new message or
        // a tick change alters it; two messages give "2|a:1:1;b:0:1;". Text edits with unchanged
        // ids and flags leave it equal, so such lists are not re-applied.
        StringBuilder sb = new StringBuilder();
        sb.append(list.size()).append('|');
        for (TelMessage m : list) {
            sb.append(m.id).append(':')
              .append(m.isRead ? '1' : '0').append(':')
              .append(m.isDelivered ? '1' : '0').append(';');
        }
        return sb.toString();
    }

    private int dp(int v) {
        // Converts density-independent units to pixels: at density 2.0, dp(48) gives 96.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ============================================================
    // Адаптер сообщений
    // ============================================================

    private class MessageAdapter extends ArrayAdapter<TelMessage> {
        /**
         * Renders every message type from a single row layout by showing or hiding its sections;
         * the inflater is created once per adapter.
         */
        private final LayoutInflater inflater;

        MessageAdapter(Context ctx, List<TelMessage> items) {
            super(ctx, R.layout.item_message, items);
            inflater = LayoutInflater.from(ctx);
        }

        /**
         * Rows are recycled, so every section sets its visibility and click listener in both
         * branches; otherwise a reused row would keep the previous message's image, handler or
         * ticks. A null item returns the row unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.item_message, parent, false);
            }
            final TelMessage msg = getItem(position);
            if (msg == null) return row;

            LinearLayout rowRoot = row.findViewById(R.id.msg_row_root);
            LinearLayout bubble = row.findViewById(R.id.msg_bubble);
            TextView tvSender = row.findViewById(R.id.tv_msg_sender);
            ImageView ivImage = row.findViewById(R.id.iv_msg_image);
            LinearLayout layoutVoice = row.findViewById(R.id.layout_msg_voice);
            Button btnVoicePlay = row.findViewById(R.id.btn_voice_play);
            TextView tvVoiceDuration = row.findViewById(R.id.tv_voice_duration);
            LinearLayout layoutFile = row.findViewById(R.id.layout_msg_file);
            TextView tvFileName = row.findViewById(R.id.tv_file_name);
            TextView tvFileSize = row.findViewById(R.id.tv_file_size);
            TextView tvText = row.findViewById(R.id.tv_msg_text);
            TextView tvTime = row.findViewById(R.id.tv_msg_time);
            TextView tvTicks = row.findViewById(R.id.tv_msg_ticks);

            // Outgoing bubbles align to the end with a 48 dp start margin, incoming ones to the
            // start with a 48 dp end margin, so neither spans the full width.
            LinearLayout.LayoutParams bubbleLp = (LinearLayout.LayoutParams) bubble.getLayoutParams();

            if (msg.isMine) {
                rowRoot.setGravity(Gravity.END);
                bubble.setBackgroundResource(R.drawable.bg_bubble_out);
                bubbleLp.setMargins(dp(48), 0, 0, 0);
            } else {
                rowRoot.setGravity(Gravity.START);
                bubble.setBackgroundResource(R.drawable.bg_bubble_in);
                bubbleLp.setMargins(0, 0, dp(48), 0);
            }
            bubble.setLayoutParams(bubbleLp);

            // Имя отправителя показываем только в групповых чатах для чужих сообщений.
            if (!msg.isMine && "group".equalsIgnoreCase(chatType) && !msg.senderDisplayName.isEmpty()) {
                tvSender.setVisibility(View.VISIBLE);
                tvSender.setText(msg.senderDisplayName);
            } else {
                tvSender.setVisibility(View.GONE);
            }

            // Изображение.
            if ("image".equals(msg.msgType)) {
                ivImage.setVisibility(View.VISIBLE);
                mediaCache.loadImageThumbnail(msg.mediaUrl, ivImage);
                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        openImagePreview(msg);
                    }
                });
            } else {
                ivImage.setVisibility(View.GONE);
                ivImage.setOnClickListener(null);
            }

            // Голосовое.
            if ("voice".equals(msg.msgType)) {
                layoutVoice.setVisibility(View.VISIBLE);
                // Uses the same key rule as toggleVoicePlayback. Active with no player shows
                // loading, active with a player and not paused shows pause and playing, and any
                // other state shows the play symbol.
                String key = !msg.id.isEmpty() ? msg.id : msg.mediaUrl;
                boolean isActive = key.equals(activeVoiceKey);
                boolean playing = isActive && mediaPlayer != null && !isVoicePaused;
                btnVoicePlay.setText(playing ? "⏸" : "▶");
                String dur = TelModels.formatDuration(msg.durationSec);
                if (isActive && mediaPlayer == null) dur += " • загрузка...";
                else if (playing) dur += " • воспроизведение";
                tvVoiceDuration.setText(dur);
                btnVoicePlay.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        toggleVoicePlayback(msg);
                    }
                });
            } else {
                layoutVoice.setVisibility(View.GONE);
                btnVoicePlay.setOnClickListener(null);
            }

            // Файл.
            if ("file".equals(msg.msgType)) {
                layoutFile.setVisibility(View.VISIBLE);
                tvFileName.setText(msg.fileName.isEmpty() ? "Файл" : msg.fileName);
                // When the size label is empty, only the download prompt is shown.
                String sizeHuman = TelModels.formatSizeHuman(msg.fileSizeBytes);
                tvFileSize.setText(sizeHuman.isEmpty() ? "Скачать файл" : sizeHuman + " • Скачать");
                layoutFile.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        downloadAndOpenExternal(msg);
                    }
                });
            } else {
                layoutFile.setVisibility(View.GONE);
                layoutFile.setOnClickListener(null);
            }

            // Текст.
            if (!msg.text.isEmpty()) {
                tvText.setVisibility(View.VISIBLE);
                tvText.setText(msg.text);
            } else if ("text".equals(msg.msgType)) {
                tvText.setVisibility(View.VISIBLE);
                tvText.setText("");
            } else {
                tvText.setVisibility(View.GONE);
            }

            tvTime.setText(msg.timeLabel);

            // Индикаторы доставки/прочтения только для своих сообщений.
            if (msg.isMine) {
                tvTicks.setVisibility(View.VISIBLE);
                if (msg.isRead) {
                    tvTicks.setText("✓✓");
                    tvTicks.setTextColor(0xFF38BDF8);
                } else if (msg.isDelivered) {
                    tvTicks.setText("✓");
                    tvTicks.setTextColor(0xFF94A3B8);
                } else {
                    tvTicks.setText("•");
                    tvTicks.setTextColor(0xFF64748B);
                }
            } else {
                tvTicks.setVisibility(View.GONE);
            }

            return row;
        }
    }
}
