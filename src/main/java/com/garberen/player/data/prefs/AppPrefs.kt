package com.garberen.player.data.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide preferences.
 */
class AppPrefs(context: Context) {

    /**
     * The file name and the key strings below name data already on disk, so renaming either leaves
     * old values unread. Setters use apply(), so reads see a new value at once while the disk
     * write happens later.
     */
    private val sp = context.getSharedPreferences("garberen_prefs", Context.MODE_PRIVATE)

    /** App skin id, e.g. "violet". */
    var skinId: String
        get() = sp.getString(KEY_SKIN, null) ?: DEFAULT_SKIN
        set(value) = sp.edit().putString(KEY_SKIN, value).apply()

    /** Background pattern id, e.g. "waves". */
    var patternId: String
        get() = sp.getString(KEY_PATTERN, null) ?: DEFAULT_PATTERN
        set(value) = sp.edit().putString(KEY_PATTERN, value).apply()

    /** Whether the pattern is drawn as an overlay. */
    var overlayPattern: Boolean
        get() = sp.getBoolean(KEY_OVERLAY, false)
        set(value) = sp.edit().putBoolean(KEY_OVERLAY, value).apply()

    /** Path of a user-picked background image. Null = none. */
    var backgroundPath: String?
        get() = sp.getString(KEY_BACKGROUND, null)
        set(value) = sp.edit().putString(KEY_BACKGROUND, value).apply()

    /** Path of a user-picked app background image. Null = none.
     *  Separate from [backgroundPath]. */
    var appBackgroundPath: String?
        get() = sp.getString(KEY_APP_BACKGROUND, null)
        set(value) = sp.edit().putString(KEY_APP_BACKGROUND, value).apply()

    /** Play style id, e.g. "vinyl". */
    var playStyleId: String
        get() = sp.getString(KEY_PLAY_STYLE, null) ?: DEFAULT_PLAY_STYLE
        set(value) = sp.edit().putString(KEY_PLAY_STYLE, value).apply()

    /** Persisted party sessions. */
    var partySessions: String?
        get() = sp.getString(KEY_PARTY_SESSIONS, null)
        set(value) = sp.edit().putString(KEY_PARTY_SESSIONS, value).apply()

    /** Sync server: base URL, token, last favorite-sync time. */
    var serverUrl: String?
        get() = sp.getString(KEY_SERVER_URL, null)
        set(value) = sp.edit().putString(KEY_SERVER_URL, value).apply()

    /**
     * Assigning null removes the key, because putString with null acts as remove. syncEnabled then
     * returns false.
     */
    var serverToken: String?
        get() = sp.getString(KEY_SERVER_TOKEN, null)
        set(value) = sp.edit().putString(KEY_SERVER_TOKEN, value).apply()

    /** Username of the server account. */
    var devUsername: String?
        get() = sp.getString(KEY_DEV_USERNAME, null)
        set(value) = sp.edit().putString(KEY_DEV_USERNAME, value).apply()

    /**
     * 0 means no favorite sync has been recorded yet.
     */
    var favSyncedAt: Long
        get() = sp.getLong(KEY_FAV_SYNCED_AT, 0L)
        set(value) = sp.edit().putLong(KEY_FAV_SYNCED_AT, value).apply()

    /** Remembered play mode. */
    var playMode: String?
        get() = sp.getString(KEY_PLAY_MODE, null)
        set(value) = sp.edit().putString(KEY_PLAY_MODE, value).apply()

    /** Music API base URL. Null = MusicApi.BASE_URL. */
    var apiBaseUrl: String?
        get() = sp.getString(KEY_API_BASE_URL, null)
        set(value) = sp.edit().putString(KEY_API_BASE_URL, value).apply()

    /** Update server base URL. Null = BuildConfig.UPDATE_BASE_URL. */
    var updateBaseUrl: String?
        get() = sp.getString(KEY_UPDATE_BASE_URL, null)
        set(value) = sp.edit().putString(KEY_UPDATE_BASE_URL, value).apply()

    /** Last time the app checked for an update. */
    var lastUpdateCheck: Long
        get() = sp.getLong(KEY_LAST_UPDATE_CHECK, 0L)
        set(value) = sp.edit().putLong(KEY_LAST_UPDATE_CHECK, value).apply()

    /**
     * Both URL and token must hold non-whitespace text. A blank or missing value in either turns
     * sync off.
     */
    fun syncEnabled(): Boolean =
        !serverUrl.isNullOrBlank() && !serverToken.isNullOrBlank()

    private companion object {
        const val KEY_SKIN = "skin_id"
        const val KEY_PATTERN = "pattern_id"
        const val KEY_OVERLAY = "pattern_overlay"
        const val KEY_BACKGROUND = "background_path"
        const val KEY_APP_BACKGROUND = "app_background_path"
        const val KEY_PLAY_STYLE = "play_style_id"
        const val KEY_PLAY_MODE = "play_mode"
        const val KEY_PARTY_SESSIONS = "party_sessions"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_SERVER_TOKEN = "server_token"
        const val KEY_DEV_USERNAME = "dev_username"
        const val KEY_LAST_UPDATE_CHECK = "last_update_check"
        const val KEY_FAV_SYNCED_AT = "fav_synced_at"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_UPDATE_BASE_URL = "update_base_url"
        // Defaults apply only when the key is absent. A stored empty string is returned as is, not
        // replaced.
        const val DEFAULT_SKIN = "violet"
        // Default background pattern is the "Waves" style.
        const val DEFAULT_PATTERN = "waves"
        const val DEFAULT_PLAY_STYLE = "vinyl"
    }
}
