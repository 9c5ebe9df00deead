/*
 * Fetches avatar and image bitmaps through the API client, keeps them in one size-bounded memory
 * cache, and binds them to ImageViews. Each load call runs on the calling thread: it tags the view
 * with a cache key and shows a cached bitmap at once. Otherwise it shows a placeholder and queues
 * a download on a three-thread pool. The worker decodes and caches the bitmap, then posts it back
 * through a main-thread handler, which sets it on each view that asked for the key meanwhile and
 * still carries the same tag. A shared set of in-flight keys stops duplicate downloads of one key,
 * and shutdown stops the pool.
 */
package ru.welridex.neyratel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// ===========================================================
//  Кэш медиа: загрузка аватаров и превью изображений
//  Загружает медиа через API-клиент.
//  Использует in-memory LruCache + placeholder при загрузке.
//  Все операции через ThreadPoolExecutor, в UI — через Handler.
// ===========================================================
public class TelMediaCache {
    /**
     * Fill colors for initials placeholders; a name's hash picks one, so the same name always gets
     * the same color.
     */
    private static final int[] AVATAR_PALETTE = {
        0xFF0284C7, 0xFF059669, 0xFF7C3AED, 0xFFD97706,
        0xFFDB2777, 0xFF2563EB, 0xFF0D9488
    };

    private final TelApiClient apiClient;
    /**
     * Shared by avatars and thumbnails; keys are prefixed with av: or img: so the two kinds never
     * collide, and sizes are counted in kilobytes.
     */
    private final LruCache<String, Bitmap> cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Keys whose download is queued or running; add returning false means another task already
     * owns that key, and each task's finally block removes its key whether the download succeeded
     * or threw, so a failed load is retried on the next call.
     */
    private final Set<String> inFlightKeys = Collections.synchronizedSet(new HashSet<String>());
    /** Views that asked for a key since its last delivery; used on the main thread only. */
    private final Map<String, Set<ImageView>> waitingViews = new HashMap<String, Set<ImageView>>();

