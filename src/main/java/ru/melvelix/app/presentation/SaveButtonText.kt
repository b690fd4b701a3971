/*
 * Draws the fixed label «Сохранить» for a save button in gold and the ustav font, the accented
 * style set against the dimmed cancel and close labels.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.ustavFamily

/**
 * Подпись кнопки «Сохранить»: цвет gold и шрифт ustav.
 */
internal class SaveButtonText(private val skin: MelvelixSkin) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Colour comes from the skin passed at construction.
        Text(
            text = "Сохранить",
            color = skin.gold,
            fontFamily = ustavFamily,
        )
    }
}
