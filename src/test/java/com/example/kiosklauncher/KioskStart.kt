/*
 * Reads the optional start_url and remote_config_url system properties as launch extras. It waits
 * until the kiosk either requests a page or shows its card, prints both, and draws the whole
 * window into a PNG.
 */
package com.example.kiosklauncher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README), not a test: launches MainActivity with the given extras, prints what the
 * kiosk shows and saves target/kiosk-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskStart {

    @Test
    fun start() {
        // Only properties that are set become extras, so with none the saved config is used.
        val extras = listOf("start_url", "remote_config_url").mapNotNull { key -> System.getProperty(key)?.let { key to it } }
        val activity = launchKiosk(*extras.toTypedArray()).get()
        val card = activity.findViewById<View>(R.id.status_card)
        // A blank start URL never loads anything, so the card being shown also ends the wait.
        awaitMain { activity.lastLoadedUrl() != null || card.visibility == View.VISIBLE }
        println("WebView asked to load: ${activity.lastLoadedUrl()}")
        val status = activity.findViewById<TextView>(R.id.status_message).text
        println("Status card: ${if (card.visibility == View.VISIBLE) status else "hidden"}")

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // PNG ignores the quality value; the target directory must already exist for the file to
        // open.
        File("target/kiosk-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
