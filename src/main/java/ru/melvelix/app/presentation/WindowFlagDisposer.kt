package ru.melvelix.app.presentation

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** Снимает с окна FLAG_SECURE при уходе с экрана. */
class WindowFlagDisposer(private val window: Window?) : DisposableEffectResult {
    /**
     * Removes FLAG_SECURE on dispose. With a null window, nothing changes.
     */
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
}
