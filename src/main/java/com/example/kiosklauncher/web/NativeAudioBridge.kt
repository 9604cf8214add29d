/*
 * Exposes a beep and text to speech to JavaScript through WebView interface methods. The speech
 * engine starts asynchronously, and onInit sets a ready flag. Until that flag is set, speak and
 * stopSpeaking do nothing. release frees the tone generator, cancels any pending tone stop and
 * shuts the engine down.
 */
package com.example.kiosklauncher.web

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import java.util.Locale

class NativeAudioBridge(context: Context) : TextToSpeech.OnInitListener {
    private val appContext = context.applicationContext
    private val textToSpeech = TextToSpeech(appContext, this)
    /**
     * 100 is the top of the tone generator's 0 to 100 volume range.
     */
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * JavaScript interface calls arrive on a WebView thread while onInit runs elsewhere, so the
     * flag is volatile to keep it visible across threads.
     */
    @Volatile
    private var isTtsReady = false

    override fun onInit(status: Int) {
        isTtsReady = status == TextToSpeech.SUCCESS
        if (isTtsReady) {
            // If US English data is missing or unsupported, the device default locale is tried.
            val languageStatus = textToSpeech.setLanguage(Locale.US)
            if (languageStatus == TextToSpeech.LANG_MISSING_DATA ||
                languageStatus == TextToSpeech.LANG_NOT_SUPPORTED
            ) {
                textToSpeech.setLanguage(Locale.getDefault())
            }
        }
    }

    @JavascriptInterface
    fun playAlertTone() {
        // Clears any stop still pending from an earlier beep so it cannot cut this tone short.
        mainHandler.removeCallbacksAndMessages(null)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
        // The stop comes at 450 ms, 50 ms after the 400 ms tone ends.
        mainHandler.postDelayed(
            { toneGenerator.stopTone() },
            450L,
        )
    }

    @JavascriptInterface
    fun speak(text: String?) {
        if (!isTtsReady) {
            return
        }

        // A null argument becomes empty, so null or whitespace-only text speaks nothing.
        val content = text.orEmpty().trim()
        if (content.isBlank()) {
            return
        }

        // The new message replaces any current or queued speech rather than waiting behind it.
        textToSpeech.stop()
        textToSpeech.setSpeechRate(0.95f)
        textToSpeech.setPitch(1.1f)
        textToSpeech.speak(
            content,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "kiosk-message",
        )
    }

    @JavascriptInterface
    fun stopSpeaking() {
        if (isTtsReady) {
            textToSpeech.stop()
        }
    }

    fun release() {
        mainHandler.removeCallbacksAndMessages(null)
        toneGenerator.release()
        textToSpeech.stop()
        textToSpeech.shutdown()
    }
}
