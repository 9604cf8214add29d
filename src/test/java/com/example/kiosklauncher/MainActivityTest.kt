package com.example.kiosklauncher

import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.TextView
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val url = "https://menu.test/"
    private val activity by lazy { launchKiosk("start_url" to url).get().apply { awaitLoad(url) } }
    private val client get() = shadowOf(activity.webView()).webViewClient
    private val card get() = activity.findViewById<View>(R.id.status_card)

    private fun request(forMainFrame: Boolean) = Proxy.newProxyInstance(
        WebResourceRequest::class.java.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> if (method.name == "isForMainFrame") forMainFrame else null } as WebResourceRequest

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Checks the card's texts, then that the start URL loads again after the 5 s reload delay. */
    private fun assertCardThenReload(titleId: Int, message: String) {
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(activity.getString(titleId), activity.findViewById<TextView>(R.id.status_title).text)
        assertEquals(message, activity.findViewById<TextView>(R.id.status_message).text)
        activity.webView().loadUrl("about:blank")
        idleFor(4_999)
        assertEquals("about:blank", activity.lastLoadedUrl())
        idleFor(1)
        assertEquals(url, activity.lastLoadedUrl())
    }

    @Test
    fun startUrlExtraIsLoadedAndKeptSaved() {
        val loading = activity.findViewById<View>(R.id.page_loading)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(url, repository.loadCachedConfig().startUrl)
        client.onPageFinished(activity.webView(), url)
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun eachMainFrameErrorShowsItsCardAndReloads() {
        client.onReceivedError(activity.webView(), request(false), null)
        client.onReceivedHttpError(activity.webView(), request(false), WebResourceResponse(null, null, 404, "Not Found", null, null))
        assertEquals(View.GONE, card.visibility)

        client.onReceivedError(activity.webView(), request(true), null)
        assertCardThenReload(R.string.offline_title, activity.getString(R.string.offline_message))
        client.onReceivedHttpError(activity.webView(), request(true), WebResourceResponse(null, null, 503, "Unavailable", null, null))
        assertCardThenReload(R.string.http_error_title, activity.getString(R.string.http_error_message, 503))

        val crashed = activity.webView()
        assertTrue(client.onRenderProcessGone(crashed, null))
        assertNotSame(crashed, activity.webView())
        assertTrue(shadowOf(crashed).wasDestroyCalled())
        assertCardThenReload(R.string.renderer_crash_title, activity.getString(R.string.renderer_crash_message))

        client.onPageFinished(activity.webView(), url)
        assertEquals(View.GONE, card.visibility)
    }

    @Test
    fun retryReloadsAtOnceAndTimeoutFiresOnlyWithoutFinishedPage() {
        client.onPageFinished(activity.webView(), url)
        idleFor(30_000)
        assertEquals(View.GONE, card.visibility)

        client.onReceivedError(activity.webView(), request(true), null)
        activity.webView().loadUrl("about:blank")
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(url, activity.lastLoadedUrl())
        idleFor(30_000)
        assertEquals(activity.getString(R.string.page_timeout_title), activity.findViewById<TextView>(R.id.status_title).text)
    }
}
