/*
 * Disposal result that shuts down the speech engine in slot 0 and clears that slot.
 */
package ru.melvelix.app.nav

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

class TtsDisposable(private val tts: Array<TextToSpeech?>) : DisposableEffectResult {
    override fun dispose() {
        tts[0]?.shutdown()
        tts[0] = null
    }
}
