/*
 * Runs a full-screen WebView kiosk. On create and on each new intent it saves the launch extras,
 * reads the effective config in a coroutine, then loads the start URL. Every load arms a timeout
 * on the main-thread handler, and a finished page cancels it. A main-frame error, an HTTP status
 * of 400 or more, a renderer crash or the timeout shows the status card and schedules a reload.
 * The two runnables and pageFailed are the shared state, and resume reapplies kiosk policies and
 * lock task.
 */
package com.example.kiosklauncher

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.kiosklauncher.config.AppConfig
import com.example.kiosklauncher.config.AppConfigRepository
import com.example.kiosklauncher.kiosk.KioskPolicyController
import com.example.kiosklauncher.web.NativeAudioBridge
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Lazy so that the activity is used as a Context only after it is attached, not while its
     * fields are built.
     */
    private val configRepository by lazy { AppConfigRepository(this) }
    private val kioskPolicyController by lazy { KioskPolicyController(this) }
    private val audioBridge by lazy { NativeAudioBridge(this) }

    private lateinit var webContainer: FrameLayout
    private lateinit var pageLoading: View
    private lateinit var statusCard: View
    private lateinit var statusTitle: TextView
    private lateinit var statusMessage: TextView
    private lateinit var webView: WebView
    /**
     * Defaults until the coroutine in loadConfigAndPage replaces them; the first automatic load
     * waits for that.
     */
    private var config = AppConfig()

    private val handler = Handler(Looper.getMainLooper())
    private val reloadRunnable = Runnable { loadStartUrl() }
    /**
     * Reads the webView field when it runs, so after a renderer crash it stops the replacement
     * view; showError then schedules the reload.
     */
    private val timeoutRunnable = Runnable {
        webView.stopLoading()
        showError(R.string.page_timeout_title, getString(R.string.page_timeout_message))
    }

    // Set by an error of the current load, so that the error page finishing keeps the card up.
    private var pageFailed = false
    /**
     * Kept per activity instance, so a recreated activity tells the user again.
     */
    private var ownerMissingShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webContainer = findViewById(R.id.web_container)
        pageLoading = findViewById(R.id.page_loading)
        statusCard = findViewById(R.id.status_card)
        statusTitle = findViewById(R.id.status_title)
        statusMessage = findViewById(R.id.status_message)
        findViewById<View>(R.id.retry_button).setOnClickListener { loadStartUrl() }
        findViewById<View>(R.id.secret_exit_hotspot).setOnLongClickListener {
            showPinPrompt()
            true
        }

        // Must follow the findViewById calls, because createWebView adds the view to webContainer.
        webView = createWebView()
        loadConfigAndPage(intent)
    }

    // SettingsActivity returns here with CLEAR_TOP | SINGLE_TOP after saving.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        loadConfigAndPage(intent)
    }

    private fun loadConfigAndPage(intent: Intent) {
        // Launch extras are saved, so they outlast this start.
        configRepository.applyIntentOverrides(
            intent.getStringExtra(AppConfigRepository.KEY_START_URL),
            intent.getStringExtra(AppConfigRepository.KEY_REMOTE_CONFIG_URL)
        )
        // The page loads only after the effective config is read; a second intent starts another
        // load, and whichever finishes last leaves its config in place.
        lifecycleScope.launch {
            config = configRepository.loadEffectiveConfig()
            loadStartUrl()
        }
    }

    private fun createWebView(): WebView = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // A client keeps every navigation inside this WebView instead of handing it to a browser.
        webViewClient = KioskWebViewClient()
        // Pages reach the bridge as window.KioskAudio, so this name must match what they call.
        addJavascriptInterface(audioBridge, "KioskAudio")
        // FrameLayout's default layout params fill the container.
        webContainer.addView(this)
    }

    override fun onResume() {
        super.onResume()
        // Both run on every resume, not only on create, so returning from settings applies them
        // again.
        kioskPolicyController.applyKioskPolicies()
        kioskPolicyController.startLockTaskIfAllowed(this)
        // Told once per start, not on every resume.
        if (!ownerMissingShown && !kioskPolicyController.isDeviceOwner()) {
            ownerMissingShown = true
            toast(R.string.device_owner_missing)
        }
    }

    override fun onDestroy() {
        // Drops any pending reload or timeout so neither runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        audioBridge.release()
        super.onDestroy()
    }

    private fun loadStartUrl() {
        // Cancelling both first keeps at most one timer pending, whether the call comes from
        // retry, the reload runnable or a new config.
        handler.removeCallbacks(reloadRunnable)
        handler.removeCallbacks(timeoutRunnable)
        // With a blank URL the card shows but no reload is scheduled; only retry or a new intent
        // tries again.
        if (config.startUrl.isBlank()) {
            showStatus(getString(R.string.app_name), getString(R.string.no_start_url_message))
            return
        }
        // The card is left as it is here; onPageFinished hides it once this load finishes without
        // an error.
        pageFailed = false
        pageLoading.visibility = View.VISIBLE
        webView.loadUrl(config.startUrl)
        // For example, with pageTimeoutMs 5000 a page not finished within 5 s is stopped and the
        // timeout card shown.
        handler.postDelayed(timeoutRunnable, config.pageTimeoutMs)
    }

    // The card stays up until retry or the automatic reload after reloadDelayMs loads the page again.
    private fun showError(titleId: Int, message: String) {
        pageFailed = true
        // Cancelling the timeout keeps it from replacing this card; with reloadDelayMs 5000 the
        // start URL loads again 5 s later unless retry comes first.
        handler.removeCallbacks(timeoutRunnable)
        handler.removeCallbacks(reloadRunnable)
        showStatus(getString(titleId), message)
        handler.postDelayed(reloadRunnable, config.reloadDelayMs)
    }

    private fun showStatus(title: String, message: String) {
        pageLoading.visibility = View.GONE
        statusTitle.text = title
        statusMessage.text = message
        statusCard.visibility = View.VISIBLE
    }

    private fun toast(textId: Int) = Toast.makeText(this, textId, Toast.LENGTH_SHORT).show()

    private fun showPinPrompt() {
        val input = EditText(this).apply {
            id = R.id.exit_pin_input
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setHint(R.string.pin_hint)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.pin_prompt_title)
            .setMessage(R.string.pin_prompt_message)
            .setView(input)
            .setPositiveButton(R.string.unlock, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Set after show() so that a missing or wrong PIN keeps the prompt open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pin = input.text.toString().trim()
            when {
                pin.isEmpty() -> toast(R.string.pin_missing)
                // Compared with the trimmed input, so spaces around the PIN are ignored.
                pin != config.exitPin -> toast(R.string.pin_incorrect)
                else -> {
                    dialog.dismiss()
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
            }
        }
    }

    private inner class KioskWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            handler.removeCallbacks(timeoutRunnable)
            pageLoading.visibility = View.GONE
            if (!pageFailed) statusCard.visibility = View.GONE
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
            // Errors of images, scripts or frames inside the page are ignored; only the main
            // document shows the card.
            if (request.isForMainFrame) showError(R.string.offline_title, getString(R.string.offline_message))
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // Codes below 400 are ignored; for 503 the message is formatted with 503.
            if (request.isForMainFrame && response.statusCode >= 400) {
                showError(R.string.http_error_title, getString(R.string.http_error_message, response.statusCode))
            }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
            // The dead view can't be reused, so it is removed and destroyed, and a new one takes
            // its place in the container and in the webView field.
            webContainer.removeView(view)
            view.destroy()
            webView = createWebView()
            showError(R.string.renderer_crash_title, getString(R.string.renderer_crash_message))
            // Returning true tells the WebView the app handled the crash; false would let the app
            // process be killed.
            return true
        }
    }
}
