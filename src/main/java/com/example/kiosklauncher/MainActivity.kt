package com.example.kiosklauncher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.kiosklauncher.config.AppConfig
import com.example.kiosklauncher.config.AppConfigRepository
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private val configRepository by lazy { AppConfigRepository(this) }

    private lateinit var webContainer: FrameLayout
    private lateinit var pageLoading: View
    private lateinit var statusCard: View
    private lateinit var statusTitle: TextView
    private lateinit var statusMessage: TextView
    private lateinit var webView: WebView
    private var config = AppConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webContainer = findViewById(R.id.web_container)
        pageLoading = findViewById(R.id.page_loading)
        statusCard = findViewById(R.id.status_card)
        statusTitle = findViewById(R.id.status_title)
        statusMessage = findViewById(R.id.status_message)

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
        webContainer.addView(
            this,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    private fun loadStartUrl() {
        if (config.startUrl.isBlank()) {
            showStatus(getString(R.string.app_name), getString(R.string.no_start_url_message))
            return
        }
        pageLoading.visibility = View.VISIBLE
        webView.loadUrl(config.startUrl)
    }

    private fun showStatus(title: String, message: String) {
        pageLoading.visibility = View.GONE
        statusTitle.text = title
        statusMessage.text = message
        statusCard.visibility = View.VISIBLE
    }

    private inner class KioskWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            pageLoading.visibility = View.GONE
        }
    }
}
