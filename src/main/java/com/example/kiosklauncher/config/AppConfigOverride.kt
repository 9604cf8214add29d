/*
 * Optional config values, one per field, where null means mergedWith keeps the base AppConfig
 * value.
 */
package com.example.kiosklauncher.config

data class AppConfigOverride(
    val startUrl: String? = null,
    val remoteConfigUrl: String? = null,
    val exitPin: String? = null,
    val bootAutoLaunch: Boolean? = null,
    val pageTimeoutMs: Long? = null,
    val reloadDelayMs: Long? = null
)
