/*
 * Keeps the signed-in user's session, permission flags, theme choice and server address in an
 * encrypted SharedPreferences file, behind one process-wide instance from getInstance.
 * saveAuthData and savePermissions each write a group of keys in a single edit, and the getters
 * read them back as null or false when absent. Every permission check looks at the stored role
 * first, so an ADMIN role overrides all flags. clear wipes every key at once.
 */
package dev.lanvafen.data.local

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class EncryptedPreferencesManager(context: Context) {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names use deterministic SIV encryption so the same name always finds its entry, while
     * values use GCM.
     */
    private val sharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_FILENAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * The login is written under both the login and email keys, so getLogin and getEmail agree;
     * apply() updates memory at once but writes to disk asynchronously.
     */
    fun saveAuthData(token: String, userId: String, login: String, role: String, companyId: String) {
        sharedPreferences.edit()
            .putString(KEY_JWT_TOKEN, token)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_LOGIN, login)
            .putString(KEY_EMAIL, login)
            .putString(KEY_ROLE, role)
            .putString(KEY_COMPANY_ID, companyId)
            .apply()
    }

    fun savePermissions(
        canManageGeozones: Boolean,
        canCreateWorkers: Boolean,
        canDeactivateWorkers: Boolean,
        canViewReports: Boolean
    ) {
        // All four flags go in one edit and replace the previous set together, so changing one
        // still needs every flag passed.
        sharedPreferences.edit()
            .putBoolean(KEY_PERM_MANAGE_GEOZONES, canManageGeozones)
            .putBoolean(KEY_PERM_CREATE_WORKERS, canCreateWorkers)
            .putBoolean(KEY_PERM_DEACTIVATE_WORKERS, canDeactivateWorkers)
            .putBoolean(KEY_PERM_VIEW_REPORTS, canViewReports)
            .apply()
    }

    /**
     * The same rule holds for all four checks: an exact, case-sensitive "ADMIN" role returns true
     * without reading the flag; any other role, or no role stored, gets the saved flag, false if
     * it was never saved.
     */
    fun canManageGeozones(): Boolean {
        if (getRole() == "ADMIN") return true
        return sharedPreferences.getBoolean(KEY_PERM_MANAGE_GEOZONES, false)
    }

    fun canCreateWorkers(): Boolean {
        if (getRole() == "ADMIN") return true
        return sharedPreferences.getBoolean(KEY_PERM_CREATE_WORKERS, false)
    }

    fun canDeactivateWorkers(): Boolean {
        if (getRole() == "ADMIN") return true
        return sharedPreferences.getBoolean(KEY_PERM_DEACTIVATE_WORKERS, false)
    }

    fun canViewReports(): Boolean {
        if (getRole() == "ADMIN") return true
        return sharedPreferences.getBoolean(KEY_PERM_VIEW_REPORTS, false)
    }

    fun getJwtToken(): String? = sharedPreferences.getString(KEY_JWT_TOKEN, null)
    fun getUserId(): String? = sharedPreferences.getString(KEY_USER_ID, null)
    /**
     * Reads the login key first and falls back to the email key only when login is absent.
     */
    fun getLogin(): String? = sharedPreferences.getString(KEY_LOGIN, null) ?: sharedPreferences.getString(KEY_EMAIL, null)
    fun getEmail(): String? = getLogin()
    fun getRole(): String? = sharedPreferences.getString(KEY_ROLE, null)
    fun getCompanyId(): String? = sharedPreferences.getString(KEY_COMPANY_ID, null)

    /**
     * A stored but empty or whitespace token counts as logged out; the token's expiry is not
     * checked here.
     */
    fun isLoggedIn(): Boolean = !getJwtToken().isNullOrBlank()

    fun setThemePreference(mode: String) {
        sharedPreferences.edit().putString(KEY_THEME_PREFERENCE, mode).apply()
    }

    /**
     * With "SYSTEM" as the default an unset key already yields "SYSTEM"; the elvis only covers the
     * nullable return type.
     */
    fun getThemePreference(): String = sharedPreferences.getString(KEY_THEME_PREFERENCE, "SYSTEM") ?: "SYSTEM"

    fun getServerBaseUrl(): String {
        val saved = sharedPreferences.getString(KEY_SERVER_BASE_URL, null)
        // A saved blank string counts as unset, so saving "" restores the default; a non-blank
        // value is returned as saved, with no format check.
        return if (saved.isNullOrBlank()) DEFAULT_SERVER_BASE_URL else saved
    }

    fun setServerBaseUrl(url: String) {
        sharedPreferences.edit().putString(KEY_SERVER_BASE_URL, url).apply()
    }

    fun clear() {
        // Removes every key, not just the session, so the theme and a custom server URL reset too
        // and all permission checks return false.
        sharedPreferences.edit().clear().apply()
    }

    companion object {
        private const val PREFS_FILENAME = "lanvafen_encrypted_prefs"
        private const val KEY_JWT_TOKEN = "jwt_auth_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_LOGIN = "user_login"
        private const val KEY_EMAIL = "user_email"
        private const val KEY_ROLE = "user_role"
        private const val KEY_COMPANY_ID = "company_id"
        private const val KEY_THEME_PREFERENCE = "theme_preference"
        private const val KEY_SERVER_BASE_URL = "server_base_url"

        private const val KEY_PERM_MANAGE_GEOZONES = "perm_manage_geozones"
        private const val KEY_PERM_CREATE_WORKERS = "perm_create_workers"
        private const val KEY_PERM_DEACTIVATE_WORKERS = "perm_deactivate_workers"
        private const val KEY_PERM_VIEW_REPORTS = "perm_view_reports"

        const val DEFAULT_SERVER_BASE_URL = "https://panel.example/api/"

        @Volatile
        private var INSTANCE: EncryptedPreferencesManager? = null

        /**
         * Stores context.applicationContext, so the singleton never holds an Activity; only the
         * first caller's context is used.
         */
        fun getInstance(context: Context): EncryptedPreferencesManager {
            return INSTANCE ?: synchronized(this) {
                // Re-check inside the lock so only one instance is ever created
                val instance = INSTANCE ?: EncryptedPreferencesManager(context.applicationContext)
                INSTANCE = instance
                instance
            }
        }
    }
}
