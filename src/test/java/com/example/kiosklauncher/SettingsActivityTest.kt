/*
 * Checks the settings screen. The save helper types seconds into the fields and clicks save, and
 * the saved config is read back in milliseconds. The kiosk picks up the change when handed the
 * intent settings started.
 */
package com.example.kiosklauncher

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.save(url: String, pageTimeout: String, reloadDelay: String) = apply {
        findViewById<EditText>(R.id.url_input).setText(url)
        findViewById<EditText>(R.id.page_timeout_input).setText(pageTimeout)
        findViewById<EditText>(R.id.reload_delay_input).setText(reloadDelay)
        findViewById<Button>(R.id.save_button).performClick()
    }

    @Test
    fun saveStoresMillisecondsAndReturnsToRunningKioskWithNewPage() {
        val kiosk = launchKiosk("start_url" to "https://first.test/")
        kiosk.get().awaitLoad("https://first.test/")

        val settings = settings().save("https://second.test/", "2", "7")
        val saved = repository.loadCachedConfig()
        // "2" seconds is raised to the 5000 ms floor, and "7" becomes 7000.
        assertEquals(5_000L to 7_000L, saved.pageTimeoutMs to saved.reloadDelayMs)
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        // Saving also finishes settings.
        assertTrue(settings.isFinishing)
        // Delivers the settings intent to the running kiosk, which goes through onNewIntent and
        // loads the new page.
        kiosk.newIntent(shadowOf(settings).nextStartedActivity)
        kiosk.get().awaitLoad("https://second.test/")

        // A blank URL is not saved over the current one.
        settings().save(" ", "30", "5")
        assertEquals("https://second.test/", repository.loadCachedConfig().startUrl)
    }

    @Test
    fun exitClosesTheApp() {
        val settings = settings()
        settings.findViewById<Button>(R.id.exit_button).performClick()
        assertTrue(settings.isFinishing)
    }
}
