/*
 * Wraps an AudioManager and an AudioDeviceCallback as a Compose DisposableEffectResult, so
 * disposing the effect unregisters that callback.
 */
package ru.melvelix.app.apexdsp.ui

import android.media.AudioDeviceCallback
import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult

private class ApexAudioCallbackDisposable(
    private val am: AudioManager,
    private val cb: AudioDeviceCallback,
) : DisposableEffectResult {
    override fun dispose() {
        am.unregisterAudioDeviceCallback(cb)
    }
}
