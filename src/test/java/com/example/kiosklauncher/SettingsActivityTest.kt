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

    private fun saveSettings(url: String, pageTimeout: String = "30", reloadDelay: String = "5"): SettingsActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<EditText>(R.id.url_input).setText(url)
        settings.findViewById<EditText>(R.id.page_timeout_input).setText(pageTimeout)
        settings.findViewById<EditText>(R.id.reload_delay_input).setText(reloadDelay)
        settings.findViewById<Button>(R.id.save_button).performClick()
        return settings
    }

    @Test
    fun saveStoresMillisecondsAndReturnsToRunningKioskWithNewPage() {
        val kiosk = launchKiosk("start_url" to "https://first.test/")
        kiosk.get().awaitLoad("https://first.test/")

        val settings = saveSettings("https://second.test/", pageTimeout = "2", reloadDelay = "7")
        val saved = repository.loadCachedConfig()
        assertEquals(5_000L, saved.pageTimeoutMs)
        assertEquals(7_000L, saved.reloadDelayMs)
        assertEquals(settings.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)

        val back = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        kiosk.newIntent(back)
        kiosk.get().awaitLoad("https://second.test/")

        saveSettings(" ")
        assertEquals("https://second.test/", repository.loadCachedConfig().startUrl)
    }

    @Test
    fun exitClosesTheApp() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.exit_button).performClick()
        assertTrue(settings.isFinishing)
    }
}
