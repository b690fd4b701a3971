/*
 * Disposal result that stops the given sensors when the effect leaves.
 */
package ru.melvelix.app.nav

import androidx.compose.runtime.DisposableEffectResult

class NavSensorsDisposable(private val sensors: NavSensors) : DisposableEffectResult {
    override fun dispose() = sensors.stop()
}
