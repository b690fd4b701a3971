/*
 * Draws the fixed heading «Название маршрута» in the skin's gold colour and the ustav font, taking
 * no RowScope, unlike the button labels.
 */
package ru.melvelix.app.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.ustavFamily

// Заголовок «Название маршрута»: цвет gold и шрифт ustav.
internal class RouteNameLabelText(private val skin: MelvelixSkin) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Название маршрута",
            color = skin.gold,
            fontFamily = ustavFamily,
        )
    }
}
