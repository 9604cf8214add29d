/*
 * Checks the three config sources against saved values. A local HTTP server serves remote JSON,
 * and the RestrictionsManager shadow supplies managed restrictions. Each test reads the outcome
 * through the repository and the page the kiosk loads.
 */
package com.example.kiosklauncher

import android.content.RestrictionsManager
import android.os.Bundle
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigSourcesTest {
    /**
     * Numbers come both as JSON numbers and as strings, under camelCase and snake_case keys, so
     * both parsings are covered.
     */
    private val bodies = mapOf(
        "/camel" to """{"startUrl":"https://remote.test/","pageTimeoutMs":1000,"reloadDelayMs":"2500"}""",
        "/snake" to """{"start_url":"https://snake.test/","page_timeout_ms":9000,"boot_auto_launch":"false"}"""
    )
    /**
     * Port 0 takes a free port; each test instance builds and starts its own server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = bodies[exchange.requestURI.path].orEmpty().toByteArray()
            // Any other path, such as /broken, gets an empty 500 response.
            exchange.sendResponseHeaders(if (body.isEmpty()) 500 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun remoteJsonOverridesSavedConfigInBothKeyStylesWithTimingFloors() {
        launchKiosk("start_url" to "https://saved.test/", "remote_config_url" to url("/camel")).get()
            .awaitLoad("https://remote.test/")
        val camel = runBlocking { repository.loadEffectiveConfig() }
        // pageTimeoutMs 1000 comes back as 5000, a floor, while reloadDelayMs 2500 stays as sent.
        assertEquals(5_000L to 2_500L, camel.pageTimeoutMs to camel.reloadDelayMs)

        // Only the remote config URL changes here. The snake body's 9000 is above the floor and
        // kept, and the string "false" turns boot launch off.
        repository.applyIntentOverrides(null, url("/snake"))
        val snake = runBlocking { repository.loadEffectiveConfig() }
        assertEquals(Triple("https://snake.test/", 9_000L, false), Triple(snake.startUrl, snake.pageTimeoutMs, snake.bootAutoLaunch))
    }

    @Test
    fun failedRemoteFetchKeepsSavedConfig() {
        launchKiosk("start_url" to "https://saved.test/", "remote_config_url" to url("/broken")).get()
            .awaitLoad("https://saved.test/")
        // With the server gone the fetch fails again, and the saved start URL still wins.
        server.stop(0)
        assertEquals("https://saved.test/", runBlocking { repository.loadEffectiveConfig() }.startUrl)
    }

    @Test
    fun managedRestrictionsOverrideSavedConfig() {
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle().apply {
            putString("start_url", "https://managed.test/")
            // Restriction values are read whether stored as strings or ints; 2000 is raised to
            // 5000.
            putString("page_timeout_ms", "2000")
            putInt("reload_delay_ms", 8000)
        })
        launchKiosk("start_url" to "https://saved.test/").get().awaitLoad("https://managed.test/")
        val config = repository.loadCachedConfig()
        assertEquals(5_000L to 8_000L, config.pageTimeoutMs to config.reloadDelayMs)
    }
}
