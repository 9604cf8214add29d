/*
 * Holds an immutable kiosk configuration with defaults. mergedWith lays an AppConfigOverride over
 * it: a null override field keeps the base value, and any other value replaces it. The timing
 * minimums match the ones SettingsActivity enforces.
 */
package com.example.kiosklauncher.config

data class AppConfig(
    val startUrl: String = DEFAULT_START_URL,
    val remoteConfigUrl: String = "",
    val exitPin: String = DEFAULT_EXIT_PIN,
    val bootAutoLaunch: Boolean = true,
    val pageTimeoutMs: Long = DEFAULT_PAGE_TIMEOUT_MS,
    val reloadDelayMs: Long = DEFAULT_RELOAD_DELAY_MS
) {
    fun mergedWith(override: AppConfigOverride): AppConfig {
        // Only startUrl ignores a blank override. An empty remoteConfigUrl or exitPin override
        // still replaces the base value, and an override timeout of 2000 becomes 5000.
        return copy(
            startUrl = override.startUrl?.takeIf { it.isNotBlank() } ?: startUrl,
            remoteConfigUrl = override.remoteConfigUrl?.trim() ?: remoteConfigUrl,
            exitPin = override.exitPin?.trim() ?: exitPin,
            bootAutoLaunch = override.bootAutoLaunch ?: bootAutoLaunch,
            pageTimeoutMs = override.pageTimeoutMs?.coerceAtLeast(5_000L) ?: pageTimeoutMs,
            reloadDelayMs = override.reloadDelayMs?.coerceAtLeast(1_000L) ?: reloadDelayMs
        )
    }

    companion object {
        const val DEFAULT_START_URL = "https://kiosk-start.example/"
        const val DEFAULT_EXIT_PIN = "0000"
        const val DEFAULT_PAGE_TIMEOUT_MS = 30_000L
        const val DEFAULT_RELOAD_DELAY_MS = 5_000L
    }
}
