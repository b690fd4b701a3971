/*
 * Supplies row-scoped label content that renders Не спрашивать ("Don't ask") in the poluustav
 * font; parchment at 55% alpha makes it fainter than Позже, which uses 80%.
 */
package ru.melvelix.app.osm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.parchment
import ru.melvelix.app.core.ui.theme.poluustavFamily

internal val OsmPackPromptNeverAskContent: @Composable RowScope.() -> Unit = {
    Text(
        "Не спрашивать",
        color = parchment.copy(alpha = 0.55f),
        fontFamily = poluustavFamily
    )
}
