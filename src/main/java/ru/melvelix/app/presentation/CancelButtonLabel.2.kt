package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily

/**
 * Dismiss-button label, drawn in the dimmed colour so it reads as secondary.
 */
internal class CancelButtonLabel(private val skin: MelvelixSkin) {
    @Composable
    fun RowScope.Content() {
        Text("Отмена", color = skin.onSurfaceDim, fontFamily = poluustavFamily)
    }
}
