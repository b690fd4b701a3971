/*
 * Supplies row-scoped label content that renders Позже ("Later") in the poluustav font, with
 * parchment at 80% alpha, so it is dimmer than the gold, ustav-font labels in this package.
 */
package ru.melvelix.app.osm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.melvelix.app.core.ui.theme.parchment
import ru.melvelix.app.core.ui.theme.poluustavFamily

internal val OsmPackPromptLaterContent: @Composable RowScope.() -> Unit = {
    Text(
        "Позже",
        color = parchment.copy(alpha = 0.8f),
        fontFamily = poluustavFamily
    )
}
