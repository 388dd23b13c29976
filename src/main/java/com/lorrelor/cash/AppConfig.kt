/*
 * Keeps the app's persistent settings in one private SharedPreferences file and ties the saved
 * session to a fixed server address. Construction first removes any stored server override. When
 * that override named a different address, it also removes server-specific data. The properties
 * then read and write single keys with defaults. authToken, isLoggedIn and logout share the token
 * and owning-server keys, and the resolve helpers build absolute URLs from baseUrl.
 */
package com.lorrelor.cash

import android.content.Context
import android.content.SharedPreferences

class AppConfig(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // إلغاء أي إعداد خادم مخزَّن والإبقاء على الخادم الثابت فقط.
        val hadOverride = prefs.contains(KEY_BASE_URL)
        if (hadOverride) {
            val stored = prefs.getString(KEY_BASE_URL, null)?.trimEnd('/')
            prefs.edit().apply {
                remove(KEY_BASE_URL)
                if (stored != PRODUCTION_URL) {
                    remove(KEY_GOOGLE_VERIFIER)
                    remove(KEY_PUSH_APP_ID)
                    // The session survives only when auth_server records the fixed address; any
                    // other or missing value drops it.
                    if (prefs.getString(KEY_AUTH_SERVER, null) != PRODUCTION_URL) {
                        // الجلسة المحفوظة تخص خادما آخر، فتُحذف.
                        remove(KEY_AUTH_TOKEN)
                        remove(KEY_AUTH_SERVER)
                    }
                }
                // All removals are committed together as one asynchronous edit.
                apply()
            }
        }
    }

    /** عنوان الخادم الثابت، إلا إذا سمّت خاصية النظام phonecash.server خادماً آخر على هذا الجهاز. */
    val baseUrl: String
        get() = System.getProperty(SERVER_PROPERTY)?.trimEnd('/') ?: PRODUCTION_URL

    /**
     * Reading yields null unless the token was saved against the current baseUrl and is non-blank.
     * Writing null or blank goes through logout, which also clears googleVerifier, while other
     * values are trimmed and stamped with baseUrl.
     */
    var authToken: String?
        get() {
            if (prefs.getString(KEY_AUTH_SERVER, null) != baseUrl) return null
            return prefs.getString(KEY_AUTH_TOKEN, null)?.takeUnless { it.isBlank() }
        }
        set(value) {
            if (value.isNullOrBlank()) logout() else prefs.edit()
                .putString(KEY_AUTH_TOKEN, value.trim())
                .putString(KEY_AUTH_SERVER, baseUrl)
                .apply()
        }

    var googleVerifier: String?
        get() = prefs.getString(KEY_GOOGLE_VERIFIER, null)
        set(value) = prefs.edit().putString(KEY_GOOGLE_VERIFIER, value).apply()

    var pushAppId: String
        get() = prefs.getString(KEY_PUSH_APP_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_PUSH_APP_ID, value).apply()

    var pushEnabled: Boolean
        get() = prefs.getBoolean(KEY_PUSH_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_PUSH_ENABLED, value).apply()

    var promptedPush: Boolean
        get() = prefs.getBoolean("prompted_push", false)
        set(value) = prefs.edit().putBoolean("prompted_push", value).apply()

    /**
     * The setter stores anything other than THEME_LIGHT as THEME_DARK, so "system" is saved as
     * dark.
     */
    var themeMode: String
        get() = prefs.getString(KEY_THEME_MODE, THEME_DARK) ?: THEME_DARK
        set(value) = prefs.edit().putString(KEY_THEME_MODE, if (value == THEME_LIGHT) THEME_LIGHT else THEME_DARK).apply()

    var biometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, value).apply()

    var hasCompletedFirstLaunch: Boolean
        get() = prefs.getBoolean(KEY_FIRST_LAUNCH_DONE, false)
        set(value) = prefs.edit().putBoolean(KEY_FIRST_LAUNCH_DONE, value).apply()

    /**
     * Goes through the authToken getter, so a token saved for another server reads as logged out.
     */
    val isLoggedIn: Boolean
        get() = !authToken.isNullOrBlank()

    fun logout() {
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_AUTH_SERVER)
            .remove(KEY_GOOGLE_VERIFIER)
            .apply()
    }

    /**
     * A leading slash is added when absent, so "users" and "/users" both become
     * baseUrl/api/v1/users.
     */
    fun resolveApiV1(path: String): String {
        val normalized = if (path.startsWith("/")) path else "/$path"
        return "$baseUrl/api/v1$normalized"
    }

    fun resolveUrl(path: String): String {
        val normalized = if (path.startsWith("/")) path else "/$path"
        return "$baseUrl$normalized"
    }

    companion object {
        private const val PREFS_NAME = "phonecash_app_prefs"
        const val PRODUCTION_URL = "https://service.example"
        const val SERVER_PROPERTY = "phonecash.server"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_AUTH_SERVER = "auth_server"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_GOOGLE_VERIFIER = "google_verifier"
        private const val KEY_PUSH_APP_ID = "push_app_id"
        private const val KEY_PUSH_ENABLED = "push_enabled"
        private const val KEY_THEME_MODE = "theme_mode"
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_FIRST_LAUNCH_DONE = "first_launch_done"
    }
}
