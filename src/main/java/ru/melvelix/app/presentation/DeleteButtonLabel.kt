/*
 * Renders the «Удалить» confirm label for the map delete dialog, in the skin's accent colour and
 * the ustav font.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.ustavFamily

internal class DeleteButtonLabel(private val skin: MelvelixSkin) {
    @Composable
    fun RowScope.Content() {
        Text("Удалить", color = skin.accent, fontFamily = ustavFamily)
    }
}
