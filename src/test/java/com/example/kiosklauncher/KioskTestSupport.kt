/*
 * Shared helpers for the Robolectric tests: launching MainActivity with extras, finding its
 * current WebView, and looping the main thread until the asynchronous config load has produced a
 * result.
 */
package com.example.kiosklauncher

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import com.example.kiosklauncher.config.AppConfigRepository
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

/**
 * A new repository on each access, so it reads whatever was saved last.
 */
val repository get() = AppConfigRepository(app)

/** Starts MainActivity with the manifest's launch intent and the given extras. */
fun launchKiosk(vararg extras: Pair<String, String>) = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        .apply { extras.forEach { (key, value) -> putExtra(key, value) } }
).setup()

/**
 * Child 0 is the view createWebView added, including the replacement after a renderer crash.
 */
fun MainActivity.webView() = findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView

fun MainActivity.lastLoadedUrl(): String? = shadowOf(webView()).lastLoadedUrl

/** Runs the main looper until [condition] holds; the config loads on a background thread. */
fun awaitMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        // The sleep gives the background load time, and idle then runs what it posted to the main
        // looper, such as loadStartUrl.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun MainActivity.awaitLoad(url: String) = awaitMain { lastLoadedUrl() == url }
