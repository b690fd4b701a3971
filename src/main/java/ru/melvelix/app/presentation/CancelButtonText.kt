package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

/**
 * Подпись кнопки «Отмена»: приглушённый цвет onSurfaceDim и шрифт poluustav,
 * в отличие от [SaveButtonText].
 */
internal class CancelButtonText(private val skin: MelvelixSkin) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The colour is read from the skin given at construction, so switching skins means
        // creating a new instance.
        Text(
            text = "Отмена",
            color = skin.onSurfaceDim,
            fontFamily = poluustavFamily,
        )
    }
}
