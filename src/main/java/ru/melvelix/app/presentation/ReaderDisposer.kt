package ru.melvelix.app.presentation

import androidx.compose.runtime.DisposableEffectResult

import ru.melvelix.app.kvmap.TileReader

/** Закрывает [TileReader] при уходе с экрана. */
class ReaderDisposer(private val reader: TileReader?) : DisposableEffectResult {
    /**
     * A null reader means none was opened, so dispose does nothing.
     */
    override fun dispose() { reader?.close() }
}
