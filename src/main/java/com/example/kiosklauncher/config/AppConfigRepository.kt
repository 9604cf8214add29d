/*
 * Assembles the launcher's settings from three sources: values saved in private shared
 * preferences, app restrictions supplied through RestrictionsManager, and an optional JSON
 * document fetched over HTTP. loadCachedConfig reads the saved values and merges the restrictions
 * over them. loadEffectiveConfig then fetches the remote document from whatever remote URL that
 * merge produced and merges it on top. Writes go only to preferences, through saveLocalConfig or
 * applyIntentOverrides. The snake_case key constants are shared by the preferences, the
 * restrictions bundle and the remote JSON.
 */
package com.example.kiosklauncher.config

import android.content.Context
import android.content.RestrictionsManager
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppConfigRepository(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadCachedConfig(withManaged: Boolean = true): AppConfig {
        val cached = AppConfig(
            startUrl = prefs.getString(KEY_START_URL, AppConfig.DEFAULT_START_URL) ?: AppConfig.DEFAULT_START_URL,
            remoteConfigUrl = prefs.getString(KEY_REMOTE_CONFIG_URL, "") ?: "",
            exitPin = prefs.getString(KEY_EXIT_PIN, "1408") ?: "1408",
            bootAutoLaunch = prefs.getBoolean(KEY_BOOT_AUTO_LAUNCH, true),
            pageTimeoutMs = prefs.getLong(KEY_PAGE_TIMEOUT_MS, AppConfig.DEFAULT_PAGE_TIMEOUT_MS),
            reloadDelayMs = prefs.getLong(KEY_RELOAD_DELAY_MS, AppConfig.DEFAULT_RELOAD_DELAY_MS)
        )

        // withManaged = false yields only what is stored in preferences, which
        // applyIntentOverrides needs so that restriction values are never copied into storage.
        return if (withManaged) cached.mergedWith(loadManagedOverrides()) else cached
    }

    /**
     * Runs on the IO dispatcher because it may perform a blocking network request.
     */
    suspend fun loadEffectiveConfig(): AppConfig = withContext(Dispatchers.IO) {
        val base = loadCachedConfig()
        // The endpoint comes from the merged config, so a restriction can set or replace the
        // remote URL stored in preferences.
        val endpoint = base.remoteConfigUrl.trim()
        if (endpoint.isBlank()) return@withContext base

        val remoteOverrides = fetchRemoteOverrides(endpoint)
        // A failed fetch or parse returns null, so the caller still gets the cached and managed
        // config instead of an error.
        if (remoteOverrides != null) base.mergedWith(remoteOverrides) else base
    }

    fun saveLocalConfig(config: AppConfig) {
        // String fields are trimmed before storage; apply() writes asynchronously and does not
        // report failure.
        prefs.edit()
            .putString(KEY_START_URL, config.startUrl.trim())
            .putString(KEY_REMOTE_CONFIG_URL, config.remoteConfigUrl.trim())
            .putString(KEY_EXIT_PIN, config.exitPin.trim())
            .putBoolean(KEY_BOOT_AUTO_LAUNCH, config.bootAutoLaunch)
            .putLong(KEY_PAGE_TIMEOUT_MS, config.pageTimeoutMs)
            .putLong(KEY_RELOAD_DELAY_MS, config.reloadDelayMs)
            .apply()
    }

    fun applyIntentOverrides(startUrl: String?, remoteConfigUrl: String?) {
        // When both arguments are null or blank, nothing is read or written.
        if (startUrl.isNullOrBlank() && remoteConfigUrl.isNullOrBlank()) return

        // The current values are read without restrictions so that only the user's own saved
        // values are rewritten.
        val current = loadCachedConfig(withManaged = false)
        saveLocalConfig(
            current.copy(
                startUrl = startUrl?.takeIf { it.isNotBlank() } ?: current.startUrl,
                remoteConfigUrl = remoteConfigUrl?.takeIf { it.isNotBlank() } ?: current.remoteConfigUrl
            )
        )
    }

    private fun loadManagedOverrides(): AppConfigOverride {
        val restrictionsManager =
            ContextCompat.getSystemService(appContext, RestrictionsManager::class.java)
        // If the service is unavailable, an empty bundle stands in, which produces an override
        // with every field null.
        val restrictions = restrictionsManager?.applicationRestrictions ?: Bundle.EMPTY
        if (restrictions.isEmpty) return AppConfigOverride()

        return AppConfigOverride(
            startUrl = restrictions.optionalString(KEY_START_URL),
            remoteConfigUrl = restrictions.optionalString(KEY_REMOTE_CONFIG_URL),
            exitPin = restrictions.optionalString(KEY_EXIT_PIN),
            bootAutoLaunch = restrictions.optionalBoolean(KEY_BOOT_AUTO_LAUNCH),
            pageTimeoutMs = restrictions.optionalLong(KEY_PAGE_TIMEOUT_MS),
            reloadDelayMs = restrictions.optionalLong(KEY_RELOAD_DELAY_MS)
        )
    }

    private fun fetchRemoteOverrides(endpoint: String): AppConfigOverride? {
        return runCatching {
            // Both timeouts are 10 seconds, so a stalled server blocks this call for roughly that
            // long per phase.
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }

            try {
                val responseCode = connection.responseCode
                // A status outside 200..299 is thrown here and caught by runCatching, so the
                // caller just sees null.
                if (responseCode !in 200 until 300) {
                    throw IllegalStateException("HTTP $responseCode")
                }

                val response = connection.inputStream.bufferedReader().use { it.readText() }
                // Malformed JSON throws inside runCatching as well, and also ends in a logged
                // warning and null.
                parseRemoteJson(JSONObject(response))
            } finally {
                // Disconnects whether the read succeeded or threw.
                connection.disconnect()
            }
        }.onFailure { error ->
            Log.w(TAG, "Remote config fetch failed for $endpoint", error)
        }.getOrNull()
    }

    // Remote JSON may use either camelCase or snake_case keys.
    private fun parseRemoteJson(json: JSONObject): AppConfigOverride {
        // The camelCase key is tried first. With {"startUrl":"a","start_url":"b"}, startUrl
        // becomes "a".
        return AppConfigOverride(
            startUrl = json.optionalString("startUrl", KEY_START_URL),
            remoteConfigUrl = json.optionalString("remoteConfigUrl", KEY_REMOTE_CONFIG_URL),
            exitPin = json.optionalString("exitPin", KEY_EXIT_PIN),
            bootAutoLaunch = json.optionalBoolean("bootAutoLaunch", KEY_BOOT_AUTO_LAUNCH),
            pageTimeoutMs = json.optionalLong("pageTimeoutMs", KEY_PAGE_TIMEOUT_MS),
            reloadDelayMs = json.optionalLong("reloadDelayMs", KEY_RELOAD_DELAY_MS)
        )
    }

    /**
     * Any stored type is turned into text with toString; an absent key or a null value gives null.
     */
    private fun Bundle.optionalString(key: String): String? =
        if (containsKey(key)) get(key)?.toString() else null

    /**
     * Strings count only if they are exactly "true" or "false". "TRUE" or "yes" gives null.
     */
    private fun Bundle.optionalBoolean(key: String): Boolean? =
        when {
            !containsKey(key) -> null
            get(key) is Boolean -> get(key) as Boolean
            get(key) is String -> get(key).toString().toBooleanStrictOrNull()
            else -> null
        }

    /**
     * Int values are widened to Long; the string "30000" parses to 30000, while "30s" gives null.
     */
    private fun Bundle.optionalLong(key: String): Long? =
        when {
            !containsKey(key) -> null
            get(key) is Long -> get(key) as Long
            get(key) is Int -> (get(key) as Int).toLong()
            get(key) is String -> get(key).toString().toLongOrNull()
            else -> null
        }

    /**
     * Returns the first key that is present and not JSON null; a number there comes back as its
     * text, e.g. 5 becomes "5".
     */
    private fun JSONObject.optionalString(vararg keys: String): String? {
        keys.forEach { key ->
            if (has(key) && !isNull(key)) return optString(key)
        }
        return null
    }

    private fun JSONObject.optionalBoolean(vararg keys: String): Boolean? {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) return@forEach

            val parsed = when (val value = get(key)) {
                is Boolean -> value
                is String -> value.toBooleanStrictOrNull()
                else -> null
            }
            // An unparseable value falls through to the next key:
            // {"bootAutoLaunch":"yes","boot_auto_launch":true} gives true.
            if (parsed != null) return parsed
        }
        return null
    }

    private fun JSONObject.optionalLong(vararg keys: String): Long? {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) return@forEach

            // Values of any other type, such as a decimal like 1.5, are skipped in favour of the
            // next key.
            val parsed = when (val value = get(key)) {
                is Long -> value
                is Int -> value.toLong()
                is String -> value.toLongOrNull()
                else -> null
            }
            if (parsed != null) return parsed
        }
        return null
    }

    companion object {
        private const val PREFS_NAME = "kiosk_prefs"
        private const val TAG = "AppConfigRepository"

        /**
         * These names are used unchanged as preference keys, restriction keys and the snake_case
         * JSON keys.
         */
        const val KEY_START_URL = "start_url"
        const val KEY_REMOTE_CONFIG_URL = "remote_config_url"
        const val KEY_EXIT_PIN = "exit_pin"
        const val KEY_BOOT_AUTO_LAUNCH = "boot_auto_launch"
        const val KEY_PAGE_TIMEOUT_MS = "page_timeout_ms"
        const val KEY_RELOAD_DELAY_MS = "reload_delay_ms"
    }
}