    public TelMediaCache(TelApiClient apiClient) {
        this.apiClient = apiClient;
        // One eighth of the heap limit in kilobytes, at least 4096; for example a 256 MB limit
        // gives 262144 / 8 = 32768 KB of bitmaps before least recently used entries are evicted.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        cache = new LruCache<String, Bitmap>(Math.max(4096, maxKb)) {
            @Override protected int sizeOf(String key, Bitmap value) {
                // Must use the same unit as the max size above, otherwise eviction would trigger
                // at the wrong total.
                return value.getByteCount() / 1024;
            }
        };
    }

    /** Загрузить аватар в ImageView. Пока не загружен — цветные инициалы. */
    public void loadAvatar(String usernameOrUrl, String displayName, final ImageView target) {
        String normalizedUser = TelSessionManager.normalizeUsername(usernameOrUrl);
        // A full URL or a path starting with / is downloaded as given; anything else is treated as
        // a username and mapped to the avatar endpoint, using user when the normalized name is
        // empty.
        String endpoint = (usernameOrUrl != null && (usernameOrUrl.startsWith("http") || usernameOrUrl.startsWith("/")))
            ? usernameOrUrl
            : "/api/tel/avatar/" + encodeSafe(normalizedUser.isEmpty() ? "user" : normalizedUser);
        final String key = "av:" + endpoint;
        // The tag records the latest request for this view, so a recycled row that was rebound
        // meanwhile ignores an older download's result.
        target.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) { target.setImageBitmap(cached); return; }
        // Placeholder-инициалы
        target.setImageBitmap(makeInitialsBitmap(displayName == null || displayName.isEmpty() ? normalizedUser : displayName, 128));
        // The placeholder is set first so the view never keeps a previous row's image; if the key
        // is already downloading, this call stops here and the earlier task's result is set on
        // this view too.
        viewsWaitingFor(key).add(target);
        if (!inFlightKeys.add(key)) return;
        executor.execute(new Runnable() {
            public void run() {
                try {
                    byte[] bytes = apiClient.downloadBytes(endpoint);
                    // A null result means the bytes did not decode as an image; the placeholder
                    // then stays.
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) {
                        Bitmap circ = toCircularBitmap(bmp, 128);
                        // The source is not needed once the 128 px circular copy exists, unless
                        // the helper returned the same object.
                        if (bmp != circ) bmp.recycle();
                        cache.put(key, circ);
                        mainHandler.post(new Runnable() {
                            public void run() {
                                deliver(key, circ);
                            }
                        });
                    }
                } catch (Exception ignored) {} finally {
                    inFlightKeys.remove(key);
                }
            }
        });
    }

    /** Загрузить превью изображения в ImageView. */
    public void loadImageThumbnail(final String mediaUrl, final ImageView target) {
        if (mediaUrl == null || mediaUrl.isEmpty()) return;
        final String key = "img:" + mediaUrl;
        target.setTag(key);
        Bitmap cached = cache.get(key);
        if (cached != null) { target.setImageBitmap(cached); return; }
        // Clearing the view hides a previous row's image while this one loads.
        target.setImageBitmap(null); // нет placeholder для изображений
        viewsWaitingFor(key).add(target);
        if (!inFlightKeys.add(key)) return;
        executor.execute(new Runnable() {
            public void run() {
                try {
                    byte[] bytes = apiClient.downloadBytes(mediaUrl);
                    // Декодируем с ограничением размера
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // First pass reads only the dimensions without allocating pixels, to choose a
                    // sample size.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    // Doubles the power-of-two sample until both sides fit in 640 px; for
                    // 2000x1500 it goes 1, 2, 4, and the full decode yields about 500x375.
                    int sample = 1;
                    while (opts.outWidth / sample > 640 || opts.outHeight / sample > 640) sample *= 2;
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = sample;
                    final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                    if (bmp != null) {
                        cache.put(key, bmp);
                        mainHandler.post(new Runnable() {
                            public void run() {
                                deliver(key, bmp);
                            }
                        });
                    }
                } catch (Exception ignored) {} finally {
                    inFlightKeys.remove(key);
                }
            }
        });
    }

    /**
     * Interrupts running downloads and drops queued ones; after this the executor rejects the work
     * that later load calls submit.
     */
    public void shutdown() { executor.shutdownNow(); }

    private Set<ImageView> viewsWaitingFor(String key) {
        Set<ImageView> views = waitingViews.get(key);
        if (views == null) waitingViews.put(key, views = new HashSet<ImageView>());
        return views;
    }

    /** Sets the bitmap on each view that waited for the key and was not rebound meanwhile. */
    private void deliver(String key, Bitmap bmp) {
        Set<ImageView> views = waitingViews.remove(key);
        if (views != null) for (ImageView view : views) if (key.equals(view.getTag())) view.setImageBitmap(bmp);
    }

    // ---------- Утилиты ----------

    public static Bitmap makeInitialsBitmap(String name, int sizePx) {
        // Blank or null names fall back to NT; one leading @ is dropped, so @ivan gives the
        // initials IV.
        String clean = name == null || name.trim().isEmpty() ? "NT" : name.trim();
        if (clean.startsWith("@") && clean.length() > 1) clean = clean.substring(1);
        String initials = clean.substring(0, Math.min(2, clean.length())).toUpperCase();
        // Same name, same hash, same palette slot; the modulo keeps the index within the seven
        // colors.
        int color = AVATAR_PALETTE[Math.abs(clean.hashCode()) % AVATAR_PALETTE.length];

        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(color);
        float half = sizePx / 2f;
        canvas.drawCircle(half, half, half, bgPaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(sizePx * 0.4f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Text is drawn from its baseline, so shifting by half of ascent plus descent (ascent is
        // negative) puts the glyphs' vertical middle on the center.
        float textY = half - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(initials, half, textY, textPaint);
        return bmp;
    }

    /**
     * Scales the source to size x size, then crops it to a circle: a white disk is painted, and
     * SRC_IN keeps the bitmap's pixels only where the disk is, leaving the corners transparent.
     */
    private static Bitmap toCircularBitmap(Bitmap src, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, size, size, true);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, size, size);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        float half = size / 2f;
        canvas.drawCircle(half, half, half, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, rect, rect, paint);
        // The scaled copy is temporary; createScaledBitmap may return the source itself, which
        // belongs to the caller and is not recycled here.
        if (scaled != src) scaled.recycle();
        return output;
    }

    private static String encodeSafe(String s) {
        // URLEncoder writes spaces as +, which is form encoding; replacing it with %20 makes the
        // name usable inside a URL path, and if encoding throws the raw string is used.
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return s; }
    }
}
