/*
 * Persists the login (token, username, email, display name) and the server choice in one private
 * SharedPreferences file. The server choice is either a fixed base URL or auto mode, in which a
 * remembered active URL is tried first and the built-in defaults follow as fallbacks. All writes
 * use apply, so they are saved asynchronously while later reads on the same preferences already
 * see the new values. The static helpers normalize usernames and strip trailing slashes, and the
 * models and the media cache use them too.
 */
package ru.welridex.neyratel;

import android.content.Context;
import android.content.SharedPreferences;

// ===========================================================
//  Управление сессией
//  SharedPreferences: токен, username, базовый URL сервера
// ===========================================================
public class TelSessionManager {
    /**
     * All keys live in one file; logout removes only the login keys, so the server mode and the
     * remembered URL survive it.
     */
    private static final String PREFS_NAME   = "neyratel_prefs";
    private static final String KEY_TOKEN    = "auth_token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL    = "email";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_ACTIVE_URL   = "active_base_url";
    private static final String KEY_SERVER_MODE  = "server_mode";
    public static final String SERVER_AUTO = "auto";

    /** Адреса по умолчанию в порядке приоритета. */
    public static final String[] DEFAULT_ENDPOINTS = {
        "https://server-one.example",
        "https://server-two.example",
        "https://tel.server-one.example"
    };

    private final SharedPreferences prefs;

    /**
     * The application context is used so the manager holds no reference to an activity.
     */
    public TelSessionManager(Context context) {
        prefs = context.getApplicationContext()
                       .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---------- Авторизация ----------
    public boolean isLoggedIn() {
        String t = getToken();
        String u = getUsername();
        // Both a token and a username must be stored; the getters return empty strings, not null,
        // when a key is missing.
        return t != null && !t.isEmpty() && u != null && !u.isEmpty();
    }

    public void saveLogin(String token, String username, String email, String displayName) {
        // Nulls are stored as empty strings and the username is normalized first, so isLoggedIn is
        // false when the token or the normalized username ends up empty.
        prefs.edit()
            .putString(KEY_TOKEN, token == null ? "" : token)
            .putString(KEY_USERNAME, normalizeUsername(username))
            .putString(KEY_EMAIL, email == null ? "" : email)
            .putString(KEY_DISPLAY_NAME, displayName == null ? "" : displayName)
            .apply();
    }

    public void logout() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USERNAME)
            .remove(KEY_EMAIL)
            .remove(KEY_DISPLAY_NAME)
            .apply();
    }

    public String getToken()    { return prefs.getString(KEY_TOKEN, ""); }
    public String getUsername() { return prefs.getString(KEY_USERNAME, ""); }
    public String getEmail()    { return prefs.getString(KEY_EMAIL, ""); }
    public String getDisplayName() {
        String d = prefs.getString(KEY_DISPLAY_NAME, "");
        // Falls back to the username when no display name was saved.
        return d.isEmpty() ? getUsername() : d;
    }

    // ---------- Сервер ----------
    /** Статический адрес задан пользователем, либо "auto". */
    public void setServerMode(String mode) {
        // Blank or null input means auto; anything else is stored trimmed and without trailing
        // slashes as the fixed base URL.
        String normalized = (mode == null || mode.trim().isEmpty())
            ? SERVER_AUTO : trimTrailingSlash(mode.trim());
        prefs.edit().putString(KEY_SERVER_MODE, normalized).apply();
    }

    public String getServerMode() {
        return prefs.getString(KEY_SERVER_MODE, SERVER_AUTO);
    }

    /** Статический адрес, либо сохранённый адрес авто-режима (или первый default). */
    public String getActiveBaseUrl() {
        String mode = getServerMode();
        // A fixed URL is returned as is; only in auto mode does the remembered URL matter, with
        // the first default used when none was saved.
        if (!SERVER_AUTO.equals(mode)) return mode;
        String saved = prefs.getString(KEY_ACTIVE_URL, DEFAULT_ENDPOINTS[0]);
        return (saved == null || saved.isEmpty()) ? DEFAULT_ENDPOINTS[0] : saved;
    }

    public void setActiveBaseUrl(String url) {
        // Empty input is ignored, so the remembered URL is never cleared here.
        if (url == null || url.isEmpty()) return;
        prefs.edit().putString(KEY_ACTIVE_URL, trimTrailingSlash(url)).apply();
    }

    /** Адреса-кандидаты для перебора: статичный / или активный + дефолты. */
    public String[] getCandidateBaseUrls() {
        String mode = getServerMode();
        if (!SERVER_AUTO.equals(mode)) return new String[]{ mode };
        String active = getActiveBaseUrl();
        // The array has as many slots as there are defaults: when the active URL is one of them it
        // comes first and the other two follow; when it is not, it takes slot 0 and only the first
        // two defaults fit.
        String[] result = new String[DEFAULT_ENDPOINTS.length];
        result[0] = active;
        int i = 1;
        for (String ep : DEFAULT_ENDPOINTS) {
            if (!ep.equals(active) && i < result.length) result[i++] = ep;
        }
        return result;
    }

    // ---------- Утилиты ----------
    /** Убрать @ и домен, к нижнему регистру, убрать лишние пробелы. */
    public static String normalizeUsername(String raw) {
        // @Ivan@host becomes ivan: one leading @ is stripped, everything from the next @ is cut
        // when that @ is not the first character, and the rest is lowercased in the default
        // locale.
        if (raw == null) return "";
        String v = raw.trim();
        if (v.startsWith("@")) v = v.substring(1);
        int at = v.indexOf('@');
        if (at > 0) v = v.substring(0, at);
        return v.toLowerCase();
    }

    /**
     * Removes every trailing slash, so a value ending in // loses both; the argument must not be
     * null.
     */
    public static String trimTrailingSlash(String url) {
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }
}
