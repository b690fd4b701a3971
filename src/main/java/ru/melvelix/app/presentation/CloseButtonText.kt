/*
 * Draws the fixed label «Закрыть» for a close button in the skin's dimmed onSurfaceDim colour and
 * the poluustav font, the same style as the cancel label.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

// Подпись кнопки «Закрыть»: приглушённый цвет onSurfaceDim и шрифт poluustav.
internal class CloseButtonText(private val skin: MelvelixSkin) {
    /**
     * A composable operator, so an instance is called like a function with a RowScope.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "Закрыть",
            color = skin.onSurfaceDim,
            fontFamily = poluustavFamily,
        )
    }
}
