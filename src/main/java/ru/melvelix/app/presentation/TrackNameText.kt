package ru.melvelix.app.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.TrackMeta

/**
 * Название маршрута из [meta], выведенное цветом gold из [skin] и шрифтом ustav.
 */
internal class TrackNameText(
    private val meta: TrackMeta,
    private val skin: MelvelixSkin,
) {
    @Composable
    operator fun invoke() {
        // Both meta and skin are fixed at construction, so a renamed track or another skin needs a
        // new instance.
        Text(
            text = meta.name,
            color = skin.gold,
            fontFamily = ustavFamily,
        )
    }
}
