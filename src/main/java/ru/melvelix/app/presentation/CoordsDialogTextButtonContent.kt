package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.parchment
import ru.melvelix.app.core.ui.theme.ustavFamily

// Label of the route button in the coordinates dialog; dimmed while the coordinates don't parse.
internal class CoordsDialogTextButtonContent(private val parsed: Pair<Double, Double>?)
{
    @Composable
    fun RowScope.invoke() {
        // Only the colour depends on parsed; null shows 40% parchment. Whether the button reacts
        // is not decided here.
        Text(
            "Проложить путь",
            color = if (parsed != null) gold else parchment.copy(alpha = 0.4f),
            fontFamily = ustavFamily,
        )
    }
}
