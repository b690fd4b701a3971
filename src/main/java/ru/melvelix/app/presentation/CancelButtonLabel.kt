/*
 * Renders the cancel button label in the poluustav font, in two forms that differ only in where
 * the text colour comes from.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.parchment
import ru.melvelix.app.core.ui.theme.poluustavFamily

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(
    "Отмена", color = parchment.copy(alpha = 0.7f), fontFamily = poluustavFamily,
) }

/**
 * Takes its colour from the skin rather than fixing parchment at 70% alpha.
 */
internal class CancelButtonLabel(private val skin: MelvelixSkin) {
    @Composable
    fun RowScope.Content() {
        Text("Отмена", color = skin.onSurfaceDim, fontFamily = poluustavFamily)
    }
}
