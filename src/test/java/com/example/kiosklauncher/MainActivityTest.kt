package com.example.kiosklauncher

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startUrlExtraIsLoadedAndKeptSaved() {
        val activity = launchKiosk("start_url" to "https://menu.test/").get()
        activity.awaitLoad("https://menu.test/")
        assertEquals("https://menu.test/", repository.loadCachedConfig().startUrl)

        val loading = activity.findViewById<View>(R.id.page_loading)
        assertEquals(View.VISIBLE, loading.visibility)
        shadowOf(activity.webView()).webViewClient.onPageFinished(activity.webView(), "https://menu.test/")
        assertEquals(View.GONE, loading.visibility)
    }
}
