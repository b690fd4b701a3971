/*
 * Draws one sort option's title in the ustav font, highlighted when that option is the selected
 * one.
 */
package ru.melvelix.app.presentation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.ustavFamily

private class SortBarTitle(
    private val item: MapSort,
    private val selected: MapSort,
    private val skin: MelvelixSkin,
) {
    @Composable
    operator fun invoke() {
        Text(
            item.title,
            color = if (item == selected) skin.gold else skin.onSurface,
            fontFamily = ustavFamily,
        )
    }
}
