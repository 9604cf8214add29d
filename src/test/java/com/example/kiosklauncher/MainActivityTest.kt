/*
 * Drives MainActivity under Robolectric, using fake WebResourceRequests and direct WebViewClient
 * calls for page events. The paused main looper's clock is advanced to fire the timeout and reload
 * runnables. Shadows of DevicePolicyManager, toasts, dialogs, TextToSpeech and ToneGenerator
 * expose lock task, PIN prompt and audio results.
 */
package com.example.kiosklauncher

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.media.ToneGenerator
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.kiosklauncher.admin.KioskDeviceAdminReceiver
import com.example.kiosklauncher.web.NativeAudioBridge
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val url = "https://menu.test/"
    /**
     * Lazy so a test can set up shadows first; it returns only once the start URL was requested.
     */
    private val activity by lazy { launchKiosk("start_url" to url).get().apply { awaitLoad(url) } }
    private val client get() = shadowOf(activity.webView()).webViewClient
    private val lockTaskState get() = app.getSystemService(ActivityManager::class.java).lockTaskModeState

    /**
     * A dynamic proxy answers only isForMainFrame, the one method the client reads.
     */
    private fun request(forMainFrame: Boolean) = Proxy.newProxyInstance(
        WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> if (method.name == "isForMainFrame") forMainFrame else null } as WebResourceRequest

    /**
     * Advances the looper clock, running the handler's delayed runnables that come due.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    /** Checks the card's texts, then that the start URL loads again after the 5 s reload delay. */
    private fun assertCardThenReload(titleId: Int, message: String) {
        assertEquals(app.getString(titleId), activity.findViewById<TextView>(R.id.status_title).text)
        assertEquals(message, activity.findViewById<TextView>(R.id.status_message).text)
        // about:blank marks the current URL, so the reload shows when the start URL is requested
        // again.
        activity.webView().loadUrl("about:blank")
        // 4999 ms is just short of the 5000 ms reload delay, so nothing reloads until the final 1
        // ms.
        idleFor(4_999)
        assertEquals("about:blank", activity.lastLoadedUrl())
        idleFor(1)
        assertEquals(url, activity.lastLoadedUrl())
    }

    @Test
    fun startUrlLoadsAndEachMainFrameErrorShowsItsCardAndReloads() {
        // No page has finished, so the spinner is still up.
        assertEquals(View.VISIBLE, visibility(R.id.page_loading))
        // A subframe error must leave the card hidden.
        client.onReceivedError(activity.webView(), request(false), null)
        assertEquals(View.GONE, visibility(R.id.status_card))

        client.onReceivedError(activity.webView(), request(true), null)
        assertCardThenReload(R.string.offline_title, app.getString(R.string.offline_message))
        client.onReceivedHttpError(activity.webView(), request(true), WebResourceResponse(null, null, 503, "Down", null, null))
        assertCardThenReload(R.string.http_error_title, app.getString(R.string.http_error_message, 503))
        val crashed = activity.webView()
        client.onRenderProcessGone(crashed, null)
        // The crash handler must put a new WebView in the container.
        assertNotSame(crashed, activity.webView())
        assertCardThenReload(R.string.renderer_crash_title, app.getString(R.string.renderer_crash_message))

        // The reloads reset pageFailed, so this finish hides the card again.
        client.onPageFinished(activity.webView(), url)
        assertEquals(View.GONE, visibility(R.id.status_card))
        assertEquals(View.GONE, visibility(R.id.page_loading))
    }

    @Test
    fun retryReloadsAtOnceAndTimeoutFiresOnlyWithoutFinishedPage() {
        // Finishing cancels the timeout, so even 30 s later no card appears.
        client.onPageFinished(activity.webView(), url)
        idleFor(30_000)
        assertEquals(View.GONE, visibility(R.id.status_card))

        client.onReceivedError(activity.webView(), request(true), null)
        activity.webView().loadUrl("about:blank")
        // Retry loads at once instead of waiting for the reload delay; with no finish after it,
        // the timeout fires within 30 s.
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(url, activity.lastLoadedUrl())
        idleFor(30_000)
        assertEquals(app.getString(R.string.page_timeout_title), activity.findViewById<TextView>(R.id.status_title).text)
    }

    @Test
    fun deviceOwnerLocksTheTaskAndTheRightPinOpensSettingsWhichUnlocks() {
        val admin = ComponentName(app, KioskDeviceAdminReceiver::class.java)
        // Set before the lazy activity first launches, so its onResume sees a device owner and
        // starts lock task.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        activity.findViewById<View>(R.id.secret_exit_hotspot).performLongClick()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
        // With a device owner present, no missing-owner toast is shown.
        assertNull(ShadowToast.getLatestToast())

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun enter(pin: String) {
            dialog.findViewById<EditText>(R.id.exit_pin_input)!!.setText(pin)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        enter("")
        assertEquals(app.getString(R.string.pin_missing), ShadowToast.getTextOfLatestToast())
        enter("9999")
        assertEquals(app.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast())
        // The PIN this setup accepts; it opens SettingsActivity, whose own setup must end lock
        // task.
        enter("1408")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component?.className)
        Robolectric.buildActivity(SettingsActivity::class.java, settings).setup()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
    }

    @Test
    fun withoutDeviceOwnerNoLockAndTheUserIsToldOnce() {
        // One activity is paused and resumed; the toast count proves the notice is shown only
        // once.
        launchKiosk().pause().resume()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        assertEquals(app.getString(R.string.device_owner_missing), ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun bootStartsTheKioskOnlyWhenAutoLaunchIsOn() {
        for (autoLaunch in listOf(true, false)) {
            repository.saveLocalConfig(repository.loadCachedConfig().copy(bootAutoLaunch = autoLaunch))
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            // Runs the receiver; nextStartedActivity also consumes the start, so the second round
            // sees only its own.
            idleFor(0)
            assertEquals(autoLaunch, shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name)
        }
    }

    @Test
    fun pageAudioBridgeSpeaksOnceReadyAndPlaysTheAlertTone() {
        val bridge = shadowOf(activity.webView()).getJavascriptInterface("KioskAudio") as NativeAudioBridge
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The init callback is fired by hand to make the engine ready; a blank text is then still
        // not spoken.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        bridge.speak(" ")
        assertNull(speech.lastSpokenText)
        bridge.speak("Order 12 is ready")
        assertEquals("Order 12 is ready", speech.lastSpokenText)
        bridge.playAlertTone()
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().single().type())
    }
}
