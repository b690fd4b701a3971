/*
 * Disposal result for effects that need no cleanup.
 */
package ru.melvelix.app.nav

import androidx.compose.runtime.DisposableEffectResult

class NavNoopDisposable : DisposableEffectResult {
    override fun dispose() {}
}
